/*
 * Robolectric tests of the category lists against the local test server. They open lists through
 * the real menu by turning group and child indexes into flat list positions. Expected ids come
 * from querying the server's listLazy endpoint directly, so each test compares the app's list with
 * the server's own answer. The tests cover paging with an ad slot, colour filtering, cache
 * merging, view recreation, a server that does not answer and the local JPEG folders.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.os.Environment
import android.view.View
import android.widget.ExpandableListView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.data.AppConfig
import com.mirilor.wallpaper.hd.walls4u.data.CategoryItem
import com.mirilor.wallpaper.hd.walls4u.data.CategoryStorage
import com.mirilor.wallpaper.hd.walls4u.fragments.CategoryListFragment
import com.mirilor.wallpaper.hd.walls4u.fragments.MyCategoryItemRecyclerViewAdapter
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CategoryListTest {
    @Before
    fun startServer() = TestServer.ensureRunning()

    /**
     * Queries the test server directly to get the ids the app should show for the same query.
     */
    private fun fetch(query: String): List<CategoryItem> = Gson().fromJson(
        URL("https://127.0.0.1:8443/Walls/rs/WallsService/listLazy?$query").readText(),
        CategoryStorage.CategoryListReadType().type)

    private fun List<CategoryItem>.ids() = map { it.id }
    /**
     * The child position of Nature under group 0, since children follow AppConfig.categories.
     */
    private val nature = AppConfig.categories.indexOf("Nature")

    /** MainActivity once it has opened New Wallpapers by itself. */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
        waitFor { main.list()?.items?.run { size == 27 && first().id == 80 } == true }
    }

    /** Clicks a menu group, or its [child]; answers the list then shown for [name]. */
    private fun MainActivity.open(name: String, group: Int, child: Int = -1): CategoryListFragment {
        // Clicking a child needs its group expanded first, or the child has no flat position.
        val menu = findViewById<ExpandableListView>(R.id.menu)
        if (child >= 0) menu.expandGroup(group)
        val packed = if (child < 0) ExpandableListView.getPackedPositionForGroup(group)
        else ExpandableListView.getPackedPositionForChild(group, child)
        // Clicking at the flat position drives the activity's group and child click listeners just
        // as a tap would.
        menu.performItemClick(null, menu.getFlatListPosition(packed), 0)
        // Waits until the shown fragment's category argument is the expected name.
        waitFor { list()?.arguments?.getString(CategoryListFragment.ARG_CATEGORY) == name }
        return list()!!
    }

    @Test
    fun categoryPagesIn3ColumnsWithAnEmptyWideAdSlotAndColoursFilter() {
        val main = start()
        val list = main.open("Nature", 0, nature)
        waitFor { list.items.size == 27 }
        assertEquals(fetch("catName=Nature&limit=27").ids(), list.items.ids())
        val grid = list.recyclerView
        // Scrolls five preview heights down so that adapter position 18 is laid out.
        grid.scrollBy(0, grid.getChildAt(0).height * 5) // rows of 3 previews: the 19th row in sight
        waitFor { grid.findViewHolderForAdapterPosition(18) != null }
        val slot = grid.findViewHolderForAdapterPosition(18)!!.itemView // three columns wide, empty
        // The ad slot spans all three columns at full grid width, with zero height because no ad
        // was loaded.
        assertEquals(listOf(3, grid.width, 0), listOf((grid.layoutManager as GridLayoutManager).spanCount, slot.width, slot.height))
        val inserted = InsertedRows().also { grid.adapter!!.registerAdapterDataObserver(it) }
        grid.scrollToPosition(27)
        waitFor { list.items.size == 54 }
        assertEquals(fetch("catName=Nature&limit=54").ids(), list.items.ids())
        // The second page inserts 27 items plus 1 ad row, so 28 rows in all.
        assertEquals(27 + 1, inserted.rows) // the page brings the ad row 37 too

        val blue = main.open("Blue", 1, AppConfig.colorNames.indexOf("Blue"))
        // All 27 Blue results must carry Blue among their comma-separated colours.
        waitFor { blue.items.size == 27 && main.listShown() }
        assertTrue(blue.items.all { "Blue" in it.colors.split(",") })
    }

    @Test
    fun cachedListGetsNewerItemsOnTopOrReloadsFrom50Newer() {
        val app = RuntimeEnvironment.getApplication()
        // The cached New Wallpapers start 50 items below the newest; the list must still end up as
        // the server's first 27.
        CategoryStorage().saveCategories("New Wallpapers", app, fetch("offset=50&limit=10")) // 50 newer
        // The Nature cache skips the 3 newest, so 3 newer items are expected on top, giving 30.
        CategoryStorage().saveCategories("Nature", app, fetch("catName=Nature&offset=3&limit=27"))
        val main = start()
        // Waits a fixed 1.5 seconds so that any late page has arrived before the comparison.
        val settled = System.currentTimeMillis() + 1500 // a stray page lands by then
        waitFor { System.currentTimeMillis() > settled }
        assertEquals(fetch("limit=27").ids(), main.list()!!.items.ids())

        val list = main.open("Nature", 0, nature) // 3 newer than the cached ones
        waitFor { list.items.size == 30 }
        assertEquals(fetch("catName=Nature&limit=30").ids(), list.items.ids())
        // the sixth preview, shifted down by the newer ones, opens its own wallpaper
        list.recyclerView.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        val big = main.findViewById<RecyclerView>(R.id.big_view)
        waitFor { big.childCount > 0 }
        assertEquals(5, (big.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun listWhoseViewIsMadeAgainStillOpensItems() {
        val main = start()
        val list = main.list()!!
        // Detaching and attaching again rebuilds the fragment's view while keeping the fragment
        // itself.
        main.supportFragmentManager.beginTransaction().detach(list).commitNow()
        main.supportFragmentManager.beginTransaction().attach(list).commitNow()
        waitFor { list.recyclerView.findViewHolderForAdapterPosition(0) != null }
        list.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A tap on the rebuilt view must still reach the activity and show the big view.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.big_view).visibility)
    }

    @Test
    fun serverDownGivesTheErrorText() {
        val main = start()
        configureServers("""[{"name":"down","lat":49.4,"lng":11.1,"ip":"127.0.0.2"}]""")
        val errors = ArrayList<String>()
        val grid = RecyclerView(main).apply { layoutManager = GridLayoutManager(main, 3) }
        // No load is started explicitly; the test expects the adapter to start loading on its own
        // and report the error.
        grid.adapter = MyCategoryItemRecyclerViewAdapter(ArrayList(),
            object : MyCategoryItemRecyclerViewAdapter.OnItemActionListener {
                override fun onItemClick(position: Int) {}
                override fun onErrorMessage(message: String) { errors += message }
                override fun onLoadingState(state: Int) {}
            }, main, "Nature", "keywords", main.screenType, Servers.buildServices(main), grid, emptyList())
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf(main.getString(R.string.error_server)), errors)
    }

    @Test
    fun myWallpapersAndCustomListOnlyTheJpegsOfTheirFolder() {
        val pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Only .jpg and .jpeg files in each folder should be listed; the png and gif must not be.
        for (name in listOf("walls4u/a.jpg", "walls4u/b.jpeg", "walls4u/c.png", "walls4uCustom/d.jpg", "walls4uCustom/e.gif"))
            File(pictures, name).apply { parentFile!!.mkdirs(); writeText("x") }
        val main = start()
        // Group 3 is My Wallpapers and group 4 is Custom; each item's url is a file path.
        assertEquals(setOf("a.jpg", "b.jpeg"), main.open("My Wallpapers", 3).items.map { File(it.url).name }.toSet())
        assertEquals(setOf("d.jpg"), main.open("Custom", 4).items.map { File(it.url).name }.toSet())
    }
}
