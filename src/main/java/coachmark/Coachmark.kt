package coachmark

/** An overlay that dims the screen but for its anchor and shows its content beside it. */
class Coachmark {

    fun isShowing() = false

    fun show() {
    }

    fun hide() {
    }

    fun dismiss() {
    }

    fun setAnimated(animated: Boolean) {
    }
}
