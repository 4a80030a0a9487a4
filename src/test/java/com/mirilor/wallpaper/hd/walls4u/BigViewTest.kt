package com.mirilor.wallpaper.hd.walls4u

import android.view.View
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BigViewTest {
    @Before
    fun startServer() = TestServer.ensureRunning()

    private lateinit var main: MainActivity
    private lateinit var big: RecyclerView
    private val list get() = main.list()!!

    /**
     * MainActivity with New Wallpapers (ids 80 down to 54), the big view opened by tapping preview
     * [position]; with [servers], the big view uses those instead of R.string.servers.
     */
    private fun open(position: Int, servers: String? = null) {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.list()?.items?.size == 27 }
        if (servers != null) { // the only seam: MainActivity keeps the services it built from R.string.servers
            configureServers(servers)
            MainActivity::class.java.getDeclaredField("services").apply { isAccessible = true }
                .set(main, Servers.buildServices(main))
        }
        waitFor { list.recyclerView.findViewHolderForAdapterPosition(position) != null }
        list.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        big = main.findViewById(R.id.big_view)
        waitFor { big.childCount > 0 }
    }

    private fun show(row: Int) {
        big.scrollToPosition(row)
        waitFor { true }
    }

    /** The image the edit button hands the editor: the visible item's. */
    private fun edited(): String? {
        main.findViewById<View>(R.id.edit_btn).performClick()
        return shadowOf(main).nextStartedActivity?.getStringExtra("file_url")
    }

    @Test
    fun opensAtTheTappedItemFullSizeAndLoadsTheNextPage() {
        open(5)
        assertEquals(5, (big.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals("http://127.0.0.1/static/w75_HD.jpg", edited())
        val row = big.findViewHolderForAdapterPosition(5)!!.itemView
        // the loading dots go once the full-size image (not only its preview) is in
        waitFor { row.findViewById<ImageView>(R.id.big_preview2).drawable != null
                && row.findViewById<View>(R.id.indicator).visibility == View.INVISIBLE }
        show(20) // past the ad row 18: row 20 is item 19
        assertEquals("http://127.0.0.1/static/w61_HD.jpg", edited())
        show(27)
        waitFor { list.items.size == 36 }
        assertEquals((53 downTo 45).toList(), list.items.drop(27).map { it.id })
        assertEquals(36 + 1, big.adapter!!.itemCount)
        val inserted = InsertedRows().also { big.adapter!!.registerAdapterDataObserver(it) }
        show(36) // the next page brings the ad row 37
        waitFor { list.items.size == 45 }
        assertEquals(listOf(45 + 2, 10), listOf(big.adapter!!.itemCount, inserted.rows))
    }

    @Test
    fun serverDownShowsTheErrorText() {
        open(0, """[{"name":"down","lat":49.4,"lng":11.1,"ip":"127.0.0.2"}]""")
        show(27)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast())
        assertEquals(27, list.items.size)
    }

    @Test
    fun unlockingAdsDropsTheAdRows() {
        open(0)
        assertEquals(27 + 1, big.adapter!!.itemCount)
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ads_unlocked", true).apply()
        waitFor { true }
        assertEquals(27, big.adapter!!.itemCount)
        assertEquals(27, list.recyclerView.adapter!!.itemCount) // the list behind drops its ad row too
        show(20) // no ad row before it now: row 20 is item 20
        assertEquals("http://127.0.0.1/static/w60_HD.jpg", edited())
    }
}
