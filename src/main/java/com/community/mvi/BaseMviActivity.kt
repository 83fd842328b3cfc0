/*
 * Base activity that starts observing its view model's viewState in onCreate. Each observed value
 * is logged under the activity's tag, cast to STATE without a check and passed to the subclass's
 * renderViewState.
 */
package com.community.mvi

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import base.BaseViewModel
import base.tag

abstract class BaseMviActivity<STATE, EVENT, ViewModel : BaseViewModel> : AppCompatActivity() {

    abstract fun getViewModel(): ViewModel

    abstract fun renderViewState(o: STATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getViewModel().viewState.observe(this, viewStateObserver)
    }

    /**
     * The cast to STATE is unchecked, so the view model must only emit values of this activity's
     * STATE type.
     */
    private val viewStateObserver = Observer<Any?> { onStateObserved(this, it) }

    companion object {
        private fun <STATE> onStateObserved(activity: BaseMviActivity<STATE, *, *>, o: Any?) {
            val classTag = activity.tag()
            Log.d(classTag, "observed viewState : $o")
            @Suppress("UNCHECKED_CAST")
            activity.renderViewState(o as STATE)
        }
    }
}
