/*
 * Starts the Splash activity with different saved preferences and checks the age dialog, the ad
 * configuration Splash sets, and its hand-off to MainActivity. startSplash sets
 * AppConfig.bannerAdId to "unset" first, so a test can tell whether Splash assigned a banner id.
 * mainStartedBy checks that the next started intent targets MainActivity without a Splash extra.
 * assertAdSetup compares rating, both tags and the banner id in one list, so a failure shows all
 * four.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Button
import android.widget.Spinner
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.custom.FancyDialogBuilder
import com.mirilor.wallpaper.hd.walls4u.data.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun startSplash(): Activity {
        AppConfig.bannerAdId = "unset"
        return Robolectric.buildActivity(Splash::class.java).setup().get()
    }

    private fun mainStartedBy(splash: Activity) = shadowOf(splash).nextStartedActivity.also {
        assertEquals(MainActivity::class.java.name, it.component!!.className)
        assertFalse(it.hasExtra("Splash"))
    }

    /** The ad request configuration and banner id that Splash set for the user's age. */
    private fun assertAdSetup(rating: String, childDirected: Int, underAge: Int, bannerId: String) {
        val config = MobileAds.getRequestConfiguration()
        assertEquals(listOf(rating, childDirected, underAge, bannerId), listOf(config.maxAdContentRating,
            config.tagForChildDirectedTreatment, config.tagForUnderAgeOfConsent, AppConfig.bannerAdId))
    }

    @Test
    fun firstStartAsksAgeThenOpensMain() {
        val splash = startSplash()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // OK with the prompt still selected keeps the dialog open and saves nothing
        dialog.findViewById<Button>(R.id.positiveBtn).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(0, prefs.getInt("userAge", 0))

        // Position 3 is the adult entry: it saves 18 and leads to rating MA, both tags 0 and the
        // banner id ending in 2.
        dialog.findViewById<Spinner>(R.id.age_sp).setSelection(3)
        // Runs the looper once so Splash receives the selection before OK is clicked.
        waitFor { true }
        dialog.findViewById<Button>(R.id.positiveBtn).performClick()
        waitFor { splash.isFinishing }
        mainStartedBy(splash)
        assertFalse(dialog.isShowing)
        assertEquals(18, prefs.getInt("userAge", 0))
        assertAdSetup("MA", 0, 0, "ca-app-pub-0000000000000000/0000000002")
    }

    @Test
    fun savedAgeGoesStraightToConsentAndChildSafeAds() {
        // A saved age of 10 skips the dialog and gives rating PG, both tags 1 and the banner id
        // ending in 1.
        prefs.edit().putInt("userAge", 10).commit()
        val splash = startSplash()
        waitFor { splash.isFinishing }
        assertNull(ShadowDialog.getLatestDialog())
        mainStartedBy(splash)
        assertAdSetup("PG", 1, 1, "ca-app-pub-0000000000000000/0000000001")
    }

    @Test
    fun leavingWhileTheAdLoadsOpensNothingLater() {
        prefs.edit().putInt("userAge", 10).commit()
        val controller = Robolectric.buildActivity(Splash::class.java).setup()
        val splash = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        // The loop stops at the first task that puts a new object in timer.
        val waiting = splash.timer
        while (splash.timer === waiting) looper.runOneTask() // until the load and its 8 s timeout start
        // The activity is torn down before the timeout, and then 10 s of looper time pass it. No
        // activity may be started afterwards.
        controller.pause().stop().destroy()
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun dialogWithItsOwnViewShowsAgain() {
        val splash = startSplash()
        val view = TextView(splash)
        // The same view must be the container's first child again after a second show().
        val builder = FancyDialogBuilder(splash).setCustomView(view)
        builder.show().dismiss()
        val again = builder.show()
        assertTrue(again.findViewById<ViewGroup>(R.id.container).getChildAt(0) === view)
    }

    @Test
    fun unlockedAdsOpenMainWithoutAdSetup() {
        // With ads_unlocked set, Main opens and bannerAdId stays "unset", which shows the ad setup
        // was skipped.
        prefs.edit().putInt("userAge", 14).putBoolean("ads_unlocked", true).commit()
        val splash = startSplash()
        waitFor { splash.isFinishing }
        mainStartedBy(splash)
        assertEquals("unset", AppConfig.bannerAdId)
    }
}
