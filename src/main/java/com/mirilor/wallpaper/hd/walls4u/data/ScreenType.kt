/*
 * Fixed set of three constants; @Keep keeps shrinking from renaming or removing them.
 */
package com.mirilor.wallpaper.hd.walls4u.data

import androidx.annotation.Keep

@Keep
enum class ScreenType {
    WIDE, FHD, HD
}
