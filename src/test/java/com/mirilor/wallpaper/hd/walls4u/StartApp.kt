/*
 * Launches the app as a user would and prints what happens. It finds the package's single launcher
 * activity and answers the age dialog from the age system property. It then starts MainActivity
 * with the intent Splash started and waits for the list's items and the previews. Finally it
 * prints the first items and draws the window to target/screen.png. NATIVE graphics mode makes
 * that drawing produce real pixels.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.Spinner
import com.mirilor.walls4u.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host, Robolectric, as a user does: `mvn -B test -Dtest=StartApp -Dage=18`.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        TestServer.ensureRunning()
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one launcher activity resolves.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        println("launching $launcher")
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, launch).setup().get()

        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val ok = dialog.findViewById<Button>(R.id.positiveBtn)
        ok.performClick()
        // The dialog's state is printed, not asserted.
        println("OK without an age: the age dialog is ${if (dialog.isShowing) "still open" else "closed"}")
        val age = System.getProperty("age", "18").toInt()
        // -Dage=15 gives position 2, and the default 18 gives position 3.
        val choice = if (age < 13) 1 else if (age < 18) 2 else 3 // the entries of R.array.ages
        dialog.findViewById<Spinner>(R.id.age_sp).setSelection(choice)
        waitFor { true }
        println("age $age: chose \"${app.resources.getStringArray(R.array.ages)[choice]}\" and OK")
        ok.performClick()

        waitFor { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        // The intent Splash started is reused, so MainActivity gets the same extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Allows up to 30 s, since the first page comes from the server.
        waitFor(30_000) { main.list()?.items?.isNotEmpty() == true }
        val imagesLoaded = System.currentTimeMillis() + 3000 // previews come from the server
        // Three seconds of wall time pass while waitFor keeps running the looper.
        waitFor { System.currentTimeMillis() > imagesLoaded }
        val list = main.list()!!
        println("screen: ${main.javaClass.simpleName}, list \"${main.title}\", ${list.items.size} items")
        list.items.take(5).forEach { println("  #${it.id} ${it.nameFHD} by ${it.author} (${it.keywords})") }

        val decor = main.window.decorView
        // The window must have been laid out, since createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen drawn to ${png.absolutePath}")
    }
}
