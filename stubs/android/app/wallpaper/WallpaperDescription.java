/*
 * Host stand-in, not part of the app: Robolectric 4.18.1's ShadowWallpaperManager names this class,
 * which SDK 35's android-all lacks, so Context.setWallpaper could not run without it. Only its name
 * is needed.
 */
package android.app.wallpaper;

/**
 * Has no members, unlike the platform class of this name, which describes a wallpaper.
 */
public final class WallpaperDescription {
}
