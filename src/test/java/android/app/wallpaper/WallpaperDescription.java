package android.app.wallpaper;

/**
 * Test-only stand-in: an empty class under the API 36 name that Robolectric 4.18.1's
 * ShadowWallpaperManager refers to. SDK 35's android-all lacks it, and without it the first
 * WallpaperManager.getInstance throws NoClassDefFoundError.
 */
public class WallpaperDescription {
}
