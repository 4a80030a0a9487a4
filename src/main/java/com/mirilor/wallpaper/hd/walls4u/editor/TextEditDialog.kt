/*
 * Shows a dialog for typing a text and picking its colour from six swatches. The dialog is built
 * and shown during construction. The listener is read only when Done is pressed, so setListener
 * can still be called after newInstance. The last tapped swatch, or the starting colour, goes out
 * with the text.
 */
package com.mirilor.wallpaper.hd.walls4u.editor

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.mirilor.walls4u.R

/**
 * Shows a dialog to type a text and pick its colour; Done hands both to the listener, unless the
 * text is blank.
 */
class TextEditDialog private constructor(activity: Activity, text: String, private var colorCode: Int) {
    interface Listener {
        fun onTextConfirmed(text: String, colorCode: Int)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Runs on construction, so newInstance shows the dialog at once.
     */
    init {
        val input = EditText(activity)
        input.setText(text)
        input.setHint(R.string.hint_text)
        input.setTextColor(colorCode)
        input.setBackgroundColor(Color.GRAY)
        val swatches = LinearLayout(activity)
        for (color in COLORS) {
            val swatch = View(activity)
            swatch.setBackgroundColor(color)
            swatch.setOnClickListener {
                // The chosen colour is kept in colorCode and also shown on the typed text.
                colorCode = color
                input.setTextColor(color)
            }
            // Zero width with weight 1 splits the row into six equal swatches, each 96 pixels
            // high.
            swatches.addView(swatch, LinearLayout.LayoutParams(0, 96, 1f))
        }
        val panel = LinearLayout(activity)
        panel.orientation = LinearLayout.VERTICAL
        panel.addView(input)
        panel.addView(swatches)
        AlertDialog.Builder(activity).setTitle(R.string.label_text).setView(panel)
            .setPositiveButton(R.string.done) { _, _ ->
                val typed = input.text.toString()
                // Blank input such as "  " is dropped without calling the listener; any other text
                // is passed on exactly as typed.
                if (typed.isNotBlank()) listener?.onTextConfirmed(typed, colorCode)
            }.show()
    }

    companion object {
        private val COLORS = intArrayOf(Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE)

        /**
         * With the defaults, the dialog starts empty with white text.
         */
        fun newInstance(activity: Activity, text: String = "", colorCode: Int = Color.WHITE) =
            TextEditDialog(activity, text, colorCode)
    }
}
