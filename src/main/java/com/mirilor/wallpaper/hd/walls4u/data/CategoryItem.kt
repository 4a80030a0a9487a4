/*
 * Immutable record for one wallpaper entry with its URL, three named variants, counters and ad
 * flags; @Keep preserves field names for reflection.
 */
package com.mirilor.wallpaper.hd.walls4u.data

import androidx.annotation.Keep

@Keep
data class CategoryItem(
    val id: Int,
    val tstamp: Long,
    val url: String,
    val author: String,
    val licence: String,
    val nameWide: String,
    val nameFHD: String,
    val nameHD: String,
    val likes: Int,
    val downloads: Int,
    val colors: String,
    val keywords: String,
    val isAd: Boolean = false,
    val adType: Int,
)
