package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class. Robolectric 4.18.1's wallpaper shadow names it in its method
 * signatures, but SDK 35's android-all lacks it, and without it WallpaperManager cannot load in
 * the sandbox. Nothing on SDK 35 makes one.
 */
public final class WallpaperDescription {
}
