// Stand-in for the LoadingDots library (not the real one): a row of three dots that fade in turn
// while animated.
package com.eyalbira.loadingdots

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class LoadingDots(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * This stub always has three dots and does not read the LoadingDots_* attributes in attrs,
     * such as dot count and colour. The LoadingDots library reads them.
     */
    private val dots = List(3) { View(context) }
    private val animators = dots.mapIndexed { i, dot ->
        ObjectAnimator.ofFloat(dot, "alpha", 1f, 0.2f).apply {
            duration = 600
            startDelay = i * 200L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
    }

    init {
        val size = (12 * resources.displayMetrics.density).toInt()
        for (dot in dots) {
            addView(dot, LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) })
        }
        setDotsColor(0xFFFFFFFF.toInt())
    }

    fun setDotsColor(color: Int) {
        for (dot in dots) {
            dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        }
    }

    fun startAnimation() = animators.forEach { it.start() }

    fun stopAnimation() = animators.forEach { it.end() }
}
