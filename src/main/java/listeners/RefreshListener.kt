/*
 * Single no-argument callback, implemented by the screen hosting the page.
 */
package listeners

/**
 * A screen that a hosted page tells when it has refreshed its content.
 */
interface RefreshListener {
    fun onRefreshRequested()
}
