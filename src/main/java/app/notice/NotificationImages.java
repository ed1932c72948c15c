/*
 * Pulls images and text out of a posted Notification. The large icon and known extras keys are
 * tried first. Otherwise the notification's RemoteViews are read by reflection, preferring the big
 * content view over the regular one, and on API 24+ rebuilding either view when the notification
 * carries none. getBitmaps reads the views' internal bitmap cache, and getNotificationIcon keeps
 * the largest of those bitmaps. getTexts serializes each recorded view action to a Parcel, parses
 * its leading fields and keeps the setText actions. Everything depends on private framework field
 * names and the parcel layout of actions, and reflection failures fall back to empty or partial
 * lists.
 */
package app.notice;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;
import app.util.DrawableUtils;

public class NotificationImages {
    /**
     * Finds the RemoteViews actions whose tag equals the given number and, if key is not null,
     * whose method name equals key. The returned parcels are positioned after the read fields.
     */
    private static List<Parcel> findActions(Context ctx, Notification notification, String key, int number) {
        RemoteViews view;
        view = getBigContentView(ctx, notification);
        if (view == null) {
            view = getContentView(ctx, notification);
        }
        if (view == null) {
            return null;
        }
        List<Parcel> actions = new ArrayList<>();
        try {
            // mActions is the view's private list of recorded actions and needs setAccessible. Any
            // failure is caught and logged, and the actions collected so far are still returned.
            Field actionsField = view.getClass().getDeclaredField("mActions");
            actionsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            ArrayList<Parcelable> viewActions = (ArrayList) actionsField.get(view);
            for (Parcelable viewAction : viewActions) {
                // Each action is written to a fresh Parcel and rewound to position 0, so its tag
                // and view ID can be read from the start.
                Parcel parcel = Parcel.obtain();
                viewAction.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                // The tag tells which type of action it is.
                int tag = parcel.readInt();
                // View ID
                parcel.readInt();
                // Rejected parcels are recycled here. Matching ones are handed to the caller, who
                // must recycle them.
                if (tag != number) {
                    parcel.recycle();
                    continue;
                }
                // With a null key the method-name check is skipped, and the parcel stays
                // positioned just after the view ID.
                if (key != null) {
                    // Method name
                    String methodName = parcel.readString();
                    if (methodName == null || !methodName.equals(key)) {
                        parcel.recycle();
                        continue;
                    }
                }
                actions.add(parcel);
            }
        }
        catch (Exception e) {
            Logger.info(e.toString());
        }
        return actions;
    }

    private static RemoteViews getBigContentView(Context ctx, Notification notification) {
        if (notification.bigContentView != null) {
            return notification.bigContentView;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // recoverBuilder rebuilds a builder from the notification, so a view can be generated
            // even when the app set none. This is only possible from API 24 (N).
            return Notification.Builder.recoverBuilder(ctx, notification).createBigContentView();
        }
        return null;
    }

    /**
     * Sources are tried in order: the large icon (API 23+), then the extras, then the largest
     * bitmap cached in the views. Null is returned when none yields a bitmap.
     */
    public static Bitmap getNotificationIcon(Context ctx, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Icon icon = notification.getLargeIcon();
            if (icon != null) {
                Logger.debug("Loading notification large icon");
                return DrawableUtils.toBitmap(icon.loadDrawable(ctx));
            }
        }
        if (notification.extras != null) {
            Bitmap bitmap;
            try {
                // Keys are checked in order, so a big picture wins over the large icons. An
                // exception, for example a value of another type, ends the search and falls
                // through to the reflection path.
                for (String key : new String[]{
                        "android.picture",
                        "android.largeIcon.big", "android.largeIcon"}) {
                    bitmap = notification.extras.getParcelable(key);
                    if (bitmap != null) {
                        Logger.debug("Found image in notification extras");
                        return bitmap;
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        Logger.debug("Loading notification icon by reflection");
        //else try to find the biggest bitmap in the whole notification
        List<Bitmap> bitmaps = getBitmaps(ctx, notification);
        Bitmap biggest = null;
        if (bitmaps != null&&bitmaps.size()>0) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap==null) {
                    continue;
                }
                // Byte count serves as the size measure. A 100x100 ARGB_8888 bitmap (40,000 bytes)
                // beats a 64x64 one (16,384), and on a tie the earlier bitmap is kept.
                if (bitmap.getByteCount() > (biggest != null ? biggest.getByteCount() : 0)) {
                    biggest = bitmap;
                }
            }
        }
        return biggest;
    }

    private static RemoteViews getContentView(Context ctx, Notification notification) {
        if (notification.contentView != null) {
            return notification.contentView;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Notification.Builder.recoverBuilder(ctx, notification).createContentView();
        }
        return null;
    }

    public static List<Bitmap> getBitmaps(Context ctx, Notification notification) {
        RemoteViews view;
        view = getBigContentView(ctx, notification);
        if (view == null) {
            view = getContentView(ctx, notification);
        }
        if (view == null) {
            return null;
        }
        try {
            // Reads the private mBitmapCache object and its mBitmaps field, and returns that list
            // itself rather than a copy. Null is returned only when no view exists; a
            // non-ArrayList value or any reflection error gives an empty list.
            Field bitmaps = view.getClass().getDeclaredField("mBitmapCache");
            bitmaps.setAccessible(true);
            Object instance = bitmaps.get(view);
            Field items = instance.getClass().getDeclaredField("mBitmaps");
            items.setAccessible(true);
            if (items.get(instance) instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<Bitmap> bitmapList = (ArrayList) items.get(instance);
                return bitmapList;
            }
            return new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static List<String> getTexts(Context ctx, Notification notification) {
        List<String> texts = new ArrayList<>();
        // Keeps only actions whose tag is 2 and whose method name is setText. Each parcel arrives
        // positioned after the method name.
        List<Parcel> actions = findActions(ctx, notification, "setText", 2);
        if (actions!=null) {
            for (Parcel action : actions) {
                if (action == null) {
                    continue;
                }
                // The int skipped here comes before the CharSequence in the action's parcel
                // layout, so it must be read to reach the text.
                action.readInt();
                CharSequence text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(action);
                if (text != null) {
                    // Null texts are skipped and the rest are trimmed. A notification with no
                    // views yields an empty list.
                    texts.add(text.toString().trim());
                }
                // Recycling each parcel after reading completes the ownership that findActions
                // hands over.
                action.recycle();
            }
        }
        return texts;
    }
}
