/*
 * Shows the emoji from R.array.emojis as a list dialog. The one tapped is passed to the listener,
 * if a listener has been set.
 */
package com.mirilor.wallpaper.hd.walls4u.editor

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mirilor.walls4u.R

/**
 * Lists the emoji; the chosen one goes to the listener.
 */
class EmojiFragment : DialogFragment() {
    interface Listener {
        fun onEmojiSelected(emoji: String)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val emojis = resources.getStringArray(R.array.emojis)
        // The tapped index `which` is read from the same array the list was built from, so the
        // index always matches the emoji shown.
        return AlertDialog.Builder(requireContext()).setTitle(R.string.label_emoji)
            .setItems(emojis) { _, which -> listener?.onEmojiSelected(emojis[which]) }.create()
    }
}
