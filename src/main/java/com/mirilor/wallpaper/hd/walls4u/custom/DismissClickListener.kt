/*
 * Click listener that closes the given dialog; which view was clicked is ignored.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

import android.app.Dialog
import android.view.View

class DismissClickListener(private val dialog: Dialog) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
