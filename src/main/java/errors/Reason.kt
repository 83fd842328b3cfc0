/*
 * Returns each failure kind as an Int. The first two read ResultCodes.instance at call time; the
 * last two are fixed literals.
 */
package errors

import app.status.ResultCodes

/**
 * The codes NetworkResponseCall gives failures that never reached an HTTP status. A transport
 * failure and any other failure keep the app's result codes (ResultCodes).
 */
object Reason {
    fun unknownError(): Int = ResultCodes.instance.firstCode

    fun networkError(): Int = ResultCodes.instance.secondCode

    fun noInternet(): Int = 10003

    fun sessionTimeout(): Int = 10004
}
