package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Carries the detected frequency (0 for none) to the frequency indicator. */
class FrequencyViewModel : ViewModel() {

    private val liveData = MutableLiveData<Double>()

    fun getLiveData(): LiveData<Double> = liveData

    /** Safe to call from the audio thread. */
    fun setFrequency(frequency: Double) = liveData.postValue(frequency)
}
