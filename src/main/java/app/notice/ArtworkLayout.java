/*
 * Glide bitmap transformation for album art. It first centre-crops the source to exactly outWidth
 * by outHeight. For NONE it returns that crop unchanged. For the other alignments it paints the
 * crop through a BitmapShader into a rounded-rectangle path on a new transparent bitmap, so that
 * only the chosen corners are cut. The corner radius and the cache id both read the
 * corner-correction setting, so a change to that setting gives new output and a new id.
 */
package app.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.jb.widget.music.R;

import app.settings.MusicSettingsFragment;

/**
 * Crops the album art to the size asked for and rounds the corners on the alignment's side. The
 * radius is album_art_corner_radius scaled by the corner correction setting, in percent.
 */
public class ArtworkLayout extends BitmapTransformation {

    /**
     * LEFT rounds both left corners, TOP both top corners, ALL four and NONE none.
     */
    public enum ArtworkAlignment {
        NONE, LEFT, TOP, ALL
    }

    private final Context context;
    private final ArtworkAlignment alignment;

    public ArtworkLayout(Context context, ArtworkAlignment alignment) {
        super(context);
        // The application context is kept so that a transformation held for later loads does not
        // hold on to the activity that built it.
        this.context = context.getApplicationContext();
        this.alignment = alignment;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The crop comes out the same size as the canvas below, so the shader at its default
        // origin lines up pixel for pixel with the path's rectangle.
        Bitmap cropped = TransformationUtils.centerCrop(null, toTransform, outWidth, outHeight);
        if (alignment == ArtworkAlignment.NONE) {
            return cropped;
        }

        // Example: a 20 px dimension with a correction of 50 gives 20 * 50 / 100 = 10 px. A
        // correction of 0 gives square corners even though the path is still drawn.
        float radius = context.getResources().getDimension(R.dimen.album_art_corner_radius)
                * MusicSettingsFragment.getAlbumArtCornerCorrection(context) / 100f;
        boolean all = alignment == ArtworkAlignment.ALL;
        float topRight = all || alignment == ArtworkAlignment.TOP ? radius : 0;
        float bottomRight = all ? radius : 0;
        float bottomLeft = all || alignment == ArtworkAlignment.LEFT ? radius : 0;

        Path path = new Path();
        // The radii go as x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
        // Top-left always takes the radius, because LEFT, TOP and ALL all round that corner.
        path.addRoundRect(new RectF(0, 0, outWidth, outHeight), new float[]{radius, radius,
                topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // A fresh ARGB_8888 bitmap keeps the area outside the path transparent, which is what
        // makes the cut corners visible.
        Bitmap rounded = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        new Canvas(rounded).drawPath(path, paint);
        return rounded;
    }

    @Override
    public String getId() {
        // The id carries both the alignment and the current correction, so results cached under
        // one setting are not reused after it changes.
        return "ArtworkLayout." + alignment + "." + MusicSettingsFragment.getAlbumArtCornerCorrection(context);
    }
}
