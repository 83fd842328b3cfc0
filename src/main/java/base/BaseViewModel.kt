/*
 * Base for the screens' view models, exposing one state stream of any type, plus a tag extension
 * that returns the receiver's runtime simple class name.
 */
package base

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

/**
 * A screen's view model: it publishes the screen's state in [viewState], which BaseMviActivity
 * observes and renders.
 */
abstract class BaseViewModel : ViewModel() {
    /**
     * The star type lets each subclass publish its own concrete state type.
     */
    abstract val viewState: LiveData<*>
}

/** The simple name of the receiver's class, used as the log tag. */
fun Any.tag(): String = this::class.java.simpleName
