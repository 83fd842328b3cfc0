// Stands in for the runtime-permission library's Kotlin task (not served): starts the request at once; the caller adds what happens on denial.
package fragment.permissions

import permission.PermissionRequest
import permission.PermissionResponse

class PermissionTask(private val request: PermissionRequest) {

    init {
        request.ask()
    }

    fun onDenied(block: (PermissionResponse) -> Unit): PermissionTask {
        request.onDenied(block)
        return this
    }
}
