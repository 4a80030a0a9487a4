/*
 * Builds the brush settings dialog in code. Three sliders report size, opacity and colour to the
 * listener as they move. The listener must be set with setListener; until then, slider changes are
 * dropped.
 */
package com.mirilor.wallpaper.hd.walls4u.editor

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mirilor.walls4u.R

/**
 * The brush's settings: size, opacity and colour, the colour picked by rotating the hue.
 */
class BrushFragment : DialogFragment() {
    interface Listener {
        fun onOpacityChanged(opacity: Int)
        fun onBrushSizeChanged(brushSize: Int)
        /** Carries the brush colour for the hue the slider is turned to. */
        fun onColorChanged(colorCode: Int)
    }

    /**
     * Null until setListener is called; every slider callback checks it, so changes made before
     * that are lost.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val panel = LinearLayout(requireContext())
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(48, 24, 48, 0)
        // Each call appends a label and its SeekBar to the panel, so the sliders appear in the
        // order of the calls.
        fun slider(label: Int, max: Int, onChange: (Int) -> Unit) {
            panel.addView(TextView(context).apply { setText(label) })
            panel.addView(SeekBar(context).apply {
                this.max = max
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // Fires on every progress change, whether the user moved it or not, because
                    // fromUser is ignored.
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            })
        }
        // Size and opacity both range from 0 to 100.
        slider(R.string.label_size, 100) { listener?.onBrushSizeChanged(it) }
        slider(R.string.label_opacity, 100) { listener?.onOpacityChanged(it) }
        // Progress 0–360 is a hue at full saturation and full value: 0 gives red, 120 gives green,
        // 240 gives blue, and 360 is red again.
        slider(R.string.label_color, 360) { listener?.onColorChanged(Color.HSVToColor(floatArrayOf(it.toFloat(), 1f, 1f))) }
        // The Done button has no handler, so it only closes the dialog; every value has already
        // been sent while the slider moved.
        return AlertDialog.Builder(requireContext()).setTitle(R.string.label_brush).setView(panel)
            .setPositiveButton(R.string.done, null).create()
    }
}
