package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.html.AppSettings

/** Carries the tuner type of the page that is shown. */
class TunerTypeViewModel : ViewModel() {

    private val liveData = MutableLiveData<AppSettings.TunerType>()

    fun getLiveData(): LiveData<AppSettings.TunerType> = liveData

    fun setTunerType(tunerType: AppSettings.TunerType) {
        liveData.value = tunerType
    }

    fun isSelected(tunerType: AppSettings.TunerType) = liveData.value == tunerType

    /** Whether that tuner is the one in use now. */
    fun isAvailable(tunerType: AppSettings.TunerType) = isSelected(tunerType)
}
