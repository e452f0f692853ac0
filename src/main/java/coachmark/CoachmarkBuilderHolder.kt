package coachmark

import android.content.Context
import android.view.View

class CoachmarkBuilderHolder {

    class CoachmarkBuilder(private val context: Context, private val root: View, private val content: View) {

        fun setAnchor(anchor: View) = this

        fun setPadding(padding: Int) = this

        fun setBackgroundColor(color: Int) = this

        fun setAnimationDuration(duration: Long) = this

        fun build() = Coachmark()
    }
}
