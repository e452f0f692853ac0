/*
 * Holds one tutorial step in a LiveData; showStep and setStep both assign it directly, so they
 * must run on the main thread, and observers see each change.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Carries the tutorial step that the current page shows as a coachmark. */
class TutorialViewModel : ViewModel() {

    enum class TutorialStep {
        FIRST, STROBE, BY_EAR, MANUAL_STROBE, METRONOME_TAP, METRONOME_STARTSTOP, METRONOME_CHROMATIC, HIDE
    }

    private val liveData = MutableLiveData<TutorialStep>()

    fun getLiveData(): LiveData<TutorialStep> = liveData

    fun showStep(step: TutorialStep) {
        liveData.value = step
    }

    fun setStep(step: TutorialStep) = showStep(step)

    /**
     * Null before any step is set, which counts as not showing.
     */
    fun isShowing() = liveData.value.let { it != null && it != TutorialStep.HIDE }
}
