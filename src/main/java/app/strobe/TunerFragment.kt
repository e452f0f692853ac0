/*
 * Runs one tuner screen. When its view is created, it wires the strobe pattern, an optional
 * chromatic indicator and the string buttons to view models that the whole hosting activity
 * shares, then reacts to their live data. Pitch, frequency, tuner-type and tutorial updates arrive
 * through adapter objects, which reach the private handlers through the companion's static entry
 * points. The constructor's tunerType decides which shared updates this instance acts on, because
 * sibling fragments observe the same models. Audio mode and tone output go through the
 * AudioInputThread and AudioOutput singletons. onViewCreated must run before updateTitle or any
 * tutorial handling, since those assert fields it sets.
 */
package app.strobe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.audio.AudioInputThread
import app.audio.ToneGenerator
import app.audio.TunerEngine
import app.audio.Tuning
import app.audio2.AudioOutput
import app.dialog.HelpDialogFragment
import app.html.AppSettings
import coachmark.Coachmark
import coachmark.CoachmarkBuilderHolder
import com.dordatia.BaseActivity
import com.dordatia.strobe.R
import com.dordatia.view.frequency.IndicatorView
import com.dordatia.view.strobe.StrobePatternView
import viewmodel.FrequencyViewModel
import viewmodel.PitchViewModel
import viewmodel.TitleViewModel
import viewmodel.TunerTypeViewModel
import viewmodel.TutorialViewModel

/**
 * Base fragment for the tuner screens.
 */
abstract class TunerFragment(val tunerType: AppSettings.TunerType) : Fragment() {

    /**
     * Adapts a lambda to a LiveData Observer by passing each delivered value straight to it.
     */
    private class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
        override fun onChanged(value: T) = function(value)
    }

    /**
     * These view references stay null until onViewCreated looks them up, so callers use safe calls
     * on them.
     */
    private var strobeView: StrobePatternView? = null
    private var frequencyView: IndicatorView? = null
    private var strobeVisibilityView: View? = null
    /**
     * Kept so that onResume and showTutorialScreen can ask whether this fragment's tunerType is
     * the one selected in the activity-wide model.
     */
    private var tunerViewModel: TunerTypeViewModel? = null

    private var titleViewModel: TitleViewModel? = null
    private var tutorialViewModel: TutorialViewModel? = null
    private val TAG = "TunerFragment"
    private var coachmark: Coachmark? = null

    /**
     * Stops the tone and the view updates whenever the screen leaves the foreground; onResume
     * restarts the views but starts no tone.
     */
    override fun onPause() {
        super.onPause()

        // AudioOutput is a single shared instance, so this pauses any string tone, whichever
        // fragment started it.
        AudioOutput.INSTANCE.pause()
        strobeView?.onPause()
        frequencyView?.stopUpdates()
    }

    override fun onResume() {
        super.onResume()

        strobeView?.onResume()
        frequencyView?.startUpdates()

        // The input thread starts anew in AUTO mode with each resume of the activity, after the
        // tuner type was last delivered: the page in front sets its own mode again.
        if (tunerViewModel?.isSelected(tunerType) == true) {
            switchToAutoTuning()
        }

        // Attach the billing activity to the chromatic indicator
        (activity as? BaseActivity)?.let { activity ->
            frequencyView?.attach(activity)
        }

        // Restore the saved strobe visibility
        setStrobeHidden(AppSettings.isStrobeHidden(context))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)  {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.screenContent).background =
            BackdropDrawable(requireContext().theme)

        // Initialize strobe instance
        strobeView = view.findViewById(R.id.strobePatternView)

        // The model is obtained from the activity, so every tuner fragment in it shares one
        // PitchViewModel and gets the same strobe updates. Observing with viewLifecycleOwner stops
        // delivery once the view is destroyed.
        val pitchViewModel = ViewModelProvider(requireActivity()).get(PitchViewModel::class.java)
        pitchViewModel.getLiveData().observe(viewLifecycleOwner,
            com.dordatia.FunctionObserver(AutoStateMapper(this) as (PitchViewModel.StrobeUpdate) -> Unit))
        strobeVisibilityView = view.findViewById(R.id.strobeVisibility)
        // Applied here as well as in onResume, so the first layout already reflects the saved
        // setting.
        setStrobeHidden(AppSettings.isStrobeHidden(context))
        view.findViewById<View>(R.id.strobePatternMask)?.setOnClickListener(AutoClickListener(this))

        // Inject the frequency indicator into its placeholder
        view.findViewById<FrameLayout>(R.id.placeholderBelowMetronome)?.let { placeholder ->
            layoutInflater.inflate(R.layout.frequency_view, placeholder)
        }
        // Initialize chromatic indicator
        val indicatorView = view.findViewById<IndicatorView>(R.id.indicatorView)
        // Stored even when null. setFrequencyValue is reached only through the observer registered
        // below, and that observer exists only when the indicator was found.
        frequencyView = indicatorView

        // Without an indicator in the layout there are no chromatic updates
        indicatorView?.let {
            (activity as? BaseActivity)?.let { billingActivity ->

                // Attach to the billing activity for pitch updates
                indicatorView.attach(billingActivity)

            }
            val frequencyViewModel = ViewModelProvider(requireActivity()).get(FrequencyViewModel::class.java)
            frequencyViewModel.getLiveData().observe(viewLifecycleOwner,
                com.dordatia.FunctionObserver(FrequencyMapper(this) as (Double) -> Unit))
        }

        // Every fragment sharing this model sees every tuner-type change; applyTunerType decides
        // what this instance does with it.
        val tunerViewModel = ViewModelProvider(requireActivity()).get(TunerTypeViewModel::class.java)
        this.tunerViewModel = tunerViewModel
        tunerViewModel.getLiveData().observe(viewLifecycleOwner,
            com.dordatia.FunctionObserver(ModeMapper(this) as (AppSettings.TunerType) -> Unit))

        // Fills the buttons from the current tuning; the view already exists here, which the
        // requireView call inside needs.
        populateStringButtons()

        titleViewModel = ViewModelProvider(requireActivity()).get(TitleViewModel::class.java)
        val tutorialViewModel = ViewModelProvider(requireActivity()).get(TutorialViewModel::class.java)
        this.tutorialViewModel = tutorialViewModel
        // Tutorial steps are also shared across the activity; showTutorialScreen keeps only the
        // steps meant for the selected tuner type.
        tutorialViewModel.getLiveData().observe(viewLifecycleOwner,
            com.dordatia.FunctionObserver(ReadingMapper(this) as (TutorialViewModel.TutorialStep) -> Unit))
    }

    /**
     * Get the strobe pattern view for animation
     */
    fun getStrobePatternView(): StrobePatternView? {
        return strobeView
    }

    /**
     * Update the strobe pattern based on detected pitch
     */
    open fun updateStrobe(frequency: Double, count: Int, timeOffsets: DoubleArray) {
        // Open so that subclasses can change how strobe updates are drawn; nothing is drawn while
        // the view is absent.
        strobeView?.updatePattern(frequency, count, timeOffsets)
    }

    /**
     * Switch the audio input back to auto tuning mode
     */
    open fun switchToAutoTuning() {
        // Does nothing while the input thread is stopped. The 0.0 frequency goes with AUTO mode,
        // while PLAYING is given the string's frequency in onStringToggled.
        if (AudioInputThread.isRunning()) {
            AudioInputThread.getInstance().setMode(TunerEngine.EngineMode.AUTO, 0.0)
        }
    }

    /**
     * Check if display is in circular orientation
     */
    fun isCircularDisplay(): Boolean {
        val activity = activity as? BaseActivity
        // True only on a watch whose display style is CIRCULAR. An activity that is not a
        // BaseActivity gives false.
        return activity?.takeIf { it.isWatch() && AppSettings.getDisplayStyle(requireContext()) == AppSettings.DisplayStyle.CIRCULAR }?.let { true } ?: false
    }

    fun setStrobeHidden(hidden: Boolean) {
        // Uses GONE rather than INVISIBLE, so the strobe area gives up its layout space while
        // hidden.
        strobeVisibilityView?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Update the title/subtitle from current tuning
     */
    fun updateTitle() {
        // Update title and subtitle using view model
        var title: String
        var subtitle: String

        // Manual mode shows its own title and only the reference frequency. Every other type shows
        // the tuning's title and name.
        if (tunerType == AppSettings.TunerType.STROBE_MANUAL) {
            title = resources.getString(R.string.app_title_manual)
            subtitle = resources.getString(R.string.app_subtitle_manual)
            subtitle = String.format(subtitle, Tuning.getCurrent().getReferenceFrequency())
        }
        else {
            title = Tuning.getCurrent().getTitle()
            var name = Tuning.getCurrent().getName()

            // A name such as "Standard (E A D G B E)" is cut to "Standard" at the first " ("; a
            // name without " (" is used whole.
            if(name.indexOf(" (") >= 0) {
                name = name.substring(0, name.indexOf(" ("))
            }

            subtitle = resources.getString(R.string.app_subtitle)
            subtitle = String.format(subtitle, name, Tuning.getCurrent().getReferenceFrequency())
        }

        // Offsets from -0.05 to 0.05 count as zero and add nothing. Otherwise toLong truncates
        // toward zero, so 3.7 gives " (+3c)", -2.9 gives " (-2c)" and 0.5 gives " (+0c)".
        val offset = AppSettings.getCentsOffset(activity)
        if(offset < -0.05 || offset > 0.05) {
            subtitle += String.format(" (%1\$+dc)", offset.toLong())
        }

        // Throws if called before onViewCreated has set the title model.
        titleViewModel!!.setTitle(title, subtitle)
    }

    private fun setFrequencyValue(value: Double) {
        // Safe to assert, because this is only reached through the frequency observer, which is
        // registered only when the indicator view exists.
        frequencyView!!.setFrequency(value)
    }

    /**
     * Only the fragment whose own type matches returns the input to AUTO and rewrites the title.
     * Every fragment refreshes its string buttons.
     */
    private fun applyTunerType(mode: AppSettings.TunerType) {
        if (tunerType == mode) {
            switchToAutoTuning()
            updateTitle()
        }
        populateStringButtons()
    }

    private fun showTutorialScreen(tutorialStep: TutorialViewModel.TutorialStep) {
        // All tuner fragments of the activity receive the step, but only the one whose type is
        // selected shows a coachmark; the others ignore it.
        if (tunerViewModel!!.isSelected(tunerType)) {
            showCoachmarkForStep(tutorialStep)
        }
    }

    private fun advanceTutorial(tutorialStep: TutorialViewModel.TutorialStep, view: View) {
        // Setting the step on the shared model delivers it to every fragment's tutorial observer
        // registered in onViewCreated. The view argument is not used.
        tutorialViewModel!!.setStep(tutorialStep)
    }

    private fun applyStrobeUpdate(strobe: PitchViewModel.StrobeUpdate) {
        updateStrobe(strobe.frequency, strobe.count, strobe.timeOffsets)
    }

    private fun onStringToggled(
        container: LinearLayout,
        buttonIndex: Int,
        frequency: Double,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // Checking a string makes it the only checked one and starts its tone. Unchecking stops
        // the tone only when no string is left checked.
        if (isChecked) {
            var index = 0

            // index counts only ToggleButton children, which matches how populateStringButtons
            // numbers buttonIndex. Unchecking a sibling fires that sibling's listener with
            // isChecked false. That call finds this button still checked, so it leaves the tone
            // alone.
            for (i in 0 until container.childCount) {
                (container.getChildAt(i) as? ToggleButton)?.let { button ->
                    // Turn off all buttons except the one being toggled
                    if (index++ != buttonIndex) button.isChecked = false
                }
            }

            // Play the selected string's tone while the audio input is running
            if (AudioInputThread.isRunning()) {
                // Runs after the siblings were unchecked, so their listener calls cannot switch
                // the engine back to AUTO after PLAYING is set.
                AudioInputThread.getInstance().setMode(TunerEngine.EngineMode.PLAYING, frequency)

                // The generator's frequency is set before output starts, so the first samples
                // already use the chosen string's pitch.
                ToneGenerator.setFrequency(frequency)
                AudioOutput.INSTANCE.start(ToneGenerator)
            }

        } else {
            // Check if any other button is checked, if so keep the tone playing
            var anyChecked = false
            // Example: with one string playing and the user unchecking it, no button is checked,
            // so the tone stops and the input returns to AUTO.
            for (i in 0 until container.childCount) {
                val btn = container.getChildAt(i) as? ToggleButton
                if (btn != null && btn.isChecked) {
                    anyChecked = true
                    break
                }
            }
            if (!anyChecked) {
                // Stop the tone and switch back to auto mode
                if (AudioInputThread.isRunning()) {
                    AudioInputThread.getInstance().setMode(TunerEngine.EngineMode.AUTO, 0.0)
                    AudioOutput.INSTANCE.pause()
                }
            }
        }
    }

    /**
     * Labels the row's toggle buttons in order with the current tuning's string names, hides any
     * surplus buttons, unchecks them all and binds each one to onStringToggled with its own index
     * and frequency. The frequencies list must have at least as many entries as the names list.
     * The whole row is hidden when the tuning has no strings, and nothing happens when the layout
     * has no such row.
     */
    fun populateStringButtons() {
        requireView().findViewById<LinearLayout>(R.id.stringButtons)?.let { buttonLayout ->
            buttonLayout.visibility = if (Tuning.getCurrent().hasStrings()) View.VISIBLE else View.GONE

            val names = Tuning.getCurrent().getStringNames()
            val frequencies = Tuning.getCurrent().getStringFrequencies()

            // Counts only the toggle buttons among the children
            var index = 0

            for (childIndex in 0 until buttonLayout.childCount) {
                val view = buttonLayout.getChildAt(childIndex)
                val button = view as? ToggleButton

                button?.let { button ->

                    if (index < names.size) {
                        button.text = names[index]
                        button.textOn = names[index]
                        button.textOff = names[index]
                        button.setVisibility(View.VISIBLE)
                        // The button is unchecked before its new listener is attached, so a
                        // listener set by an earlier call still receives this change.
                        button.setChecked(false)

                        val frequency = frequencies[index]
                        // Copied into vals so that each listener keeps its own index; the lambda
                        // would otherwise capture the loop's var index and see later values.
                        val buttonIndex = index

                        // Add an onCheckedChangeListener
                        button.setOnCheckedChangeListener { buttonView, isChecked ->
                             onStringToggled(buttonLayout, buttonIndex, frequency, buttonView, isChecked)
                        }
                    }
                    else {
                        // Buttons beyond the string count are hidden and keep whatever listener
                        // they had before.
                        button.setVisibility(View.GONE)
                    }
                    index++
                }
            }
        }
    }

    protected fun showHelpDialog(window: Int, title: Int, anchorView: View) {
        HelpDialogFragment.show(requireActivity().supportFragmentManager,
                                title, window)
    }

    /**
     * Builds a coachmark from the given layout, anchors it to the view with anchorId, and binds
     * its buttons to the next step and the help ids. The coachmark is stored in a field so that a
     * later call, hideCoachmarkIfShown or the HIDE step can remove it.
     */
    fun showCoachmark(
        anchorId: Int,
        layoutId: Int,
        helpTitleId: Int,
        helpWindowId: Int,
        nextStep: TutorialViewModel.TutorialStep
    ) {
        // Ensure any existing coachmark is hidden before showing new one
        coachmark?.let { oldCoachmark ->
            if (oldCoachmark.isShowing()) {
                oldCoachmark.dismiss()
            }
        }

        val inflater = LayoutInflater.from(requireContext())
        // Inflated without a parent, since the coachmark builder places the content itself.
        val container = inflater.inflate(layoutId, null)

        bindHelpButton(container, R.id.helpNextOrFinish, nextStep)

        val button = container.findViewById<Button>(R.id.helpLearnMore)
        if (button != null) {
            // A 0 for either id hides the learn-more button; otherwise its click listener receives
            // both ids.
            if (helpTitleId != 0 && helpWindowId != 0) {
                button.setOnClickListener(StepClickListener(this, helpWindowId, helpTitleId))
            }
            else {
                button.setVisibility(View.GONE)
            }
        }

        val anchor = requireView().findViewById<View>(anchorId)
        // If the anchor is missing, nothing new is shown. Any earlier coachmark was already
        // dismissed above but stays in the field.
        if (anchor == null) {
            return
        }

        coachmark = CoachmarkBuilderHolder.CoachmarkBuilder(
            requireContext(),
            requireActivity().findViewById<View>(R.id.mainActivityLayout),
            container)
            .setAnchor(anchor)
            .setPadding(0)
            .setBackgroundColor(0xF0181818.toInt())
            .setAnimationDuration(0L)
            .build()

        coachmark?.setAnimated(true)

        // Shown once the window has been laid out, so the anchor has its place on screen
        requireActivity().window.decorView.rootView.post {
            // The field is read when the posted task runs, so if another call replaced it in the
            // meantime, the newer coachmark is the one shown.
            coachmark?.show()
        }
    }

    /**
     * Hides only while the activity is present and not finishing.
     */
    private fun hideCoachmarkIfShown() {
        activity?.let { act ->
            if (!act.isFinishing) {
                coachmark?.hide()
            }
        }
    }

    /**
     * Maps each tutorial step to an anchor view, a coachmark layout, a help title, help content
     * and the next step. FIRST branches on tunerType: manual and metronome screens start their own
     * chains, and every other type starts with the indicator. Each chain ends at HIDE, which
     * dismisses a showing coachmark instead of building a new one.
     */
    fun showCoachmarkForStep(step: TutorialViewModel.TutorialStep) {
        when (step) {
            TutorialViewModel.TutorialStep.FIRST -> {
                when(tunerType) {
                    AppSettings.TunerType.STROBE_MANUAL ->
                        showCoachmark(R.id.manualButtons,
                            R.layout.coachmark_manual_buttons,
                            R.string.label_manual,
                            R.raw.help_manual,
                            TutorialViewModel.TutorialStep.MANUAL_STROBE)

                    AppSettings.TunerType.METRONOME ->
                        showCoachmark(R.id.tempoLayout,
                            R.layout.coachmark_metronome,
                            R.string.label_metronome,
                            R.raw.metronome,
                            TutorialViewModel.TutorialStep.METRONOME_TAP)

                    else ->
                        showCoachmark(R.id.indicatorView,
                            R.layout.coachmark_chromatic,
                            R.string.label_chromatic,
                            R.raw.help_chromatic,
                            TutorialViewModel.TutorialStep.STROBE)

                }

            }
            
            // Skips BY_EAR when the current tuning has no strings, since the string row is then
            // GONE.
            TutorialViewModel.TutorialStep.STROBE ->
                showCoachmark(R.id.strobeLayout,
                    R.layout.coachmark_strobe,
                    R.string.label_strobe,
                    R.raw.help_strobe,
                    if(Tuning.getCurrent().hasStrings()) TutorialViewModel.TutorialStep.BY_EAR
                    else TutorialViewModel.TutorialStep.HIDE)

            TutorialViewModel.TutorialStep.BY_EAR ->
                showCoachmark(R.id.stringButtons,
                    R.layout.coachmark_by_ear,
                    R.string.label_play_tone,
                    R.raw.help_play_tone,
                    TutorialViewModel.TutorialStep.HIDE)

            TutorialViewModel.TutorialStep.MANUAL_STROBE ->
                showCoachmark(R.id.strobeLayout,
                    R.layout.coachmark_manual_strobe,
                    R.string.label_strobe,
                    R.raw.help_strobe,
                    TutorialViewModel.TutorialStep.HIDE)

            TutorialViewModel.TutorialStep.METRONOME_TAP ->
                showCoachmark(R.id.buttonTap,
                    R.layout.coachmark_metronome_tap,
                    R.string.label_metronome_tap,
                    R.raw.metronome_tap,
                    TutorialViewModel.TutorialStep.METRONOME_STARTSTOP)

            TutorialViewModel.TutorialStep.METRONOME_STARTSTOP ->
                showCoachmark(R.id.startStop,
                    R.layout.coachmark_metronome_startstop,
                    R.string.label_metronome_start_stop,
                    R.raw.metronome_start_stop,
                    TutorialViewModel.TutorialStep.METRONOME_CHROMATIC)

            TutorialViewModel.TutorialStep.METRONOME_CHROMATIC ->
                showCoachmark(R.id.indicatorView,
                    R.layout.coachmark_metronome_chromatic,
                    R.string.label_chromatic,
                    R.raw.help_chromatic,
                    TutorialViewModel.TutorialStep.HIDE)

            TutorialViewModel.TutorialStep.HIDE -> {
                if (coachmark?.isShowing() == true) {
                    coachmark?.dismiss()
                }
            }
        }
    }

    /**
     * Returns quietly if the layout has no such button. Only the last step's button has its text
     * replaced; earlier steps keep the layout's own label.
     */
    fun bindHelpButton(
        container: View,
        buttonId: Int,
        nextStep: TutorialViewModel.TutorialStep
    ) {
        val button = container.findViewById<Button>(buttonId) ?: return
        
        // Set button text based on whether this is the final step
        if (nextStep == TutorialViewModel.TutorialStep.HIDE) {
            button.setText(R.string.tutorial_finish)
        }
        
        button.setOnClickListener(ResultClickListener(this, nextStep))
    }

    companion object {
        // Entry points for the Java adapters in this package; each forwards to the fragment's own
        // handler and returns Unit where a Function1 expects a result.

        @JvmStatic
        fun onFrequencyChanged(owner: TunerFragment, frequency: Double): Any {
            owner.setFrequencyValue(frequency)
            return Unit
        }

        @JvmStatic
        fun onTunerTypeChanged(owner: TunerFragment, tunerType: AppSettings.TunerType): Any {
            owner.applyTunerType(tunerType)
            return Unit
        }

        @JvmStatic
        fun onTutorialStep(owner: TunerFragment, step: TutorialViewModel.TutorialStep): Any {
            owner.showTutorialScreen(step)
            return Unit
        }

        @JvmStatic
        fun onStrobeUpdate(owner: TunerFragment, update: PitchViewModel.StrobeUpdate): Any {
            owner.applyStrobeUpdate(update)
            return Unit
        }

        @JvmStatic
        fun onTutorialStepClick(owner: TunerFragment, step: TutorialViewModel.TutorialStep, view: View) =
            owner.advanceTutorial(step, view)

        /**
         * Flips the saved flag and applies the value the setting returns, so the view follows the
         * stored state.
         */
        @JvmStatic
        fun onStrobeMaskClick(owner: TunerFragment, view: View) =
            owner.setStrobeHidden(AppSettings.toggleStrobeHidden(owner.context))

        @JvmStatic
        fun hideCoachmarkIfShown(owner: TunerFragment) = owner.hideCoachmarkIfShown()

        @JvmStatic
        fun onHelpDialogClick(owner: TunerFragment, window: Int, title: Int, view: View) =
            owner.showHelpDialog(window, title, view)
    }
}
