package com.galridex.reader.mvi

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.galridex.reader.home.activities.BaseActivity
import base.BaseViewModel
import base.tag

/**
 * Base class to wire a viewModel with an activity.
 * It starts to observe the viewModel's view state in [onCreate] and renders every observed state.
 */
abstract class BaseMviActivity<STATE : Any, EVENT : Any, ViewModel : BaseViewModel> :
    BaseActivity() {

    /**
     * Each emitted state is forwarded to renderState through dispatchState, so every rendered
     * state is also logged first.
     */
    private val observer = Observer<STATE> { state ->
        dispatchState(this, state)
    }

    abstract val viewModel: ViewModel

    abstract fun renderState(state: STATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewState()
    }

    /** Observing again with the same observer changes nothing. */
    fun observeViewState() {
        // Observing with the activity as lifecycle owner means states are delivered only while it
        // is started and the observer is removed when it is destroyed.
        @Suppress("UNCHECKED_CAST")
        (viewModel.viewState as LiveData<STATE>).observe(this, observer)
    }

    private fun dispatchState(activity: BaseMviActivity<STATE, EVENT, ViewModel>, it: STATE) {
        Log.d(tag(), "observed viewState : $it")
        activity.renderState(it)
    }
}
