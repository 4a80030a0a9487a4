package com.mirilor.wallpaper.hd.walls4u

import androidx.recyclerview.widget.RecyclerView
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.fragments.CategoryListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun startServer() = TestServer.ensureRunning()

    @Test
    fun opensNewWallpapersFromServer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { (main.supportFragmentManager.findFragmentById(R.id.content) as? CategoryListFragment)?.items?.size == 27 }
        val list = main.supportFragmentManager.findFragmentById(R.id.content) as CategoryListFragment
        assertEquals(80, list.items[0].id)
        assertEquals("New Wallpapers", main.title)
    }
}
