/*
 * Opens SettingsFragment in MainActivity's content area and checks its rows. The notification
 * switch writes notif_allow and its label, and the store and social rows start ACTION_VIEW
 * intents. checkActivities(true) makes starting an unresolved intent throw. So each test first
 * registers a viewer with handle() for the exact URL it expects, then reads the URL from the next
 * started intent.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var main: MainActivity
    private lateinit var settings: View

    @Before
    fun openSettings() {
        TestServer.ensureRunning()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // commitNow runs the transaction at once, so the fragment's view exists for requireView
        // below.
        main.supportFragmentManager.beginTransaction().replace(R.id.content, SettingsFragment.newInstance()).commitNow()
        settings = main.supportFragmentManager.findFragmentById(R.id.content)!!.requireView()
        shadowOf(main.application).checkActivities(true) // unresolvable intents throw, as on a device
    }

    private fun clickAndOpenedUrl(row: Int): String {
        settings.findViewById<View>(row).performClick()
        // Each call takes the next recorded intent, in order.
        return shadowOf(main).nextStartedActivity.data.toString()
    }

    private fun handle(url: String) = shadowOf(main.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } })

    @Test
    fun notificationSwitchWritesPreferenceAndLabel() {
        val switch = settings.findViewById<Switch>(R.id.notif_sw)
        // One click turns the switch off: the preference reads false, where true is the default
        // when unset.
        switch.performClick()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("notif_allow", true))
        assertEquals(main.getString(R.string.notifications_sw_off), settings.findViewById<TextView>(R.id.notif_tv).text)
    }

    @Test
    fun storeRowFallsBackToWebPage() {
        // Only the web URL resolves, so the row has to open that page.
        handle("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", clickAndOpenedUrl(R.id.store))
    }

    @Test
    fun socialRowOpensWebPageOrFacebookApp() {
        handle("https://www.facebook.com/ExampleDeveloper")
        assertEquals("https://www.facebook.com/ExampleDeveloper", clickAndOpenedUrl(R.id.social))

        shadowOf(main.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"
            @Suppress("DEPRECATION")
            versionCode = 3002850
        })
        handle("fb://facewebmodal/f?href=https://www.facebook.com/ExampleDeveloper")
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ExampleDeveloper", clickAndOpenedUrl(R.id.social))
    }
}
