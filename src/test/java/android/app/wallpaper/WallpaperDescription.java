package android.app.wallpaper;

/**
 * Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * SDK 35 lacks, so WallpaperManager cannot load under it without one. Nothing uses it.
 */
public final class WallpaperDescription {
}
