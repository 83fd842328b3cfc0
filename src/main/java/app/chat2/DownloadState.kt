/*
 * Four stateless singleton states, so a when over them can be exhaustive.
 */
package app.chat2

/** Where the download of a live class's notes stands. */
sealed class DownloadState {
    object Pending : DownloadState()
    object InProgress : DownloadState()
    object Completed : DownloadState()
    object Failed : DownloadState()
}
