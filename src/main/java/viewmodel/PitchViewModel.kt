package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Carries each analysed block from the audio thread to the strobe views. */
class PitchViewModel : ViewModel() {

    /** The frequency the strobe runs against and the half-period durations, `count` of them. */
    class StrobeUpdate(val frequency: Double, val count: Int, val timeOffsets: DoubleArray)

    private val liveData = MutableLiveData<StrobeUpdate>()

    fun getLiveData(): LiveData<StrobeUpdate> = liveData

    /** Safe to call from the audio thread. */
    fun setPitch(frequency: Double, count: Int, timeOffsets: DoubleArray) =
        liveData.postValue(StrobeUpdate(frequency, count, timeOffsets))
}
