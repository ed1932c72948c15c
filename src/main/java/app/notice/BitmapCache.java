package app.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.logging.Logger;

public class BitmapCache {
    /**
     * Returns true when exactly one bitmap is null; two null bitmaps count as equal.
     */
    public static boolean bitmapsDiffer(Bitmap cachedBitmap, Bitmap bitmap) {
        // Size, configuration and every pixel are compared.

        if (cachedBitmap == null) {
            return bitmap != null;
        }
        if (bitmap == null) {
            return true;
        }
        return !cachedBitmap.sameAs(bitmap);
    }

    /**
     * Load cached bitmap from cache directory.
     * @param fileName name of the bitmap file in cache directory.
     * @param context the context to use.
     * @return the loaded bitmap, or null if not found.
     */
    public static Bitmap loadBitmap(String fileName, Context context) {
        // Returns null both when the file is missing and when the file cannot be decoded.
        File file = new File(context.getCacheDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Save a bitmap to cache directory. If this bitmap differs from the existing bitmap,
     * it gets replaced. Otherwise nothing happens. A null bitmap deletes the cached file.
     * @param bitmap the Bitmap to save.
     * @param fileName name of the bitmap in cache directory.
     * @param context the context to use for cache directory.
     * @return true if operation succeeded.
     */
    public static boolean saveBitmap(Bitmap bitmap, String fileName, Context context) {
        File file = new File(context.getCacheDir(), fileName);

        if (bitmap == null) {
            if (file.exists()) {
                return file.delete();
            }
            return true;
        }

        // The existing file is decoded before comparing. A file that fails to decode gives null,
        // which counts as different, so it is rewritten.
        if (file.exists() && !bitmapsDiffer(loadBitmap(fileName, context), bitmap)) {
            Logger.info("Not saving bitmap, didn't change");
            return true;
        }

        try {
            // An existing file does not stop the save here. Only an IOException aborts it.
            file.createNewFile();
        } catch (IOException e) {
            return false;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapData = bos.toByteArray();

        try {
            // Opening with false truncates the file, so no bytes from a longer older image remain
            // at the end.
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(bitmapData);
                fos.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
