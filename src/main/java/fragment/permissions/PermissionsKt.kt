/*
 * Wraps the PermissionRequest builder in extension functions so a fragment or an activity can ask
 * for permissions in one call, getting back a PermissionTask on which the denial handler is
 * attached.
 */
package fragment.permissions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import permission.PermissionRequest
import permission.PermissionResponse

fun Fragment.askPermissions(permissions: Array<String>, acceptedblock: (PermissionResponse) -> Unit): PermissionTask {
    // The request is built for the fragment's host activity, not for the fragment itself.
    val request = PermissionRequest.forActivity(activity).request(permissions.toList()).onAccepted(acceptedblock)
    return PermissionTask(request)
}

fun FragmentActivity.askPermissions(permissions: Array<String>, acceptedblock: (PermissionResponse) -> Unit): PermissionTask {
    val request = PermissionRequest.forActivity(this).request(permissions.toList()).onAccepted(acceptedblock)
    return PermissionTask(request)
}
