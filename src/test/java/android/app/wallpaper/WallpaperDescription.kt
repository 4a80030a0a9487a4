package android.app.wallpaper

/** Android 16's class, named in Robolectric's ShadowWallpaperManager but missing from the SDK 35 jar. */
class WallpaperDescription
