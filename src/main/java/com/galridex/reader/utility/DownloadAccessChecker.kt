/*
 * Extension predicates that grant download access to an AccessResource when either of two statuses
 * from its details matches.
 */
package com.galridex.reader.utility

import access.AccessResource
import access.AccessStatus

// Checks the inherited status and the resource's own status
object DownloadAccessChecker {

    fun AccessResource.isAllowed(): Boolean {
        val inheritedStatus = details.access.inherited.status
        val ownStatus = details.access.status
        // A single ALLOWED is enough, so an ALLOWED own status overrides any other inherited
        // status, and the reverse.
        return inheritedStatus == AccessStatus.ALLOWED ||
                ownStatus == AccessStatus.ALLOWED
    }

    fun AccessResource.canRequest(): Boolean {
        val inheritedStatus = details.access.inherited.status
        val ownStatus = details.access.status
        return inheritedStatus == AccessStatus.CAN_REQUEST ||
                ownStatus == AccessStatus.CAN_REQUEST
    }
}
