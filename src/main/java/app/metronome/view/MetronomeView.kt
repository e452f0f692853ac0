/*
 * Builds a metronome control panel by inflating a layout into this frame and connecting its
 * widgets to one Metronome instance. Tempo changes come from a 1–300 number picker, four step
 * buttons, and a tap button. Beats per bar and clicks per beat come from two spinners that offer 1
 * to 16. The companion functions take the panel as an argument, so listener objects can reach the
 * metronome. Every user change is pushed to both the metronome and onMetronomeChangedListener. The
 * metronome is created in initViews during init, so it exists before any handler or applySettings
 * call can reach it.
 */
package app.metronome.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.ToggleButton
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.dordatia.strobe.R

import app.audio2.Metronome
import kotlin.math.abs

class MetronomeView@JvmOverloads constructor(context: Context) : FrameLayout(context)  {

    /**
     * Created in initViews and shared by every handler below; the audio state lives here, while
     * the widgets only mirror it.
     */
    private lateinit var metronome: Metronome
    /**
     * Optional observer; each notification site uses a safe call, so a null listener just means
     * nothing outside the panel hears about changes.
     */
    var onMetronomeChangedListener: OnMetronomeChangedListener? = null

    /**
     * Values are reported as 1-based counts; the spinner callbacks convert their 0-based position
     * by adding one.
     */
    interface OnMetronomeChangedListener {
        fun onTempoChanged(tempo: Int)
        fun onClicksPerBeatChanged(clicks: Int)
        fun onBeatsPerBarChanged(beats: Int)
    }

    companion object {

        @JvmStatic
        fun onStartStopClick(panel: MetronomeView, view: View) {
            // The toggle's checked state is not read here; how playback changes is left to
            // refreshPlayback.
            panel.metronome.refreshPlayback()
        }

        @JvmStatic
        fun onTapButtonTouch(panel: MetronomeView, tempoPickerView: NumberPicker?, toggle: ToggleButton,
                             view: View, event: MotionEvent): Boolean {
            // Acting only on ACTION_DOWN registers one tap per press, so the move and up events of
            // the same press do not count as extra beats. For example, if tick() returns 400, then
            // the picker, the metronome and the listener all get 300.
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The tapped tempo ends at the picker's range, so what is shown is what is saved and
                // played.
                val bpm = panel.metronome.tick().coerceIn(tempoPickerView!!.minValue, tempoPickerView.maxValue)
                panel.metronome.setBpm(bpm)
                tempoPickerView.value = bpm
                panel.onMetronomeChangedListener?.onTempoChanged(bpm)
                // A tap leaves the start/stop toggle unchecked.
                toggle.isChecked = false
            }
            // Returning false leaves the touch unconsumed, so the button's own pressed state and
            // click handling still run.
            return false
        }

        @JvmStatic
        fun dispatchPickerValueChanged(panel: MetronomeView, picker: NumberPicker, oldVal: Int, newVal: Int) {
            // Equal old and new values send no notification, which avoids a redundant tempo
            // callback.
            if (oldVal != newVal) {
                panel.onMetronomeChangedListener?.onTempoChanged(newVal)
                panel.metronome.setBpm(newVal)
            }
        }

        @JvmStatic
        fun stepPicker(picker: NumberPicker, step: Int, view: View) = changeValueByStep(picker, step)

        @JvmStatic
        fun openBeatsPerBarSpinner(spinner: Spinner, view: View) = spinner.performClick()

        @JvmStatic
        fun openClicksPerBeatSpinner(spinner: Spinner, view: View) = spinner.performClick()

        /**
         * Worked example: at 298 with +5 the target clamps to 300. The gap is 2, so the value is
         * first set to 299 and then stepped once to 300. At 300 with +1 the target equals the
         * current value, and the method returns without changing anything.
         */
        private fun changeValueByStep(picker: NumberPicker, steps: Int) {
            val currentValue = picker.value
            // A step past either end stops at that end, so the last one-step always has room.
            val target = (currentValue + steps).coerceIn(picker.minValue, picker.maxValue)
            if (target == currentValue) return
            try {
                // Use the picker's private one-step change so the wheel animates the last step
                val changeByOne = picker.javaClass.getDeclaredMethod(
                    "changeValueByOne",
                    Boolean::class.javaPrimitiveType
                )
                changeByOne.isAccessible = true
                val increment = target > currentValue
                if (abs(target - currentValue) > 1) {
                    // The jump lands one short of the target, so the single animated step that
                    // follows finishes exactly on it.
                    picker.value = target + (if (increment) -1 else 1)
                }
                changeByOne.invoke(picker, increment)
            } catch (e: Exception) {
                // Fallback when the reflective call is unavailable; it sets the value directly
                // with no animation.
                picker.value = currentValue + steps
            }
        }
    }

    init {
        initViews()
    }

    /**
     * Spinner indices are 0-based, so a count of 4 selects index 3. Only counts from 1 to 16 match
     * an entry.
     */
    fun applySettings(bpm: Int, beatsPerBar: Int, divisions: Int) {
        metronome.setBpm(bpm)
        findViewById<NumberPicker>(R.id.numberPicker).value = bpm
        metronome.setBeatsPerBar(beatsPerBar)
        findViewById<Spinner>(R.id.beatsPerBar).setSelection(beatsPerBar - 1)
        metronome.setSubdivisions(divisions)
        findViewById<Spinner>(R.id.clicksPerBeat).setSelection(divisions - 1)
    }

    /**
     * Unchecking the toggle keeps its play/stop icon in step with the stopped metronome.
     */
    fun stopMetronome() {
        metronome.stop()
        findViewById<ToggleButton>(R.id.startStop).isChecked = false
    }

    private fun initViews() {
        inflate(context, R.layout.metronome_view, this)
        metronome = Metronome(context)

        val tempoPickerView = findViewById<NumberPicker?>(R.id.numberPicker)
        tempoPickerView?.apply {
            minValue = 1
            maxValue = 300
            // With the wheel not wrapping, scrolling past 300 does not roll over to 1, which
            // matches the clamping in changeValueByStep.
            wrapSelectorWheel = false
            setOnValueChangedListener(PickerValueListener(this@MetronomeView))

            styleTempoPicker(this, Color.WHITE, 40f)
        }

        bindStepButton(tempoPickerView, R.id.tempoMinus1, -1)
        bindStepButton(tempoPickerView, R.id.tempoMinus5, -5)
        bindStepButton(tempoPickerView, R.id.tempoPlus1, 1)
        bindStepButton(tempoPickerView, R.id.tempoPlus5, 5)

        val toggle = findViewById<ToggleButton>(R.id.startStop)
        toggle.setOnClickListener(PanelClickListener(this))

        val tapButton = findViewById<Button>(R.id.buttonTap)
        val doubleTapDrawable = ContextCompat.getDrawable(context, R.drawable.gesture_double_tap)
        doubleTapDrawable?.apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            val imageSpan = ImageSpan(this)
            // The single character is a placeholder that the ImageSpan replaces with the drawable.
            // setBounds is needed because ImageSpan draws at the drawable's bounds.
            val spannable = SpannableString("T")
            spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tapButton.text = spannable
        }
        // The picker may be null here; onTapButtonTouch dereferences it with !!.
        tapButton.setOnTouchListener(PanelTouchListener(this, tempoPickerView, toggle))

        ContextCompat.getDrawable(context, R.drawable.play)?.run {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            val imageSpan = ImageSpan(this)
            val spannable = SpannableString(" ")
            spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Setting text as well as textOff shows the play icon before the toggle first changes
            // state; textOn shows the stop icon while running.
            toggle.text = spannable
            toggle.textOff = spannable
        }
        ContextCompat.getDrawable(context, R.drawable.stop)?.run {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            val imageSpan = ImageSpan(this)
            val spannable = SpannableString(" ")
            spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            toggle.textOn = spannable
        }

        val beatsPerBarSpinner = findViewById<Spinner>(R.id.beatsPerBar)
        // One list of labels "1" to "16" feeds both spinners, so both offer the same range.
        val beatsPerBarValues = ArrayList<String>(16).apply {
            for (i in 1..16) add(i.toString())
        }
        val beatsAdapter = ArrayAdapter<String>(context,
            R.layout.metronome_settings_spinner_item,
            beatsPerBarValues
        )
        beatsAdapter.setDropDownViewResource(R.layout.metronome_settings_spinner_dropdown_item)
        beatsPerBarSpinner.adapter = beatsAdapter
        beatsPerBarSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                onMetronomeChangedListener?.onBeatsPerBarChanged(position + 1)
                metronome.setBeatsPerBar(position + 1)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<View>(R.id.beatsPerBarLayout).setOnClickListener(SpinnerClickListener(beatsPerBarSpinner))

        val clicksPerBeatSpinner = findViewById<Spinner>(R.id.clicksPerBeat)
        // It reuses the same labels as beats per bar, so subdivisions also run from 1 to 16.
        val clicksPerBeatSpinnerAdapter = ArrayAdapter<String>(context,
            R.layout.metronome_settings_spinner_item,
            beatsPerBarValues
        )
        clicksPerBeatSpinnerAdapter.setDropDownViewResource(
            R.layout.metronome_settings_spinner_dropdown_item
        )
        clicksPerBeatSpinner.adapter = clicksPerBeatSpinnerAdapter
        clicksPerBeatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                onMetronomeChangedListener?.onClicksPerBeatChanged(position + 1)
                metronome.setSubdivisions(position + 1)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<View>(R.id.clicksPerBeatLayout).setOnClickListener(SpinnerCommitListener(clicksPerBeatSpinner))
    }

    private fun bindStepButton(
        picker: NumberPicker?,
        buttonId: Int,
        step: Int
    ) {
        // A layout without this button is skipped silently, and a null picker leaves the button
        // with no listener.
        val button = findViewById<Button>(buttonId) ?: return
        if (picker != null) {
            button.setOnClickListener(PickerIndexClickListener(picker, step))
        }
    }

    private fun styleTempoPicker(
        picker: NumberPicker,
        @ColorInt textColor: Int,
        textSizeSp: Float
    ) {
        // From API 29, NumberPicker has public setters for text colour, text size and divider
        // height, so no reflection is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.textColor = textColor
            picker.textSize = spToPx(textSizeSp)
            picker.selectionDividerHeight = 0
            return
        }

        for (i in 0 until picker.childCount) {
            val child = picker.getChildAt(i)
            if (child is EditText) {
                child.setTextColor(textColor)
                // TextView.setTextSize(float) takes sp, while Paint.textSize below takes pixels,
                // hence the spToPx call only for the paint.
                child.textSize = textSizeSp
            }
        }

        // Older pickers keep the wheel paint and divider in private fields
        try {
            val paintField = picker.javaClass.getDeclaredField("mSelectorWheelPaint")
            val paintAccessible = paintField.isAccessible
            // The field's accessible flag is saved and restored around each read or write.
            paintField.isAccessible = true
            val paint = paintField.get(picker) as Paint
            paint.color = textColor
            paint.textSize = spToPx(textSizeSp)
            paintField.isAccessible = paintAccessible

            val dividerField = picker.javaClass.getDeclaredField("mSelectionDivider")
            val dividerAccessible = dividerField.isAccessible
            dividerField.isAccessible = true
            // Nulling the divider drawable hides the selection lines, as the height of 0 does on
            // newer versions.
            dividerField.set(picker, null)
            dividerField.isAccessible = dividerAccessible
        } catch (e: Exception) {
        }

        // Any exception leaves styling partly applied, and the picker is redrawn either way, so
        // the changes that did succeed appear.
        picker.invalidate()
    }

    private fun spToPx(sp: Float): Float {
        // Uses the display's scaled density, so with a scaled density of 2.0 the 40sp tempo text
        // becomes 80px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            context.resources.displayMetrics
        )
    }
}
