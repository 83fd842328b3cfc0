/*
 * Tracks video playback times for a screen and syncs watched time with the server. The player
 * pushes position, duration and watch time through updateTimes. saveWatchTime sends progress
 * through updateTime and, on success, overwrites watchTime with the server's value and sets
 * timeRemaining, so whichever of the two writes watchTime last wins.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

class VideoTimeViewModel(application: Application) : AndroidViewModel(application) {
    private val _playbackPosition = MutableLiveData(0.0)
    private val _playbackDuration = MutableLiveData(0.0)
    private val _watchTime = MutableLiveData(0.0)
    val playbackPosition: LiveData<Double> = _playbackPosition
    val playbackDuration: LiveData<Double> = _playbackDuration
    val watchTime: LiveData<Double> = _watchTime

    /**
     * This field has no initial value and stays null until a successful save returns a
     * timeRemaining.
     */
    private val _timeRemaining = MutableLiveData<Int>()
    val timeRemaining: LiveData<Int> = _timeRemaining

    fun updateTimes(position: Double, duration: Double, watchTime: Double) {
        _playbackPosition.value = position
        _playbackDuration.value = duration
        _watchTime.value = watchTime
    }

    fun saveWatchTime(
        courseId: String,
        itemId: String,
        time: String,
        seekTime: String,
        watchedVideoDuration: Long
    ) {
        // The request runs in viewModelScope, so it is cancelled when the ViewModel is cleared,
        // and results are assigned on the main thread.
        viewModelScope.launch {
            val service: ApiInterface =
                RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
            val map = hashMapOf<String, String>(
                "itemId" to itemId,
                "time" to time,
                "apiVersion" to "2",
                "videoSeekTime" to seekTime,
                "watchedVideoDuration" to watchedVideoDuration.toString()
            )

            // A failed request is ignored, which leaves watchTime and timeRemaining as they were.
            when (val response = service.updateTime(courseId, map)) {
                is NetworkResponse.Success -> {
                    // Each field is applied only if present, so a body that lacks one leaves that
                    // value unchanged.
                    response.body?.currentWatchTime?.let { _watchTime.value = it.toDouble() }
                    response.body?.timeRemaining?.let { _timeRemaining.value = it.toInt() }
                }

                is NetworkResponse.Error -> {
                }
            }
        }
    }
}
