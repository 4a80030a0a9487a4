/*
 * Collects dialog settings through chained setters. On show(), it builds a new Dialog from the
 * fancy_simple layout, fills in the title, message, optional custom view and up to three buttons,
 * then displays and returns it. A title or message that is unset is collapsed to zero height
 * rather than hidden. Each button's visibility and click behaviour depend on its text and
 * listener: the positive button falls back to a background drawable or becomes invisible, and the
 * stop button is removed unless it has a listener. The negative button is made visible whenever it
 * has a listener. Most settings are read once in show(); dismissOnClick is read at click time
 * instead.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mirilor.walls4u.R

class FancyDialogBuilder(private val activity: Activity) {
    /**
     * Passed to Dialog.setCancelable; it defaults to false, so the back key and outside taps do
     * not close the dialog.
     */
    private var cancelable = false
    private var title: String? = null
    private var message: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var stopText: String? = null

    private var positiveColor: String? = null
        private set
    private var negativeColor: String? = null
        private set

    private var negativeListener: ActionListener? = null
    private var positiveListener: ActionListener? = null
    private var stopListener: ActionListener? = null

    /**
     * Zero means no resource; show() checks for 0 before using either resource id.
     */
    private var iconRes = 0
    private var customView: View? = null
    private var positiveBgRes = 0    //the drawable resource id

    /**
     * Read by the stop and positive click handlers when they are clicked, so changing it after
     * show() also affects a dialog that is already open.
     */
    private var dismissOnClick = true

    fun setNegativeListener(nListener: ActionListener): FancyDialogBuilder {
        this.negativeListener = nListener
        return this
    }

    fun setPositiveListener(pListener: ActionListener): FancyDialogBuilder {
        this.positiveListener = pListener
        return this
    }

    fun setStopListener(sListener: ActionListener): FancyDialogBuilder {
        this.stopListener = sListener
        return this
    }

    fun show(): Dialog {
        // A new Dialog for each call, so one builder can show several dialogs with the same
        // settings.
        val toDismiss = Dialog(activity)
        toDismiss.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Clears the default window background so only what the layout draws is visible.
        toDismiss.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        toDismiss.setCancelable(cancelable)
        toDismiss.setContentView(R.layout.fancy_simple)

        val titleView = toDismiss.findViewById<TextView>(R.id.title)
        val messageView = toDismiss.findViewById<TextView>(R.id.message)
        val negativeBtn = toDismiss.findViewById<Button>(R.id.negativeBtn)
        val positiveBtn = toDismiss.findViewById<Button>(R.id.positiveBtn)
        val stopButton = toDismiss.findViewById<Button>(R.id.stop_btn)

        val iconImageView = toDismiss.findViewById<ImageView>(R.id.normalImageView)

        if (iconRes != 0) iconImageView.setImageResource(iconRes)
        if (title != null) {
            titleView.text = title
        } else {
            // MATCH_PARENT by 0 params give the view no height while it stays VISIBLE; they also
            // replace any margins set in the layout.
            val p = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0
            )
            p.bottomMargin = 0
            titleView.layoutParams = p
        }

        if (message != null) {
            messageView.text = message
        } else {
            val p = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0
            )
            p.bottomMargin = 0
            messageView.layoutParams = p
        }

        if (customView != null) {
            // Clears the container first, so the custom view replaces whatever the layout put
            // there.
            toDismiss.findViewById<ViewGroup>(R.id.container).removeAllViews()
            // A second show() takes the view from the previous dialog's container
            (customView!!.parent as? ViewGroup)?.removeView(customView)
            toDismiss.findViewById<ViewGroup>(R.id.container).addView(customView)
        }


        if (positiveText != null) {
            positiveBtn.text = positiveText
            // Needs the button background from the layout to be a GradientDrawable and the color
            // to be a string Color.parseColor accepts, such as "#RRGGBB".
            if (positiveColor != null) {
                (positiveBtn.background as GradientDrawable).setColor(Color.parseColor(positiveColor))
            }
        } else if (positiveBgRes != 0) {
            // The text is cleared so that only the drawable shows on the button.
            positiveBtn.text = ""
            positiveBtn.setBackground(activity.getDrawable(positiveBgRes))
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            positiveBtn.visibility = View.INVISIBLE
        }

        if (negativeText != null) {
            negativeBtn.text = negativeText
            if (negativeColor != null) {
                (negativeBtn.background as GradientDrawable).setColor(Color.parseColor(negativeColor))
            }
        } else {
            negativeBtn.visibility = View.INVISIBLE
        }
        // The stop and positive buttons honour dismissOnClick. The negative button always
        // dismisses after its listener runs.
        if (stopListener != null) {
            stopButton.setOnClickListener(View.OnClickListener {
                stopListener!!.onAction()
                if (isDismissOnClick()) toDismiss.dismiss()
            })
        } else {
            // GONE takes the stop button out of the layout entirely, unlike the invisible positive
            // and negative buttons.
            stopButton.visibility = View.GONE
        }
        // The text is set even when the button is GONE; it is seen only if a stop listener exists.
        if (stopText != null) {
            stopButton.text = stopText
        }

        if (positiveListener != null) {
            positiveBtn.setOnClickListener(View.OnClickListener {
                positiveListener!!.onAction()
                if (isDismissOnClick()) toDismiss.dismiss()
            })
        } else {
            // With no listener, the positive button still closes the dialog, whatever
            // dismissOnClick says.
            positiveBtn.setOnClickListener(DismissClickListener(toDismiss))
        }


        // A negative button that has text but no listener is shown with no click handler, so
        // tapping it does nothing.
        if (negativeListener != null) {
            // This overrides the INVISIBLE set above, so a listener alone shows the button with
            // whatever text the layout gives it.
            negativeBtn.visibility = View.VISIBLE
            negativeBtn.setOnClickListener(View.OnClickListener {
                negativeListener!!.onAction()
                toDismiss.dismiss()
            })
        }
        toDismiss.show()

        // Returned so the caller can dismiss the dialog or query it later.
        return toDismiss
    }

    fun isDismissOnClick(): Boolean {
        return dismissOnClick
    }

    fun setDismissOnClick(dismissOnClick: Boolean): FancyDialogBuilder {
        this.dismissOnClick = dismissOnClick
        return this
    }

    fun getNegativeListener(): ActionListener? {
        return negativeListener
    }

    fun getPositiveListener(): ActionListener? {
        return positiveListener
    }

    fun getStopListener(): ActionListener? {
        return stopListener
    }

    fun setCancelable(cancelable: Boolean): FancyDialogBuilder {
        this.cancelable = cancelable
        return this
    }


    fun setMessage(message: String): FancyDialogBuilder {
        this.message = message
        return this
    }

    /**
     * show() detaches the view from any current parent before adding it, so the same view can move
     * between dialogs built by this builder.
     */
    fun setCustomView(customView: View): FancyDialogBuilder {
        this.customView = customView
        return this
    }

    fun setNegativeText(negativeBtnText: String): FancyDialogBuilder {
        this.negativeText = negativeBtnText
        return this
    }

    fun setPositiveText(positiveBtnText: String): FancyDialogBuilder {
        this.positiveText = positiveBtnText
        return this
    }

    fun setStopText(stopButtonText: String): FancyDialogBuilder {
        this.stopText = stopButtonText
        return this
    }

    fun setTitle(title: String): FancyDialogBuilder {
        this.title = title
        return this
    }

}
