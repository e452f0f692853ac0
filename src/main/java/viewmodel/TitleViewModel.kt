package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Carries the action bar's title and subtitle from the current page to the activity. */
class TitleViewModel : ViewModel() {

    class ActionBarData(val title: String, val subtitle: String)

    private val actionBarData = MutableLiveData<ActionBarData>()

    fun getActionBarData(): LiveData<ActionBarData> = actionBarData

    fun setTitle(title: String, subtitle: String) {
        actionBarData.value = ActionBarData(title, subtitle)
    }
}
