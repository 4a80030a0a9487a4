/*
 * Holds shared, instance-free configuration: a fixed list of category titles, a fixed list of
 * colour names, and two ad unit identifiers that other code can reassign.
 */
package com.mirilor.wallpaper.hd.walls4u.data

class AppConfig {
    companion object {
        /**
         * Read-only and ordered, so any code that indexes into it gets the same title at the same
         * position on every run.
         */
        val categories = listOf(
            "New Wallpapers",
            "3D",
            "Abstract",
            "AMOLED",
            "Animals",
            "Anime",
            "Art - Paintings",
            "Atmospheric",
            "Automotive",
            "Colorful",
            "Dark",
            "Emotional",
            "Food",
            "For Gamers",
            "Halloween",
            "Holidays",
            "Landscapes",
            "Minimal",
            "Movies",
            "Music",
            "Nature",
            "Places",
            "Quotes",
            "Rainy",
            "Romantic",
            "Sea",
            "Space",
            "Sports",
            "Superheroes",
            "Textures",
            "Vintage"
        )

        /**
         * Declared var rather than val, so it can be replaced at runtime; the same holds for the
         * interstitial identifier below.
         */
        var bannerAdId = "YOUR_BANNER_AD_UNIT_ID"

        var interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

        /**
         * Twelve colour names in fixed order; the list itself is read-only.
         */
        val colorNames = listOf(
            "Black",
            "Gray",
            "White",
            "Silver",
            "Gold",
            "Blue",
            "Purple",
            "Pink",
            "Yellow",
            "Orange",
            "Green",
            "Brown"
        )

        // Accepts a value but keeps nothing.
        fun setPlaceholder(s: String) {
        }
    }

}
