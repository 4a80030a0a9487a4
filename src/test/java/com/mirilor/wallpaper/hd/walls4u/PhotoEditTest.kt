/*
 * Drives the PhotoEdit activity under Robolectric through adding text with undo and redo, saving,
 * setting a server image as wallpaper, asking again for refused permissions, and the back button.
 * open waits until the image is in the editor. tool and click run the looper once after each click
 * through waitFor. save grants or withholds storage permissions before clicking save. dialog, tap
 * and text act on the latest dialog shown, so each must follow the step that shows it.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.WallpaperManager
import android.app.WallpaperManager.FLAG_LOCK
import android.app.WallpaperManager.FLAG_SYSTEM
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment.DIRECTORY_PICTURES
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.fragments.CategoryListFragment
import com.mirilor.wallpaper.hd.walls4u.imageEditor.tools.ToolType
import ja.burhanrashid52.photoeditor.PhotoEditorView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhotoEditTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the folder is looked up on every use. Saved images land here under the source
     * file's name, such as mine.jpg or w12_FHD.jpg.
     */
    private val custom get() = File(app.getExternalFilesDir(DIRECTORY_PICTURES), "walls4uCustom")
    private val wallpapers get() = shadowOf(WallpaperManager.getInstance(app))

    @Before
    fun startServer() = TestServer.ensureRunning()

    /**
     * categoryIsCustom is true only for a path starting with "/", so a local file counts as custom
     * and an http URL does not. setup() takes the activity to resumed, and waitFor then runs the
     * looper until the picture is in the editor view.
     */
    private fun open(url: String = localJpeg().path): PhotoEdit {
        val intent = Intent(app, PhotoEdit::class.java).putExtra("file_url", url).putExtra("categoryIsCustom", url.startsWith("/"))
        val edit = Robolectric.buildActivity(PhotoEdit::class.java, intent).setup().get()
        waitFor { edit.findViewById<PhotoEditorView>(R.id.photoEditorView).source.drawable != null }
        return edit
    }

    private fun localJpeg() = File(app.cacheDir, "mine.jpg").apply {
        outputStream().use { Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun PhotoEdit.tool(tool: ToolType) {
        // Assumes that adapter positions follow ToolType ordinals. The view holder must already be
        // laid out, or the !! throws.
        findViewById<RecyclerView>(R.id.rvConstraintTools).findViewHolderForAdapterPosition(tool.ordinal)!!.itemView.performClick()
        waitFor { true }
    }

    private fun PhotoEdit.click(id: Int) = findViewById<View>(id).performClick().also { waitFor { true } }

    private fun PhotoEdit.save(granted: Boolean = true) {
        if (granted) shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val before = dialog()
        click(R.id.imgSave)
        // Done when a dialog other than the one shown before appears, or, without permissions,
        // when the activity has asked for them instead.
        waitFor { if (granted) dialog() !== before else shadowOf(this).lastRequestedPermission != null }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun tap(id: Int) = dialog().findViewById<View>(id).performClick()
    private fun text(id: Int) = dialog().findViewById<TextView>(id).text.toString()

    @Test
    fun textSavedWithJustSaveShowsUnderCustom() {
        val edit = open()
        val photo = edit.findViewById<PhotoEditorView>(R.id.photoEditorView)
        val before = photo.childCount
        edit.tool(ToolType.TEXT)
        val textDialog = dialog() as AlertDialog
        textDialog.window!!.decorView.getFocusables(View.FOCUS_FORWARD).filterIsInstance<EditText>()[0].setText("Hello")
        textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // let runs after each click, so the list holds the counts after adding, after undo and
        // after redo. With before = 2 that is [3, 2, 3].
        val counts = listOf(photo.childCount, edit.click(R.id.imgUndo).let { photo.childCount }, edit.click(R.id.imgRedo).let { photo.childCount })
        assertEquals(listOf(1, 0, 1).map { it + before }, counts)

        edit.save()
        // stop_btn only saves: the file appears under custom while neither wallpaper is set.
        tap(R.id.stop_btn)
        assertTrue(File(custom, "mine.jpg").length() > 0)
        assertTrue(wallpapers.getBitmap(FLAG_SYSTEM) == null && wallpapers.getBitmap(FLAG_LOCK) == null)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.list() != null }
        // Group position 4 of the menu is expected to open the Custom category, which lists the
        // saved file by its path.
        main.findViewById<ExpandableListView>(R.id.menu).performItemClick(null, 4, 0)
        waitFor { main.list()?.arguments?.getString(CategoryListFragment.ARG_CATEGORY) == "Custom" && main.list()!!.view != null }
        assertEquals(listOf(File(custom, "mine.jpg").path), main.list()!!.items.map { it.url })
    }

    @Test
    fun homeSetsTheWallpaperOfAServerImage() {
        open("http://127.0.0.1/static/w12_FHD.jpg").save()
        // positiveBtn sets the home wallpaper only, and the downloaded image is also kept under
        // custom.
        tap(R.id.positiveBtn)
        assertTrue(wallpapers.getBitmap(FLAG_SYSTEM) != null && wallpapers.getBitmap(FLAG_LOCK) == null)
        assertTrue(File(custom, "w12_FHD.jpg").exists())
    }

    @Test
    fun refusedPermissionShowsPermissionDialogWhoseAllowAsksAgain() {
        val edit = open()
        edit.save(granted = false)
        val asked = shadowOf(edit).lastRequestedPermission
        // The result is delivered by hand: -1 is PackageManager.PERMISSION_DENIED for both
        // permissions, and the 0 below is PERMISSION_GRANTED.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        assertEquals(app.getString(R.string.permissions_title), text(R.id.title))
        tap(R.id.positiveBtn)
        val again = shadowOf(edit).lastRequestedPermission
        // The permission dialog's positive button makes a new request, with request code 1973.
        assertTrue(again !== asked && again.requestCode == 1973)
        edit.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(0, 0))
        assertEquals(app.getString(R.string.set_title), text(R.id.title))
        // Granting only brings up the set dialog. Nothing has been written yet, so the folder does
        // not exist.
        assertFalse(custom.exists())
    }

    @Test
    fun backClosesFilterPanelThenAsksBeforeDroppingEdits() {
        val edit = open()
        val filters = edit.findViewById<View>(R.id.rvFilterView)
        edit.tool(ToolType.FILTER)
        // A left edge of 0 means the panel has slid in. Back moves it out to the root view's
        // width.
        waitFor { filters.left == 0 }
        edit.onBackPressed()
        waitFor { filters.left == edit.findViewById<View>(R.id.rootView).width }
        // Adding the first emoji gives the next back press an edit to lose, so it asks before
        // leaving.
        edit.tool(ToolType.EMOJI)
        (dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        edit.onBackPressed()
        assertEquals(app.getString(R.string.edit_exit), text(R.id.message))
        tap(R.id.stop_btn)
        // stop_btn on the exit dialog keeps the editor open. The close icon asks again, and
        // negativeBtn finishes the activity.
        assertFalse(edit.isFinishing)
        edit.click(R.id.imgClose)
        tap(R.id.negativeBtn)
        assertTrue(edit.isFinishing)
    }
}
