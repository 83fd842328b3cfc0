/*
 * Gson fills these mutable fields from a live class's state, and any key the server leaves out
 * stays null.
 */
package com.galridex.reader.models

/** The state of a live class and the messages shown before and after it. */
class LiveClassResource {
    var isLive: Boolean? = null
    var streamEnded: Boolean? = null
    var preClassMessage: String? = null
    var postClassMessage: String? = null
    var courseAssetType: String? = null
    var whiteboardPDFLink: String? = null
}
