package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, which the SDK 35 jar lacks;
 * without it WallpaperManager cannot load under Robolectric. Nothing here uses it.
 */
public final class WallpaperDescription {
}
