// Stand-in for the Toasty library (not the real one): a success toast is a plain Toast with the
// message and duration; no icon is drawn.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    @JvmStatic
    fun success(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
