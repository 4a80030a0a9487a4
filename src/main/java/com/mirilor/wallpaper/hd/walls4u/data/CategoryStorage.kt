/*
 * Stores lists of CategoryItem as Gson JSON strings in the default shared preferences, one list
 * per caller-supplied key, and also records when an ad was last shown. saveCategories writes a
 * list under a key and loadCategories reads it back.
 */
package com.mirilor.wallpaper.hd.walls4u.data

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class CategoryStorage {
    /**
     * The subclass captures the generic List<CategoryItem> type that Gson needs to build typed
     * elements, which a plain class literal loses to erasure.
     */
    class CategoryListReadType : TypeToken<List<CategoryItem>>() {
    }

    class CategoryListWriteType : TypeToken<List<CategoryItem>>() {
    }

    fun saveLastAdTime(context: Context) {
        val preferences = PreferenceManager
            .getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        // Epoch milliseconds under the fixed key last_ad.
        editor.putLong("last_ad", System.currentTimeMillis())
        editor.apply()
    }

    fun loadCategories(context: Context, key: String): List<CategoryItem> {
        val preferences = PreferenceManager
            .getDefaultSharedPreferences(context)

        val stringValue = preferences.getString(key, "")

        // A key that was never saved falls back to the default, so the method returns an empty
        // list rather than parsing.
        if (stringValue == "") {
            return ArrayList<CategoryItem>()
        }

        try {
            val gson = Gson()
            val categories: List<CategoryItem> = gson.fromJson<List<CategoryItem>>(
                stringValue,
                CategoryListReadType().type
            )
            return categories
        } catch (ex: Exception) {
            // Malformed or mismatched JSON also gives an empty list instead of throwing to the
            // caller.
            return ArrayList<CategoryItem>()
        }
    }

    fun saveCategories(key: String, context: Context, list: List<CategoryItem>) {
        try {
            val newList = ArrayList<CategoryItem>()
            newList.addAll(list)
            val gson = Gson()
            val json = gson.toJson(newList, CategoryListWriteType().type)

            val preferences = PreferenceManager
                .getDefaultSharedPreferences(context)

            val editor = preferences.edit()

            editor.putString(key, json)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()

            newList.clear()
        } catch (ex: Exception) {
        }
    }
}
