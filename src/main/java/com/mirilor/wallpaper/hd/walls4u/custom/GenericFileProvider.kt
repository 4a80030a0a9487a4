/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

class GenericFileProvider : androidx.core.content.FileProvider()
