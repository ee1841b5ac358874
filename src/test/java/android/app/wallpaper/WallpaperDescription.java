package android.app.wallpaper;

/**
 * Test-only shim: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 (SDK 36) type in
 * its method signatures, and the SDK 35 android-all jar lacks it, so WallpaperManager cannot load
 * in the tests without it. Never instantiated.
 */
public final class WallpaperDescription {
}
