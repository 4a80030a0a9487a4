/*
 * Immutable menu entry: a group flag, a children flag and a display name.
 */
package com.mirilor.wallpaper.hd.walls4u.data

import androidx.annotation.Keep

@Keep
data class MenuModel(val isGroup : Boolean, val hasChildren : Boolean ,val name : String)
