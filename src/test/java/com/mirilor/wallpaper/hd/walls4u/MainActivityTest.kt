/*
 * Robolectric tests of MainActivity against the local test server. Each test waits until a list is
 * shown before acting. They check the start list, opening a category and a settings screen through
 * the menu, analytics logging, the splash ad time and the scheduled job.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.app.job.JobScheduler
import android.content.Intent
import android.widget.ExpandableListView
import androidx.preference.PreferenceManager
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.data.AppConfig
import com.mirilor.wallpaper.hd.walls4u.fragments.SettingsFragment
import com.mirilor.wallpaper.hd.walls4u.notifications.QueryNewService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun startServer() = TestServer.ensureRunning()

    private fun startMain(intent: Intent? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { main.listShown() }
        return main
    }

    private fun MainActivity.openMenu(): ExpandableListView {
        // A home item toggles the menu, so calling this once makes it visible.
        onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        return findViewById(R.id.menu)
    }

    @Test
    fun opensNewWallpapersFromServer() {
        val main = startMain()
        val items = main.list()!!.items
        assertEquals("New Wallpapers", main.title)
        assertEquals(27, items.size)
        assertEquals((80 downTo 54).toList(), items.map { it.id })
    }

    @Test
    fun menuOpensCategoryAndLogsIt() {
        val main = startMain()
        val menu = main.openMenu()
        // Flat position 0 is the Categories group; clicking it expands that group.
        menu.performItemClick(null, 0, 0) // "Categories" expands
        waitFor { menu.isGroupExpanded(0) }
        // Once group 0 is expanded, category i sits at flat position 1 + i.
        menu.performItemClick(null, 1 + AppConfig.categories.indexOf("Space"), 0)
        waitFor { main.list()?.arguments?.getString("category") == "Space" && main.listShown() }
        val items = main.list()!!.items
        // The test server holds 20 Space items, and every one must carry Space among its keywords.
        assertEquals(20, items.size)
        assertTrue(items.all { "Space" in it.keywords.split(",") })
        // The category view is logged under the tag "addEventList" with the category name as the
        // message.
        assertTrue(ShadowLog.getLogsForTag("addEventList").any { it.msg == "Space" })
    }

    @Test
    fun menuOpensSettings() {
        val main = startMain()
        val menu = main.openMenu()
        // Group 5 is Settings, which has no children.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5)), 0)
        waitFor { main.supportFragmentManager.findFragmentById(R.id.content) is SettingsFragment }
    }

    @Test
    fun startFromSplashSavesAdTimeAndSchedulesNewWallpaperJob() {
        val main = startMain(Intent().putExtra("Splash", true))
        // A splash start must store a positive last_ad time even though no interstitial is loaded.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getLong("last_ad", 0) > 0)
        // single() also checks that exactly one job is pending.
        val job = main.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(QueryNewService::class.java.name, job.service.className)
    }
}
