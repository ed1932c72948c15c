/*
 * Renders a home-screen music widget from the active player held by PlayerContainer and reacts to
 * broadcasts from its own buttons, from player apps and from a reset alarm. onReceive dispatches
 * on the action, changes player or container state, and then usually redraws through updateSelf.
 * onUpdate builds the full view for each widget, then sends album art as a separate partial
 * update, because art may arrive later through an asynchronous Glide target. Each widget's chosen
 * layout and cached Glide target live in a WidgetState kept in the inherited widgetDataById map.
 * Colours come from a Palette of the album art, or from the wallpaper when no usable art exists.
 */
package com.jb.widget.music;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.signature.StringSignature;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import app.notice.AppIcons;
import app.notice.ArtworkLayout;
import app.logging.Logger;
import app.mediaplayer.MusicPlayer;
import app.mediaplayer.PlayerContainer;
import app.mediaplayer.WidgetLayout;
import androidx.palette.graphics.Palette;
import app.settings.MusicSettingsFragment;
import app.settings.PlayerSettingsFragment;
import switching.PlayerSwitching;
import app.util.ColorUtils;
import app.util.IntentLogger;
import app.util.WallpaperColorUtils;
import app.util.WifiUtils;
import app.widget.BaseWidgetProvider;

import com.jb.widget.music.configuration.WidgetLayoutConfig;

import java.util.HashMap;
import java.util.Map;

public class MusicWidgetProvider extends BaseWidgetProvider {
    /**
     * Last palette built by applyPaletteColors; it is set back to null when there is no art or
     * fewer than two swatches come back.
     */
    static Palette palette;
    // The instance that onEnabled registered; onDisabled runs on another one.
    static MusicWidgetProvider registeredReceiver;

    // Opens the player's app after a delay unless cancelled first
    private static class PlayerRefreshTask implements Runnable {
        /**
         * The player and context are captured when the task is scheduled, so run acts on that
         * player even if the active player has changed since.
         */
        MusicPlayer player;
        Context context;
        PlayerRefreshTask(MusicPlayer player, Context context) {
            this.player = player;
            this.context = context;
        }
        /**
         * Set by cancelPlayerLaunch together with removeCallbacks, and checked first in run, so a
         * cancelled task does nothing.
         */
        boolean cancelled = false;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (context == null || player == null) {
                return;
            }
            // The player is marked as not playing before its app is opened.
            player.setPlaying(false);

            context.startActivity(player.getLaunchIntent(context));
        }
    }

    /**
     * One pending launch task per player package; schedulePlayerLaunch replaces the entry for a
     * package each time it posts a new task.
     */
    static Map<String, PlayerRefreshTask> activeTasks = new HashMap<>();
    /**
     * A no-argument Handler binds to the looper of the thread that initialises this class, so the
     * delayed launch tasks run on that thread.
     */
    static Handler handler = new Handler();
    /**
     * Reloads only the album art for every placed instance of this provider; partial updates leave
     * the text, icons and click intents already on screen unchanged.
     */
    private void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        ComponentName ownComponent = new ComponentName(context, MusicWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(ownComponent);

        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(id, context));

            // For URI art, loadAlbumArt starts a Glide load and leaves these views empty, so this
            // partial update changes nothing and the Glide target pushes the art itself later.
            loadAlbumArt(views, id, context);

            manager.partiallyUpdateAppWidget(id, views);
        }
    }

    /**
     * Builds the Glide target for one widget. Each callback builds fresh RemoteViews for the
     * widget's current layout and sends a partial update, so only the art, the placeholder and the
     * tint change.
     */
    private static AppWidgetTarget createAlbumArtTarget(RemoteViews views, Context context, int id) {
        // Before the widget reports its size, width or height is 0 and the unsized fallback target
        // below is used instead.
        if (getWidgetWidth(id) > 0 && getWidgetHeight(id) > 0) {
            // The layout turns the widget height and width into one edge length, so the art is
            // requested as a square of size by size.
            int size = getWidgetState(id, context).layout.getAlbumArtSize(getWidgetHeight(id), getWidgetWidth(id), context);
            return new AppWidgetTarget(context, views, R.id.widget_music_album_art, size, size, new int[] {id}) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    RemoteViews emptyViews = new RemoteViews(context.getPackageName(), getLayoutId(id, context));

                    Logger.debug("glide load failed");

                    // Glide's own failure handling runs first; the art is then reset to the
                    // placeholder and sent in a separate partial update.
                    super.onLoadFailed(e, errorDrawable);

                    emptyViews.setViewVisibility(R.id.widget_music_album_art_placeholder, View.VISIBLE);

                    resetAlbumArtAndUpdate(id, context);
                }

                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    RemoteViews albumArtViews = new RemoteViews(context.getPackageName(), getLayoutId(id, context));

                    if (resource != null) {
                        Logger.debug("glide album art resource ready");
                        albumArtViews.setViewVisibility(R.id.widget_music_album_art_placeholder, View.INVISIBLE);
                        albumArtViews.setViewVisibility(R.id.widget_music_album_art, View.VISIBLE);
                        // Tint colours come from the loaded bitmap and are added to albumArtViews
                        // before the bitmap itself is pushed.
                        applyPaletteColors(id, albumArtViews, resource, context);
                        try {
                            // AppWidgetTarget sets the bitmap on its own RemoteViews and updates
                            // the widget; if that throws, the art falls back to the placeholder
                            // inside albumArtViews.
                            super.onResourceReady(resource, transition);
                        } catch (Exception e) {
                            Logger.debug("glide loading exception");
                            albumArtViews.setViewVisibility(R.id.widget_music_album_art_placeholder, View.VISIBLE);
                            resetAlbumArt(id, albumArtViews, context);
                        }
                    } else {
                        Logger.debug("glide loaded resource null");
                        albumArtViews.setViewVisibility(R.id.widget_music_album_art_placeholder, View.VISIBLE);
                        resetAlbumArt(id, albumArtViews, context);
                    }

                    // One partial update carries the visibility changes and either the palette
                    // tint or the reset state.
                    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id, albumArtViews);
                }
            };
        }

        // Fallback while the widget size is not known yet
        return new AppWidgetTarget(context, views, R.id.widget_music_album_art, id) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                // Unlike the sized target, this one does not change the placeholder or art
                // visibility when loading succeeds.
                RemoteViews albumArtViews = new RemoteViews(context.getPackageName(), getLayoutId(id, context));

                if (resource != null) {
                    Logger.debug("glide album art resource ready");
                    applyPaletteColors(id, albumArtViews, resource, context);
                    try {
                        super.onResourceReady(resource, transition);
                    } catch (Exception e) {
                        Logger.debug("glide load exception");
                        resetAlbumArt(id, albumArtViews, context);
                    }
                } else {
                    Logger.debug("glide loaded resource null");
                    resetAlbumArt(id, albumArtViews, context);
                }

                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id, albumArtViews);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                Logger.debug("glide load failed");
                super.onLoadFailed(e, errorDrawable);

                // Failure resets the art to the placeholder and sends that on its own.
                resetAlbumArtAndUpdate(id, context);
            }
        };
    }

    /**
     * Goes through getWidgetState, so asking for a layout also creates and caches the state of an
     * unknown widget.
     */
    private static int getLayoutId(int widgetId, Context context) {
        return getWidgetState(widgetId, context).layout.getLayoutRes();
    }

    @Override
    protected WidgetData createWidgetData(Context context, int widgetId) {
        return new WidgetState(widgetId, context);
    }

    /**
     * Creates a WidgetState the first time an id is seen and stores it in the shared
     * widgetDataById map; creating one also picks its layout.
     */
    protected static WidgetState getWidgetState(int id, Context context) {
        if (!widgetDataById.containsKey(id)) {
            Logger.debug("new music widget data instance");
            WidgetState data = new WidgetState(id, context);

            widgetDataById.put(id, data);

            return data;
        }

        // Both this method and createWidgetData put WidgetState objects into the map, so the cast
        // holds for entries they created.
        return (WidgetState) widgetDataById.get(id);
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to this provider for one id; onReceive has no branch for that
     * action, so it reaches the superclass in the final else.
     */
    public static void requestWidgetUpdate(Context context, int widgetId) {
        Intent update = new Intent(context, MusicWidgetProvider.class);

        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});

        context.sendBroadcast(update);
    }

    /**
     * Redraws every placed instance at once; when no widget is placed, nothing is sent.
     */
    public static void requestUpdateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, MusicWidgetProvider.class);

        int[] ids = appWidgetManager.getAppWidgetIds(provider);

        if (ids != null && ids.length > 0) {
            Intent update = new Intent(context, MusicWidgetProvider.class);

            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            context.sendBroadcast(update);
        }
    }

    @Override
    public boolean useDarkVariants(Context context) {
        return isNightMode(context);
    }

    /**
     * Wires each control to a broadcast back to this provider that carries a command extra.
     * Request codes 85 to 89 are distinct because PendingIntent identity ignores extras; with one
     * shared code, FLAG_UPDATE_CURRENT would make every button send the last command written.
     */
    private void setClickIntents(int widgetId, RemoteViews views, Context context) {
        Intent playPauseIntent = new Intent("com.jb.widget.musicwidget.action_media");

        playPauseIntent.setComponent(new ComponentName(context, MusicWidgetProvider.class));
        playPauseIntent.putExtra("command", "toggleplaypause");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 89, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Full layouts take the play/pause tap on the round background, other layouts on the icon
        // itself.
        views.setOnClickPendingIntent(getWidgetState(widgetId, context).layout.isFullLayout() ? R.id.widget_music_icon_playpause_background :
                R.id.widget_music_icon_playpause, pendingIntent);

        Intent previousIntent = new Intent("com.jb.widget.musicwidget.action_media");

        previousIntent.setComponent(new ComponentName(context, MusicWidgetProvider.class));
        previousIntent.putExtra("command", "previous");

        PendingIntent pendingPrevious = PendingIntent.getBroadcast(context, 88, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_music_button_previous, pendingPrevious);

        Intent nextIntent = new Intent("com.jb.widget.musicwidget.action_media");

        nextIntent.setComponent(new ComponentName(context, MusicWidgetProvider.class));
        nextIntent.putExtra("command", "next");

        PendingIntent pendingNext = PendingIntent.getBroadcast(context, 87, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_music_button_next, pendingNext);

        MusicPlayer player = PlayerContainer.getInstance(context).getActivePlayer();

        // Next and previous are shown only when there is no active player or the player is in
        // notification mode; otherwise they are removed from the layout with GONE.
        if (player == null || player.isNotificationMode()) {
            views.setViewVisibility(R.id.widget_music_button_next, View.VISIBLE);
            views.setViewVisibility(R.id.widget_music_button_previous, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_music_button_next, View.GONE);
            views.setViewVisibility(R.id.widget_music_button_previous, View.GONE);
        }

        // The app icon becomes a player-switch button only when two or more players are known;
        // with one player, small square layouts hide the icon.
        if (PlayerContainer.getInstance(context).getPlayerCount() > 1) {
            Logger.trace("adding intent, container size %d", PlayerContainer.getInstance(context).getPlayerCount());

            Intent switchIntent = new Intent("com.jb.widget.musicwidget.action_media");

            switchIntent.setComponent(new ComponentName(context, MusicWidgetProvider.class));
            switchIntent.putExtra("command", "switchplayer");

            PendingIntent pendingSwitch = PendingIntent.getBroadcast(context, 85, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.iv_app_icon, pendingSwitch);
        } else {
            Logger.trace("Not adding intent, container size <= 1");
            if (getWidgetState(widgetId, context).layout.isSmallSquare()) {
                views.setViewVisibility(R.id.iv_app_icon, View.GONE);
            }
        }

        Intent launchIntent;

        // With no active player, tapping the widget opens the system music app's launch intent
        // instead.
        if (player != null) {
            launchIntent = player.getLaunchIntent(context);
        } else {
            launchIntent = MusicPlayer.getSystemLaunchIntent(context);
        }

        // If no launch intent exists, the root keeps whatever click handler it had, or none.
        if (launchIntent != null) {
            PendingIntent pendingLaunch = PendingIntent.getActivity(context, 86, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_music_root, pendingLaunch);
        } else {
            Logger.debug("Player launcher intent null for %s", player != null ? player.getPlayerPackage() : "null");
        }
    }

    /**
     * Web art is refused only when the Wi-Fi-only setting is on and Wi-Fi is off; for example,
     * setting on and Wi-Fi off gives false, while setting off gives true whatever the Wi-Fi state.
     */
    private boolean isWebArtAllowed(Context context) {
        return !MusicSettingsFragment.isSpotifyAlbumArtWifiOnly(context) || WifiUtils.isWifiEnabled(context);
    }

    /**
     * Only the night bits of uiMode are compared, so other mode flags in the configuration do not
     * affect the result.
     */
    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Used where no RemoteViews is at hand, such as Glide failures and a cleared external art
     * bitmap; it sends the reset state as its own partial update.
     */
    private static void resetAlbumArtAndUpdate(int widgetId, Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(widgetId, context));

        resetAlbumArt(widgetId, views, context);

        manager.partiallyUpdateAppWidget(widgetId, views);
    }


    /**
     * Puts the art back to its empty state. Non-square layouts show the cd_placeholder drawable in
     * the art view, while square layouts hide the art view and clear it with resource 0. The tint
     * then falls back to wallpaper colours, replacing any palette tint.
     */
    private static void resetAlbumArt(int widgetId, RemoteViews views, Context context) {
        Logger.debug("reset album art and color filters");
        views.setViewVisibility(R.id.widget_music_album_art_placeholder, View.VISIBLE);

        if (!getWidgetState(widgetId, context).layout.isSquare()) {
            views.setImageViewResource(R.id.widget_music_album_art, R.drawable.cd_placeholder);

        } else {
            views.setViewVisibility(R.id.widget_music_album_art, View.INVISIBLE);
            views.setImageViewResource(R.id.widget_music_album_art, 0);
        }

        applyColorFilters(views, context);
    }

    /**
     * Wallpaper-based tint used whenever the art gives no palette: the primary wallpaper colour
     * for the play/pause background, and the colour scaled by 0.8 for the button bar and the art
     * background.
     */
    private static void applyColorFilters(RemoteViews views, Context context) {
        views.setInt(R.id.widget_music_icon_playpause_background, "setColorFilter", WallpaperColorUtils.getWallpaperPrimaryColor(context));
        views.setInt(R.id.widget_music_button_bar_background, "setColorFilter", WallpaperColorUtils.getWallpaperColorScaled(context, 0.8f));
        views.setInt(R.id.widget_music_album_art_background_dummy, "setColorFilter", WallpaperColorUtils.getWallpaperColorScaled(context, 0.8f));
    }

    /**
     * Tints the controls from the album art. Palette quantises the bitmap to at most 12 colours,
     * then selectSwatches picks swatches for the current night mode. Only swatches[1] is used, so
     * at least two swatches are needed and fewer fall back to wallpaper colours.
     */
    private static void applyPaletteColors(int widget, RemoteViews views, Bitmap art, Context context) {
        Palette.Swatch[] swatches;
        if (art == null) {
            palette = null;
            applyColorFilters(views, context);
            return;
        }

        Palette.Builder builder = Palette.from(art);

        builder.maximumColorCount(12);

        palette = builder.generate();

        swatches = WallpaperColorUtils.selectSwatches(context, palette, isNightMode(context));

        // without usable swatches fall back to the default color filters
        if (swatches == null || swatches.length <= 1) {
            palette = null;
            applyColorFilters(views, context);
            return;
        }

        // Large-art layouts tint the button bar with the swatch colour and also recolour the title
        // and subtitle; they return early, so the accent path below never runs for them.
        if (getWidgetState(widget, context).layout.hasLargeArt()) {
            views.setInt(R.id.widget_music_button_bar_background, "setColorFilter", swatches[1].getRgb());

            // Palette text colours can be translucent; forcing alpha to 0xff before blending with
            // the swatch colour gives an opaque colour for icons and title.
            int interactionColor = ColorUtils.blendColors(androidx.core.graphics.ColorUtils.setAlphaComponent(swatches[1].getBodyTextColor(), 0xff), swatches[1].getRgb());

            views.setInt(R.id.widget_music_icon_playpause, "setColorFilter", interactionColor);
            views.setInt(R.id.widget_music_button_next, "setColorFilter", interactionColor);
            views.setInt(R.id.widget_music_button_previous, "setColorFilter", interactionColor);
            views.setTextColor(R.id.widget_music_title, interactionColor);
            views.setTextColor(R.id.widget_music_subtitle, swatches[1].getTitleTextColor());
            return;
        }

        // Other layouts derive an accent from the swatch, and the play/pause button is that accent
        // with brightness adjusted by 0.1.
        int buttonBarColor = ColorUtils.getWidgetAccentColor(swatches[1].getRgb());
        int buttonColor = ColorUtils.adjustBrightness(buttonBarColor, 0.1f);

        views.setInt(R.id.widget_music_icon_playpause_background, "setColorFilter", buttonColor);
        views.setInt(R.id.widget_music_button_bar_background, "setColorFilter", buttonBarColor);

        // Each icon colour is blended against the colour it sits on: play/pause against the
        // button, next and previous against the bar.
        int playPauseTextColor = ColorUtils.blendColors(androidx.core.graphics.ColorUtils.setAlphaComponent(swatches[1].getBodyTextColor(), 0xff), buttonColor);
        int textColor = ColorUtils.blendColors(androidx.core.graphics.ColorUtils.setAlphaComponent(swatches[1].getBodyTextColor(), 0xff), buttonBarColor);

        views.setInt(R.id.widget_music_icon_playpause, "setColorFilter", playPauseTextColor);
        views.setInt(R.id.widget_music_button_next, "setColorFilter", textColor);
        views.setInt(R.id.widget_music_button_previous, "setColorFilter", textColor);
    }

    /**
     * Gives standard layouts a day or night card background with matching text colours. On API 31
     * and above nothing is changed here, so the layout's own resources apply. The text colours
     * come from a Palette swatch made up from the card colour, so they contrast with the card.
     */
    private void applyCardBackground(int widget, RemoteViews views, Context context) {
        boolean isMaterialYou = Build.VERSION.SDK_INT >= 31;

        if (isMaterialYou) {
            return;
        }

        boolean isNightMode = useDarkVariants(context);
        int drawableId;
        int textColor;
        int subtitleColor;

        if (isNightMode) {
            Palette.Swatch swatch = new Palette.Swatch(context.getResources().getColor(R.color.grey_dark), 0x63);

            textColor = swatch.getBodyTextColor();
            subtitleColor = swatch.getTitleTextColor();
            drawableId = R.drawable.card_background_standard_night;
        } else {
            Palette.Swatch swatch = new Palette.Swatch(Color.WHITE, 0x63);

            textColor = swatch.getBodyTextColor();
            subtitleColor = swatch.getTitleTextColor();
            drawableId = R.drawable.card_background_standard_day;
        }

        // Set through setInt with the method name "setImageResource", which RemoteViews calls on
        // the background view.
        views.setInt(R.id.widget_music_background, "setImageResource", drawableId);

        // Large-art layouts get their text colours from applyPaletteColors, so the card colours
        // are applied only to the others.
        if (!getWidgetState(widget, context).layout.hasLargeArt()) {
            views.setTextColor(R.id.widget_music_title, textColor);
            views.setTextColor(R.id.widget_music_subtitle, subtitleColor);
        }
    }

    /**
     * A prefix check, so both http and https URIs match.
     */
    private boolean isHttpUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        return uri.toString().startsWith("http");
    }

    /**
     * Shows an art bitmap that the player already holds, without Glide. A null bitmap resets the
     * art. Otherwise the layout's ArtworkLayout transforms it, using Glide's bitmap pool, and the
     * palette is taken from the transformed result so the tint matches what is shown.
     */
    private void setAlbumArtBitmap(Bitmap bitmap, RemoteViews views, int widgetId, Context context) {
        if (bitmap == null) {
            resetAlbumArt(widgetId, views, context);

            return;
        }

        views.setViewVisibility(R.id.widget_music_album_art, View.VISIBLE);
        views.setViewVisibility(R.id.widget_music_album_art_placeholder, View.INVISIBLE);

        WidgetState state = getWidgetState(widgetId, context);

        Bitmap transformedBitmap;

        // Before the widget size is known, the bitmap is transformed at its own width and height;
        // once known, it is transformed to the layout's square art size.
        if (getWidgetHeight(widgetId) <= 0 || getWidgetWidth(widgetId) <= 0) {
            Logger.trace("transform artwork using bitmap size");

            transformedBitmap = state.layout.getArtworkLayout(context).transform(Glide.get(context).getBitmapPool(), bitmap, bitmap.getWidth(), bitmap.getHeight());
        } else {
            Logger.trace("transform artwork using widget size");
            int size = state.layout.getAlbumArtSize(getWidgetHeight(widgetId), getWidgetWidth(widgetId), context);

            transformedBitmap = state.layout.getArtworkLayout(context).transform(Glide.get(context).getBitmapPool(), bitmap, size, size);
        }

        applyPaletteColors(widgetId, views, transformedBitmap, context);

        views.setImageViewBitmap(R.id.widget_music_album_art, transformedBitmap);
    }

    /**
     * Chooses how art reaches the widget. No player or no art resets it. A bitmap held by the
     * player is shown directly. A URI is loaded through Glide, unless it is a web URI and web art
     * is not allowed.
     */
    private void loadAlbumArt(RemoteViews views, int widgetId, Context context) {
        MusicPlayer player = getActivePlayer(context);

        if (player == null || !player.hasArt()) {
            Logger.debug("No album art info");

            resetAlbumArt(widgetId, views, context);

            return;
        }

        // a loaded bitmap is used directly, otherwise the art is loaded from its URI
        if (player.getAlbumArt() != null || player.getAlbumArtUri() == null) {
            Logger.debug("Loading album art from bitmap");

            // This path also runs when both the bitmap and the URI are null, and then
            // setAlbumArtBitmap receives null and resets the art.
            setAlbumArtBitmap(getActivePlayer(context).getAlbumArt(), views, widgetId, context);
        } else {
            // web URIs are only loaded when allowed by the settings
            if (!isHttpUri(player.getAlbumArtUri()) || (isHttpUri(player.getAlbumArtUri()) && isWebArtAllowed(context))) {
                // Non-web URIs always take this path; web URIs take it only when isWebArtAllowed
                // is true.
                Logger.debug("loading web album art via glide");

                WidgetState state = getWidgetState(widgetId, context);

                int width = state.layout.getAlbumArtSize(getWidgetHeight(widgetId), getWidgetWidth(widgetId), context);
                // The target is cached in the widget state and cleared in
                // onAppWidgetOptionsChanged, so a resized widget gets a target built for its new
                // size.
                AppWidgetTarget target = state.getAlbumArtTarget(context);

                // getAlbumArtTarget returns null only for a null context, and then nothing is
                // loaded.
                if (target != null) {
                    // Alignment NONE loads the art untransformed; any other alignment applies the
                    // layout's ArtworkLayout as a Glide transform.
                    if (state.layout.getArtworkAlignment() == ArtworkLayout.ArtworkAlignment.NONE) {
                        // The signature joins the size, the alignment name and the corner
                        // correction, so a change to any of them gives a new cache key and a fresh
                        // load. For example, a width of 300 and a new corner value no longer reuse
                        // a bitmap cached for the old value.
                        Glide.with(context.getApplicationContext()).load(getActivePlayer(context).getAlbumArtUri()).asBitmap()
                                .placeholder(R.drawable.cd_placeholder)
                                .error(R.drawable.cd_placeholder)
                                .signature(new StringSignature(width + state.layout.getArtworkAlignment().toString() + MusicSettingsFragment.
                                        getAlbumArtCornerCorrection(context)))
                                .into(target);
                    } else {
                        Glide.with(context.getApplicationContext()).load(getActivePlayer(context).getAlbumArtUri()).asBitmap()
                                .placeholder(R.drawable.cd_placeholder)
                                .error(R.drawable.cd_placeholder)
                                .signature(new StringSignature(width + state.layout.getArtworkAlignment().toString() + MusicSettingsFragment
                                        .getAlbumArtCornerCorrection(context)))
                                .transform(state.layout.getArtworkLayout(context))
                                .into(target);
                    }
                }

                // The views passed in are left untouched; the Glide target sends its own partial
                // update when the load ends.
                return;
            } else {
                Logger.debug("web download not allowed");
            }

            // Reached only when a web URI is refused by isWebArtAllowed.
            resetAlbumArt(widgetId, views, context);
        }
    }

    /**
     * For players without a media session, each button press starts a 1000 ms timer that, unless
     * cancelled, marks the player as not playing and opens its app. Players with a media session
     * skip this.
     */
    private void schedulePlayerLaunch(Context context) {
        MusicPlayer player = getActivePlayer(context);

        if (player == null || player.hasMediaSession()) {
            return;
        }

        PlayerRefreshTask task = new PlayerRefreshTask(player, context);
        // Any earlier task for the same package is cancelled first, so repeated presses leave one
        // pending task.
        cancelPlayerLaunch(player);
        activeTasks.put(player.getPlayerPackage(), task);
        handler.postDelayed(task, 1000);
    }

    /**
     * Does nothing for players with a media session; for others it removes the pending task from
     * the handler and flags it, so it will not run.
     */
    public static void cancelPlayerLaunch(MusicPlayer player) {
        if (player.hasMediaSession()) {
            return;
        }

        PlayerRefreshTask task = activeTasks.get(player.getPlayerPackage());

        if (task != null) {
            handler.removeCallbacks(task);
            task.cancel();
        }
    }

    /**
     * Shows the play icon by default and when there is no active player; it shows pause only while
     * the active player reports playing.
     */
    private void setPlayPauseIcon(RemoteViews views, Context context) {
        int iconRes = R.drawable.ic_vector_play;

        if (getActivePlayer(context) == null) {
            views.setImageViewResource(R.id.widget_music_icon_playpause, iconRes);

            return;
        }

        if (getActivePlayer(context).getPlaying()) {
            iconRes = R.drawable.ic_vector_pause;
        }

        views.setImageViewResource(R.id.widget_music_icon_playpause, iconRes);
    }

    /**
     * Leaves both text views unchanged when there is no active player. When both title and
     * subtitle are null, the init message strings are shown; if only one is null, null is set for
     * that view.
     */
    private void setTitleAndSubtitle(RemoteViews views, Context context) {
        String subTitleText = null;

        if (getActivePlayer(context) == null) {
            Logger.debug("active player null");

            return;
        }

        if (getActivePlayer(context).getTitle() == null && getActivePlayer(context).getSubtitle() == null) {
            views.setTextViewText(R.id.widget_music_title, context.getString(R.string.widget_music_init_message_title));
            subTitleText = context.getString(R.string.widget_music_init_message_subtitle);
        } else {
            views.setTextViewText(R.id.widget_music_title, getActivePlayer(context).getTitle());
            subTitleText = getActivePlayer(context).getSubtitle();
        }

        views.setTextViewText(R.id.widget_music_subtitle, subTitleText);
    }

    private MusicPlayer getActivePlayer(Context context) {
        return PlayerContainer.getInstance(context).getActivePlayer();
    }

    /**
     * Arms an alarm that later sends action_defaultplayer_reset to this provider, only when the
     * reset setting is on and isDefaultPlayer is true for the player.
     */
    private void scheduleDefaultPlayerReset(Context context, MusicPlayer player) {
        if (!PlayerSettingsFragment.isDefaultPlayerResetEnabled(context) || !player.isDefaultPlayer(context)) {
            return;
        }

        Logger.debug("Requesting reset to default player");

        //set a 5 minute default reset
        Intent alarm = new Intent(context, MusicWidgetProvider.class);

        alarm.setAction("com.jb.widget.musicwidget.action_defaultplayer_reset");

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so AlarmManager.set replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 127, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC, unlike RTC_WAKEUP, does not wake a sleeping device; the alarm is delivered once the
        // device wakes.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 300000, pendingIntent);
    }

    /**
     * Runs when the widget is resized or its options change. A new layout gets a full redraw
     * through onUpdate; otherwise only the album art of every instance is reloaded, so it fits the
     * new size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        //recompute view

        WidgetState state = (WidgetState) getOrCreateWidgetData(context, appWidgetId);

        // Clearing the cached target makes the next load build one with the new size.
        state.albumArtTarget = null;
        state.loadSizes(newOptions, context);

        WidgetLayout newLayout = WidgetState.chooseLayout(context, appWidgetId, state);

        if (newLayout != state.layout) {
            Logger.debug("changing layout to %s", newLayout);
            state.layout = newLayout;

            onUpdate(context, appWidgetManager, new int[] {appWidgetId});
        } else {
            refreshWidgets(context);
        }
    }

    /**
     * Runs when the last instance is removed: it clears the shared player store and unregisters
     * the receiver that onEnabled registered. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, which the catch absorbs.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        if (MusicWidgetApplication.getInstance().getStore() != null) {
            MusicWidgetApplication.getInstance().getStore().clear();
            MusicWidgetApplication.getInstance().setStore(null);
        }

        try {
            context.getApplicationContext().unregisterReceiver(registeredReceiver);
            registeredReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the first instance is placed. It stores the player container in the application
     * and registers this provider at runtime for every player's metadata actions, plus day/night,
     * art-loaded and wallpaper changes, so those broadcasts reach onReceive.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        MusicWidgetApplication.getInstance().setStore(PlayerContainer.getInstance(context));

        IntentFilter filter = new IntentFilter();

        for (MusicPlayer player : MusicPlayer.allPlayers()) {
            for (String action : player.getMetadataActions()) {
                filter.addAction(action);
            }
        }

        filter.addAction("com.jb.good.night.android.DAY_NIGHT_CHANGED");
        filter.addAction("com.jb.widget.musicwidget.notification_albumart_loaded");
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);

        registeredReceiver = this;
        // Registered on the application context, so the registration does not depend on the
        // context passed to this call.
        context.getApplicationContext().registerReceiver(this, filter);
    }

    /**
     * Dispatches on the action. Most branches change player or container state and fall through to
     * updateSelf at the end; branches that have nothing to redraw return early, and actions that
     * are not handled here go to the superclass.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            super.onReceive(context, intent);

            return;
        }

        if (intent.getAction().equals("com.jb.widget.musicwidget.action_media")) {
            switch (intent.getStringExtra("command")) {
                case "toggleplaypause":
                    // The launch timer starts before the command is sent; it does nothing for
                    // players that have a media session.
                    schedulePlayerLaunch(context);

                    if (getActivePlayer(context) != null) {
                        boolean wasPlaying = getActivePlayer(context).getPlaying();
                        boolean toggled = getActivePlayer(context).togglePlayPause(context);

                        // The reset alarm is armed only when a toggle that the player reports as
                        // done took it from playing to paused.
                        if (wasPlaying && toggled) {
                            scheduleDefaultPlayerReset(context, getActivePlayer(context));
                        }
                    } else {
                        // With no active player, a play/pause media key is sent with a null
                        // player.
                        MusicPlayer.sendMediaKey(context, null, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    }
                    break;
                case "previous":
                    schedulePlayerLaunch(context);

                    if (getActivePlayer(context) != null) {
                        getActivePlayer(context).skipToPrevious(context);
                    }
                    // Previous and next return without calling updateSelf, so the widget is not
                    // redrawn here.
                    return;
                case "next":
                    schedulePlayerLaunch(context);

                    if (getActivePlayer(context) != null) {
                        getActivePlayer(context).skipToNext(context);
                    }
                    return;
                case "switchplayer":
                    // Switching can be turned off entirely through PlayerSwitching.
                    if (!PlayerSwitching.isAllowed(context)) {
                        return;
                    }

                    PlayerContainer container = PlayerContainer.getInstance(context);

                    if (container.getPlayerCount() > 1) {
                        int nextPlayerIndex;

                        if (getActivePlayer(context) != null) {
                            // The index wraps around: with 3 players and the active one at index
                            // 2, the next index 3 becomes 0.
                            nextPlayerIndex = container.indexOfPlayer(getActivePlayer(context)) + 1;

                            if (nextPlayerIndex >= container.getPlayerCount()) {
                                nextPlayerIndex = 0;
                            }

                            Logger.trace("switching player: " + nextPlayerIndex + "/" + container.getPlayerCount());

                            PlayerContainer.getInstance(context).setActivePlayer(context, container.getPlayer(nextPlayerIndex));
                        } else {
                            Logger.debug("switching player to first in container");

                            PlayerContainer.getInstance(context).setActivePlayer(context, PlayerContainer.getInstance(context).getPlayer(0));
                        }
                    } else {
                        Logger.debug("skip player switching");
                        return;
                    }
                    break;
                default:
                    return;
            }
        } else if (intent.getAction().equals("org.leetzone.android.yatsewidget.INFO_STATUS_CHANGED") || intent.getAction().endsWith("metachanged") ||
                intent.getAction().endsWith("metadatachanged") ||
                intent.getAction().endsWith("playstatechanged") ||
                intent.getAction().endsWith("playbackstatechanged")) {
            // Metadata branch: apart from one exact action, matching is by suffix, so actions from
            // many players ending in metachanged, playstatechanged and the like all land here.
            Logger.debug("New intent: %s", intent.toString());

            MusicPlayer player = MusicPlayer.fromIntent(intent);

            Logger.debug("Player: %s", player);

            if (player == null) {
                return;
            } else if (player == MusicPlayer.ANDROID) {
                Logger.debug("Updating info from stock (android) intent");

                player = MusicPlayer.resolveAndUpdate(context, intent);

                player.savePrefs(context);
            }

            if (!player.isEnabled(context)) {
                return;
            }

            boolean playerSwitched = false;
            boolean playstateBefore = player.getPlaying();
            // The play state is read before and after applyIntent; newInfo, playing before and not
            // playing after together arm the default-player reset.
            boolean newInfo = player.applyIntent(context, intent);

            player.savePrefs(context);

            boolean playstateAfter = player.getPlaying();

            Logger.debug("newInfo: " + newInfo + ", oldPlaystate: " + playstateBefore + ", newPlaystate: " + playstateAfter);

            if (newInfo && playstateBefore && !playstateAfter) {
                scheduleDefaultPlayerReset(context, player);
            }

            // The container may make this player the active one; the widget is redrawn only when
            // there was new info or the active player changed.
            playerSwitched = PlayerContainer.getInstance(context).trySwitchActivePlayer(context, player);

            if (!newInfo && !playerSwitched) {
                return;
            }
        } else if (intent.getAction().equals("com.maxmpz.audioplayer.AA_CHANGED")) {
            // External art branch: the bitmap goes to POWERAMP even when it is null, and the
            // widget changes only if that player is active. A bitmap reloads the art; null resets
            // it on every instance. It always returns without updateSelf.
            Logger.debug("New intent: %s", intent.toString());
            IntentLogger.logIntentExtras(intent);

            Bitmap bitmap = null;

            try {
                // Reading the parcelable extra is wrapped in try/catch, so an error leaves the
                // bitmap null and the art is reset.
                bitmap = intent.getParcelableExtra("aaBitmap");
            } catch (Exception e) {
                e.printStackTrace();
            }

            MusicPlayer.POWERAMP.updateAlbumArt(bitmap);

            if (getActivePlayer(context) == MusicPlayer.POWERAMP) {
                if (bitmap != null) {
                    refreshWidgets(context);

                    return;
                }

                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MusicWidgetProvider.class));
                for (int id : ids) {
                    resetAlbumArtAndUpdate(id, context);
                }
            }

            return;
        } else if (intent.getAction().equals("com.jb.widget.musicwidget.notification_loaded")) {
            // only refresh the widgets
        } else if (intent.getAction().equals("com.jb.widget.musicwidget.action_defaultplayer_reset")) {
            // Alarm branch: it does nothing while the active player is playing. Otherwise it
            // switches to the default player, or to the system player when there is no default or
            // it is disabled.
            Logger.debug("Resetting to default player");

            if (getActivePlayer(context) != null && getActivePlayer(context).getPlaying()) {
                return;
            }

            MusicPlayer defaultPlayer = MusicPlayer.fromDefaultPlayer(context);

            if (defaultPlayer == null || !defaultPlayer.isEnabled(context)) {
                defaultPlayer = MusicPlayer.fromSystemPlayer(context);
            }

            if (defaultPlayer == null || !defaultPlayer.isEnabled(context)) {
                return;
            }

            PlayerContainer.getInstance(context).setActivePlayer(context, defaultPlayer);
        } else {
            // This branch also receives the widget update broadcasts sent by requestWidgetUpdate
            // and requestUpdateAll, which the superclass handles.
            Logger.debug("New unhandled intent: %s", intent.toString());
            super.onReceive(context, intent);
            return;
        }

        // Every branch that does not return earlier redraws through updateSelf from the base
        // class.
        updateSelf(context);
    }

    /**
     * For each id, if the notification listener is off, the widget shows only a prompt that opens
     * the listener settings. Otherwise it builds the full view, sends it with updateAppWidget, and
     * then sends album art as a separate partial update. The full update comes first because it
     * replaces every view, which would wipe art set before it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Logger.debug("music widget update");

        boolean listenerEnabled = NotificationListener.isEnabled(context);

        for (int widgetId : appWidgetIds) {
            if (!listenerEnabled) {
                RemoteViews errorViews = new RemoteViews(context.getPackageName(), R.layout.musicwidget_notificationlistener);

                PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 128,
                        NotificationListener.createSettingsIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

                errorViews.setOnClickPendingIntent(R.id.widget_music_text_notificationlistener, settingsPendingIntent);

                appWidgetManager.updateAppWidget(widgetId, errorViews);

                continue;
            }

            WidgetState data = getWidgetState(widgetId, context);
            // The layout is chosen again on every update, so a changed layout setting or widget
            // size takes effect here.
            data.refreshLayout(context);

            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(widgetId, context));

            setClickIntents(widgetId, views, context);
            setPlayPauseIcon(views, context);
            setTitleAndSubtitle(views, context);
            // Uses the active player's fallback icon, or the system music app's icon when no
            // player is active.
            views.setImageViewBitmap(R.id.iv_app_icon, getActivePlayer(context) != null ? getActivePlayer(context).getFallbackIcon(context) :
                    AppIcons.toBitmap(context, MusicPlayer.loadSystemIcon(context)));
            // Card backgrounds and their text colours apply only to standard layouts.
            if (data.layout.isStandard()) {
                applyCardBackground(widgetId, views, context);
            }

            // The seekbar alpha setting is applied to both the button bar and the card background.
            int seekbarAlpha = MusicSettingsFragment.getSeekbarAlpha(context);

            views.setInt(R.id.widget_music_button_bar_background, "setAlpha", seekbarAlpha);
            views.setInt(R.id.widget_music_background, "setAlpha", seekbarAlpha);

            int albumArtAlpha = MusicSettingsFragment.getAlbumArtAlpha(context);

            views.setInt(R.id.widget_music_album_art, "setAlpha", albumArtAlpha);
            views.setInt(R.id.widget_music_album_art_background_dummy, "setAlpha", albumArtAlpha);

            appWidgetManager.updateAppWidget(widgetId, views);

            RemoteViews albumArtViews = new RemoteViews(context.getPackageName(), getLayoutId(widgetId, context));

            // For URI art these views stay empty and the Glide target updates the widget itself,
            // so this partial update does not change the art.
            loadAlbumArt(albumArtViews, widgetId, context);

            appWidgetManager.partiallyUpdateAppWidget(widgetId, albumArtViews);
        }
    }

    /**
     * Per-widget state kept in widgetDataById: the current layout and the cached Glide target for
     * album art.
     */
    public static class WidgetState extends WidgetData {
        WidgetLayout layout;

        WidgetState(int widgetId, Context context) {
            super(widgetId, context);

            layout = chooseLayout(context, widgetId, this);
        }

        /**
         * With auto layout on for this widget, the layout follows the widget's size; otherwise the
         * saved choice is loaded.
         */
        static WidgetLayout chooseLayout(Context context, int widgetId, WidgetState state) {
            if (WidgetLayoutConfig.loadAutoLayoutEnabled(context, widgetId)) {
                return WidgetLayout.chooseForSize(state);
            } else {
                return WidgetLayoutConfig.loadLayout(context, widgetId);
            }
        }

        private AppWidgetTarget albumArtTarget;

        /**
         * Creates the Glide target on first use for the current layout and size and keeps it until
         * onAppWidgetOptionsChanged clears it.
         */
        AppWidgetTarget getAlbumArtTarget(Context context) {
            if (context == null) {
                return null;
            }

            if (albumArtTarget == null) {
                albumArtTarget = createAlbumArtTarget(new RemoteViews(context.getPackageName(), getLayoutId(widgetId, context)), context, widgetId);
            }

            return albumArtTarget;
        }

        /**
         * Repeats the layout choice that the constructor made, using the current settings and
         * size.
         */
        void refreshLayout(Context context) {
            layout = chooseLayout(context, widgetId, this);
        }
    }
}
