package app.livedata

import androidx.lifecycle.MutableLiveData

/** LiveData of a state: it holds the latest value and gives it to every observer that comes. */
class StateLiveData<T> : MutableLiveData<T>()
