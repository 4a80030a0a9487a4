/*
 * Hosts an image editor: the image named by the launching intent is loaded into a PhotoEditorView,
 * and a horizontal tool list drives brush, text, eraser, filter and emoji editing. Saving runs as
 * a chain. The editor exports a bitmap into currentBitmap, the storage permission is checked or
 * requested, and a dialog chosen by API level stores the wallpaper target in screens.
 * saveWallpaper then hands bitmap, file name and target to saveImage. The file name comes from
 * loadImage, so a save completes only after an image was named. Back first closes an open filter
 * panel, then offers save, discard or continue when the editor's cache is not empty.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.custom.ActionListener
import com.mirilor.wallpaper.hd.walls4u.custom.FancyDialogBuilder
import com.mirilor.wallpaper.hd.walls4u.custom.GlideApp
import com.mirilor.wallpaper.hd.walls4u.editor.BrushFragment
import com.mirilor.wallpaper.hd.walls4u.editor.EmojiFragment
import com.mirilor.wallpaper.hd.walls4u.editor.FilterPanel
import com.mirilor.wallpaper.hd.walls4u.editor.TextEditDialog
import com.mirilor.wallpaper.hd.walls4u.imageEditor.tools.ToolType
import com.mirilor.wallpaper.hd.walls4u.imageEditor.tools.ToolsAdapter
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import es.dmoral.toasty.Toasty
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.ViewType
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.OnSaveBitmap
import ja.burhanrashid52.photoeditor.PhotoEditor
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Acts as listener for the editor, the toolbar buttons, the brush and emoji sheets, the tool list
 * and the filter list, so every editing event returns to this activity.
 */
class PhotoEdit : AppCompatActivity(), OnPhotoEditorListener, View.OnClickListener, BrushFragment.Listener, EmojiFragment.Listener, ToolsAdapter.Listener, FilterPanel.Listener {

    private lateinit var mPhotoEditorView: PhotoEditorView
    private var toolsRecycler: RecyclerView? = null
    private var filterRecycler: RecyclerView? = null
    private var rootLayout: ConstraintLayout? = null
    private var currentToolLabel: TextView? = null
    /**
     * Built in onCreate over mPhotoEditorView; every tool, undo, redo and export goes through it.
     */
    private var photoEditor: PhotoEditor? = null
    /**
     * Export of the edited image, filled by saveEditedImage's callback and read by saveWallpaper
     * after the target has been chosen.
     */
    private var currentBitmap: Bitmap? = null

    private val toolsAdapter = ToolsAdapter(this)
    private val filterAdapter = FilterPanel.Adapter(this)
    /**
     * Created once in onCreate and shown again on each selection of their tool, so every selection
     * reuses the same instance and listener.
     */
    private var brushFragment: BrushFragment? = null
    private var emojiFragment: EmojiFragment? = null

    /**
     * Reused by toggleFilterPanel, which clones the live layout into it before each change.
     */
    private val constraintSet = ConstraintSet()
    /**
     * True while the filter list is slid in; onBackPressed checks it before anything else.
     */
    private var filterPanelOpen = false
    /**
     * Last path segment of the loaded image, set by loadImage and used as the saved file's name;
     * stays null when no file_url extra arrives.
     */
    private var fileName: String? = null
    /**
     * Wallpaper target chosen in the dialogs: null for save only, otherwise a one-element array
     * holding a WallpaperManager flag.
     */
    private var screens: IntArray? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_edit_image)
        // Views must be bound before the recyclers and the PhotoEditor builder below use them.
        bindViews()
        Typeface.createFromAsset(assets, "beyond_wonderland.ttf")


        brushFragment = BrushFragment()
        emojiFragment = EmojiFragment()
        // Listeners are attached before either sheet can be shown, so selections always reach this
        // activity.
        emojiFragment!!.setListener(this)

        brushFragment!!.setListener(this)

        toolsRecycler?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        toolsRecycler?.adapter = toolsAdapter
        filterRecycler?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        filterRecycler?.adapter = filterAdapter

        // Pinch-scalable text lets added text be resized with two fingers.
        val builder = PhotoEditor.Builder(this, mPhotoEditorView)
        builder.setPinchTextScalable(true)
        photoEditor = builder.build()
        photoEditor?.setOnPhotoEditorListener(this)
        // Custom and favourite items carry a local file path in file_url, all others a web URL;
        // loadImage picks the loader from the two flags.
        val fileUrl = intent.getStringExtra("file_url")

        val isCustom = intent.getBooleanExtra("categoryIsCustom", false)
        val isFav = intent.getBooleanExtra("categoryIsFav", false)


        // Without a file_url nothing is loaded and fileName stays null, so a later save ends in
        // the failure toast of saveWallpaper.
        fileUrl?.let {
            loadImage(isCustom,isFav,  it)
        }
    }


    private fun saveImage(
        finalBitmap: Bitmap,
        filename: String,
        isWallpaper: Boolean, screens: IntArray?
    ) {
        // Pictures/walls4uCustom (from Android Q the app's own Pictures folder, where the Custom list
        // reads) is created on demand, and every save lands there under the loaded image's file
        // name. A second save of the same image overwrites the first.
        val myDir = File((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getExternalFilesDir(Environment.DIRECTORY_PICTURES) else Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)).toString() + "/walls4uCustom")
        val file = File(myDir, filename)
        if (!myDir.exists()) {
            myDir.mkdirs()
        }

        if (isWallpaper) {
            // screens[0] is the WallpaperManager target: FLAG_SYSTEM for the home screen, FLAG_LOCK
            // for the lock screen. Before Android N there is no target, so the bitmap
            // goes to the default wallpaper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && screens != null) {
                // The crop hint covers the whole bitmap, and the true flag allows the wallpaper to
                // be backed up.
                WallpaperManager.getInstance(this).setBitmap(
                    finalBitmap,
                    Rect(0, 0, finalBitmap.width, finalBitmap.height),
                    true,
                    screens[0]
                )
            } else
                WallpaperManager.getInstance(this).setBitmap(finalBitmap)
        }


        // Written at JPEG quality 100. use closes the stream even if compress throws, and the
        // exception then reaches the catch in saveWallpaper; by that point the wallpaper has
        // already been set.
        FileOutputStream(file).use { out ->
            finalBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                out
            )
            out.flush()
        }
        // The media scan broadcast makes the new file visible to gallery apps.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(file)
        sendBroadcast(intent)

        if (isWallpaper) {
            // A screens array starting with FLAG_SYSTEM shows the home-screen message. Any other value shows
            // the lock message.
            val toast =
                Toasty.success(this, if (screens != null && screens[0] == WallpaperManager.FLAG_SYSTEM) getString(R.string.set_ok) else getString(R.string.set_ok_lock), Toast.LENGTH_LONG, true)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            val toast =
                Toasty.success(this, getString(R.string._downloaded), Toast.LENGTH_LONG, true)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }

        // The editor closes itself 2000 ms after a save; the toast stays on screen.
        Handler().postDelayed({ if (!isFinishing || !isDestroyed) finish() }, 2000)
    }

    private fun bindViews() {
        // Undo, redo, save and close share onClick, which dispatches by view id.
        val imgUndo: ImageView = findViewById(R.id.imgUndo)
        val imgRedo: ImageView = findViewById(R.id.imgRedo)
        val imgSave: ImageView = findViewById(R.id.imgSave)
        val imgClose: ImageView = findViewById(R.id.imgClose)
        mPhotoEditorView = findViewById(R.id.photoEditorView)
        currentToolLabel = findViewById(R.id.txtCurrentTool)
        toolsRecycler = findViewById(R.id.rvConstraintTools)
        filterRecycler = findViewById(R.id.rvFilterView)
        rootLayout = findViewById(R.id.rootView)
        imgUndo.setOnClickListener(this)
        imgRedo.setOnClickListener(this)
        imgSave.setOnClickListener(this)
        imgClose.setOnClickListener(this)
    }

    /**
     * Called by the PhotoEditor when existing text is tapped. The dialog opens with that text and
     * colour, and a confirmed edit rewrites the same rootView instead of adding a new view.
     */
    override fun onEditTextChangeListener(rootView: View, text: String, colorCode: Int) {
        TextEditDialog.newInstance(this, text, colorCode).setListener(object : TextEditDialog.Listener {
            override fun onTextConfirmed(text: String, colorCode: Int) {
                photoEditor?.editText(rootView, text, colorCode)
                currentToolLabel?.setText(R.string.label_text)
            }
        })
    }

    /**
     * The remaining editor callbacks are required by the interface and ignored.
     */
    override fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int) {}

    override fun onTouchSourceImage(event: MotionEvent) {}

    override fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int) {}

    override fun onStartViewChangeListener(viewType: ViewType) {}

    override fun onStopViewChangeListener(viewType: ViewType) {}


    override fun onToolSelected(toolType: ToolType) {

        when (toolType) {
            // Drawing mode is switched on before the sheet opens, so strokes use whatever the
            // sheet later reports through onOpacityChanged, onBrushSizeChanged and onColorChanged.
            ToolType.BRUSH -> {
                photoEditor?.setBrushDrawingMode(true)
                currentToolLabel?.setText(R.string.label_brush)
                brushFragment?.show(supportFragmentManager, brushFragment?.tag)
            }
            ToolType.TEXT -> {
                // Unlike onEditTextChangeListener, this dialog starts empty, and a confirmed text
                // is added as a new view.
                TextEditDialog.newInstance(this).setListener(object : TextEditDialog.Listener {
                    override fun onTextConfirmed(text: String, colorCode: Int) {
                        photoEditor?.addText(text, colorCode)
                        currentToolLabel?.setText(R.string.label_text)
                    }
                })
            }
            ToolType.ERASER -> {
                photoEditor?.brushEraser()
                // The label changes immediately, since no sheet or dialog follows.
                currentToolLabel?.setText(R.string.label_eraser)
            }
            ToolType.FILTER -> {
                currentToolLabel?.setText(R.string.label_filter)
                // The label is reset to the app name when back closes the panel.
                toggleFilterPanel(true)
            }
            ToolType.EMOJI -> {
                // The emoji label is set only once an emoji is picked, in onEmojiSelected.
                emojiFragment?.show(supportFragmentManager, emojiFragment?.tag)

            }
        }
    }


    override fun onOpacityChanged(opacity: Int) {
        // Opacity, size and colour changes all set the brush label.
        photoEditor?.setOpacity(opacity)
        currentToolLabel?.setText(R.string.label_brush)
    }

    override fun onBrushSizeChanged(brushSize: Int) {
        // The sheet reports whole numbers; the editor takes a float size.
        photoEditor?.brushSize = brushSize.toFloat()
        currentToolLabel?.setText(R.string.label_brush)
    }

    override fun onEmojiSelected(emoji: String) {
        photoEditor?.addEmoji(emoji)
        currentToolLabel?.setText(R.string.label_emoji)
    }

    override fun onColorChanged(colorCode: Int) {
        photoEditor?.brushColor = colorCode
        currentToolLabel?.setText(R.string.label_brush)
    }

    override fun onFilterSelected(photoFilter: PhotoFilter) {
        // Filters apply as soon as they are tapped in the list, without a label change.
        photoEditor?.setFilterEffect(photoFilter)
    }

    override fun onBackPressed() {
        // An open filter panel consumes the back press: it slides out and the label returns to the
        // app name.
        if (filterPanelOpen) {
            toggleFilterPanel(false)
            currentToolLabel?.setText(R.string.app_name)
            return
        }

        // Otherwise the result of isCacheEmpty decides between the exit dialog and leaving directly.
        if (!photoEditor!!.isCacheEmpty) {
            showExitDialog()
        } else {
            super.onBackPressed()
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgUndo -> photoEditor?.undo()
            R.id.imgRedo -> photoEditor?.redo()
            R.id.imgSave -> saveEditedImage()
            // Close goes through onBackPressed, so it follows the same panel and exit-dialog rules
            // as the back key.
            R.id.imgClose -> onBackPressed()
        }
    }

    private fun applyWallpaper() {

        // Android N and later offer home, lock or save only; older versions offer home or save
        // only, matching what saveImage can apply there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Cleared so that a dialog dismissed without a choice leaves no target from an earlier
            // save.
            screens = null
            showSetWallpaperLockDialog()
        } else {
            showSetWallpaperDialog()
        }
    }

    // Slides the filter list in across the parent, or back out past its end edge.
    private fun toggleFilterPanel(open: Boolean) {
        filterPanelOpen = open
        // Cloning copies the current constraints, so only the filter list's horizontal anchors
        // change below.
        constraintSet.clone(rootLayout)
        if (open) {
            // Open: the list spans from the parent's start to its end.
            constraintSet.clear(filterRecycler!!.id, ConstraintSet.START)
            constraintSet.connect(filterRecycler!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(filterRecycler!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        } else {
            // Closed: the list's start is pinned to the parent's end and its own end cleared,
            // placing it just past that edge.
            constraintSet.connect(filterRecycler!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.clear(filterRecycler!!.id, ConstraintSet.END)
        }
        // ChangeBounds animates the move over 350 ms; the interpolator pulls back briefly and
        // overshoots before settling.
        val transition: androidx.transition.Transition = ChangeBounds()
        transition.setDuration(350)
        transition.setInterpolator(AnticipateOvershootInterpolator(1.0f))
        // beginDelayedTransition must run before applyTo so the constraint change is animated
        // instead of jumping.
        TransitionManager.beginDelayedTransition(rootLayout!!, transition)
        constraintSet.applyTo(rootLayout)
    }

    private fun showExitDialog() {
        // Save runs the full export and target flow, discard finishes without saving, and continue
        // only closes the dialog.
        val builder = FancyDialogBuilder(this)
        builder.setMessage(getString(R.string.edit_exit))
        builder.setPositiveText(getString(R.string.save))
        builder.setNegativeText(getString(R.string.discard))
        builder.setStopText(getString(R.string.continue_edit))
        builder.setDismissOnClick(true)
        builder.setCancelable(true)
        builder.setPositiveListener(object : ActionListener {
            override fun onAction() {
                saveEditedImage()
            }
        })
        builder.setNegativeListener(object : ActionListener {
            override fun onAction() {
                finish()
            }
        })
        builder.setStopListener(object : ActionListener {
            override fun onAction() {

            }
        })
        builder.show()
    }

    private fun loadImage(isCustom: Boolean, isFav: Boolean, fileUrl: String) {
        Log.e("item to edit", "isCustom: $isCustom url: $fileUrl")
        if (isCustom || isFav) {
            // Example: a file_url of /dir/sub/a.jpg gives fileName a.jpg.
            val file = File(fileUrl)
            val parts = fileUrl.split("/")
            fileName = if (parts.isNotEmpty()) parts[parts.size - 1] else fileUrl

            GlideApp.with(this)
                .asBitmap().load(file)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // A failed load puts Glide's error drawable in place of the source image.
                        mPhotoEditorView.source.setImageDrawable(errorDrawable)
                        super.onLoadFailed(errorDrawable)
                    }

                    override fun onResourceReady(resource: Bitmap, animation: Transition<in Bitmap>?) {

                        // The loaded bitmap becomes the editor's source image, and edits are drawn
                        // over it.
                        mPhotoEditorView.source.setImageBitmap(resource)
                        Log.e("loaded", "bitmap")
                    }
                })
        } else {
            val url = URL(fileUrl)

            // URL.file holds the path plus any query, so an address whose path and query are
            // /img/p.jpg?w=1 yields fileName p.jpg?w=1.
            val parts = url.file.split("/")
            fileName = if (parts.isNotEmpty()) parts[parts.size - 1] else url.file
            GlideApp.with(this)
                .asBitmap()
                .load(url)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        mPhotoEditorView.source.setImageDrawable(errorDrawable)
                        super.onLoadFailed(errorDrawable)
                    }

                    override fun onResourceReady(resource: Bitmap, animation: Transition<in Bitmap>?) {

                        mPhotoEditorView.source.setImageBitmap(resource)
                        Log.e("loaded", "bitmap")
                    }
                })
        }
    }

    private fun requestStoragePermission() {
        try {

            // With write permission already granted, the target dialog opens at once. Otherwise
            // the system request starts, and onRequestPermissionsResult continues the flow under
            // the same code 1973.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1973
                )
            } else {
                applyWallpaper()
            }
        } catch (ex: Exception) {
            // Exceptions are only printed, and the flow stops without a dialog.
            ex.printStackTrace()
        }
    }

    /**
     * The dialogs write the chosen target here and read it back with getScreens when calling
     * saveWallpaper.
     */
    fun setScreens(screens: IntArray?) {
        this.screens = screens
    }

    fun getScreens(): IntArray? {
        return screens
    }

    private fun saveEditedImage() {
        // A successful export stores the bitmap and then starts the permission check and
        // target-choice flow.
        photoEditor?.saveAsBitmap(object : OnSaveBitmap {
            override fun onBitmapReady(bitmap: Bitmap) {
                // The bitmap must be stored before the permission step, since saveWallpaper reads
                // it only after the dialog choice.
                setCurrentBitmap(bitmap)
                requestStoragePermission()
            }
        })
    }

    /**
     * Holds the export until the save target is chosen; every save replaces it.
     */
    fun setCurrentBitmap(bitmap: Bitmap?) {
        currentBitmap = bitmap
    }

    fun saveWallpaper(isWallpaper: Boolean, screens: IntArray?) {
        this.screens = screens
        try {
            // Rechecks the permission at save time. A missing grant restarts the request, and
            // after onRequestPermissionsResult the target has to be chosen again.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1973
                )
            } else {
                println("will save: $fileName")
                // currentBitmap and fileName are forced non-null; if either is missing, the
                // exception is caught below.
                saveImage(
                    currentBitmap!!,
                    fileName!!,
                    isWallpaper, screens
                )
            }
        } catch (ex: Exception) {
            // Any failure clears the stored target and reports save_failed, and the editor stays
            // open.
            this.screens = null
            ex.printStackTrace()
            Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Used before Android N: home sets the default wallpaper and saves the file, and just save
     * only writes the file.
     */
    private fun showSetWallpaperDialog() {
        val builder = FancyDialogBuilder(this)
        builder.setTitle(getString(R.string.set_title))
        builder.setNegativeText(getString(R.string.just_save))
        builder.setPositiveText(getString(R.string.btn_home))
        builder.setCancelable(true)
        builder.setPositiveListener(object : ActionListener {
            override fun onAction() {
                // Pre-N home choice stores FLAG_SYSTEM so the success toast uses the home-screen message.
                setScreens(intArrayOf(WallpaperManager.FLAG_SYSTEM))
                saveWallpaper(true, getScreens())
            }
        })
        builder.setNegativeListener(object : ActionListener {
            override fun onAction() {
                // Save only: with no target, saveImage skips WallpaperManager.
                setScreens(null)
                saveWallpaper(false, null)
            }
        })
        builder.show()
    }


    /**
     * Home and lock each store one flag and save as wallpaper; the stop button saves the file
     * only.
     */
    private fun showSetWallpaperLockDialog() {
        val builder = FancyDialogBuilder(this)
        builder.setTitle(getString(R.string.set_title))
        builder.setNegativeText(getString(R.string.btn_lock))
        builder.setPositiveText(getString(R.string.btn_home))
        builder.setStopText(getString(R.string.just_save))
        builder.setDismissOnClick(true)
        builder.setCancelable(true)
        builder.setPositiveListener(object : ActionListener {
            override fun onAction() {
                setScreens(intArrayOf(WallpaperManager.FLAG_SYSTEM))
                saveWallpaper(true, getScreens())
            }
        })
        builder.setNegativeListener(object : ActionListener {
            override fun onAction() {
                // FLAG_LOCK selects the lock screen.
                setScreens(intArrayOf(WallpaperManager.FLAG_LOCK))
                saveWallpaper(true, getScreens())
            }
        })
        builder.setStopListener(object : ActionListener {
            override fun onAction() {
                setScreens(null)
                saveWallpaper(false, null)
            }
        })
        builder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1973) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE as ordered in the
            // request array. On a grant, the target dialog opens for the bitmap exported earlier.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyWallpaper()
            } else {
                showPermissionDialog()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showPermissionDialog() {
        // Allow asks the system again through requestStoragePermission. Don't allow closes the
        // dialog and leaves currentBitmap exported but unsaved.
        val builder = FancyDialogBuilder(this)
        builder.setTitle(getString(R.string.permissions_title))
        builder.setMessage(getString(R.string.permissions_desc))
        builder.setNegativeText(getString(R.string.btn_dont_allow))
        builder.setPositiveText(getString(R.string.btn_allow))
        builder.setCancelable(true)
        builder.setPositiveListener(object : ActionListener {
            override fun onAction() {
                requestStoragePermission()
            }
        })
        builder.setNegativeListener(object : ActionListener {
            override fun onAction() {
            }
        })
        builder.show()
    }

}
