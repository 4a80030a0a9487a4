/*
 * Robolectric checks for three build-level pieces: the category cache in storage, sharing a file
 * through the FileProvider, and Glide routing URLs to the OkHttp loader.
 */
package com.mirilor.wallpaper.hd.walls4u

import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.mirilor.wallpaper.hd.walls4u.data.CategoryItem
import com.mirilor.wallpaper.hd.walls4u.data.CategoryStorage
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Category cache, file sharing and image loading over OkHttp. */
@RunWith(RobolectricTestRunner::class)
class BuildPartsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun categoryCacheRoundTripAndBadData() {
        // Two items with ids 1 and 2, both tagged Nature,Sea and coloured Blue.
        val items = listOf(1, 2).map {
            CategoryItem(it, 100L + it, "w$it", "ann", "CC0", "w${it}_wide.jpg", "w${it}_FHD.jpg", "w${it}_HD.jpg",
                3, 4, "Blue", "Nature,Sea", false, 0)
        }
        CategoryStorage().saveCategories("Nature", context, items)
        // The items read back must equal the ones saved, in the same order.
        assertEquals(items, CategoryStorage().loadCategories(context, "Nature"))

        // A category that was never saved loads as an empty list.
        assertTrue(CategoryStorage().loadCategories(context, "Space").isEmpty())
        // Malformed JSON stored directly under the key "Sea" must also load as empty rather than
        // throw.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Sea", "{not json").commit()
        assertTrue(CategoryStorage().loadCategories(context, "Sea").isEmpty())
    }

    @Test
    fun fileProviderSharesFileContents() {
        val file = File(context.getExternalFilesDir(null), "shared.jpg")
        file.writeBytes(byteArrayOf(1, 2, 3, 4))
        // The authority must match the one the app's provider declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "com.mirilor.walls4u.fileprovider", file)
        assertEquals("content", uri.scheme)
        // Reads back through the content URI to prove the provider serves the file's own bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun glideLoadsUrlsThroughOkHttp() {
        // Passes if any loader registered for a GlideUrl is the OkHttp one.
        val loaders = Glide.get(context).registry.getModelLoaders(GlideUrl("http://127.0.0.1/static/w1_HD.jpg"))
        assertTrue(loaders.any { it is OkHttpUrlLoader })
    }
}
