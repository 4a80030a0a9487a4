/*
 * Runs QueryNewService's job against the local server and checks notification 1973 and the stored
 * last_id_from_db. Before each test the server is started and Servers is given the local list.
 * runJob then creates the service and calls onStartJob with no job parameters. Only when that
 * reports started does it wait until the job calls jobFinished. Each test writes its preferences
 * first, since the job reads them.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.app.NotificationManager
import android.content.Context
import androidx.preference.PreferenceManager
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.notifications.QueryNewService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The new-wallpaper notification, with the servers configured as MainActivity does, or by the job in a fresh process. */
@RunWith(RobolectricTestRunner::class)
class QueryNewServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun servers() {
        TestServer.ensureRunning()
        configureServers()
    }

    /**
     * false means no work was started, so nothing is awaited.
     */
    private fun runJob(): Boolean {
        val service = Robolectric.setupService(QueryNewService::class.java)
        val started = service.onStartJob(null)
        if (started) waitFor { shadowOf(service).isJobFinished }
        return started
    }

    @Test
    fun newerWallpapersAreNotifiedAndCountedInAFreshProcess() {
        // With the list from @Before emptied, the job has to find the servers by itself to reach
        // the server.
        Servers.sortedServers = ArrayList() // MainActivity never ran in this process
        prefs.edit().putInt("last_id_from_db", 75).commit()
        runJob()
        val notification = notifications.getNotification(1973)
        assertNotNull(notification)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The stored id moves from 75 to 80, the newest id the server gives.
        assertEquals(80, prefs.getInt("last_id_from_db", 0))
    }

    @Test
    fun nothingNewerNoNotification() {
        prefs.edit().putInt("last_id_from_db", 80).commit()
        runJob()
        assertNull(notifications.getNotification(1973))
        assertEquals(80, prefs.getInt("last_id_from_db", 0))
    }

    @Test
    fun switchedOffAsksNothing() {
        // With notif_allow off, the job reports not started and posts nothing, even though 70 is
        // below the newest id.
        prefs.edit().putBoolean("notif_allow", false).putInt("last_id_from_db", 70).commit()
        assertFalse(runJob())
        assertNull(notifications.getNotification(1973))
    }
}
