package com.mirilor.wallpaper.hd.walls4u

import android.widget.Button
import android.widget.Spinner
import androidx.preference.PreferenceManager
import com.mirilor.walls4u.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun firstStartAsksAgeThenOpensMain() {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Spinner>(R.id.age_sp).setSelection(3)
        waitFor { true }
        dialog.findViewById<Button>(R.id.positiveBtn).performClick()
        waitFor { shadowOf(splash).nextStartedActivity != null }
        assertEquals(18, PreferenceManager.getDefaultSharedPreferences(splash).getInt("userAge", 0))
    }
}
