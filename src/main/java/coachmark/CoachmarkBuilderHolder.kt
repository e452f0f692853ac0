package coachmark

import android.content.Context
import android.view.View

class CoachmarkBuilderHolder {

    /** Builds a coachmark over the activity that holds root, showing content beside the anchor. */
    class CoachmarkBuilder(private val context: Context, private val root: View, private val content: View) {

        private lateinit var anchor: View
        private var padding = 0
        private var backgroundColor = 0xC0000000.toInt()
        private var animationDuration = 300L

        fun setAnchor(anchor: View) = apply { this.anchor = anchor }

        /** The gap left undimmed around the anchor, in pixels. */
        fun setPadding(padding: Int) = apply { this.padding = padding }

        /** The colour that dims the screen. */
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

        /** The fade time in milliseconds, used when the coachmark is animated. */
        fun setAnimationDuration(duration: Long) = apply { animationDuration = duration }

        fun build() = Coachmark(context, root, content, anchor, padding, backgroundColor, animationDuration)
    }
}
