package theme

import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.view.View

/** Animates a colour change of the theme. */
object ThemeAnimator {

    /** Fades the target's background to the colour of the chosen view's background. */
    fun animate(target: View, chosen: View) {
        val from = (target.background as? ColorDrawable)?.color ?: return
        val to = (chosen.background as? ColorDrawable)?.color ?: return
        ValueAnimator.ofArgb(from, to).apply {
            duration = 300
            addUpdateListener { target.setBackgroundColor(it.animatedValue as Int) }
            start()
        }
    }
}
