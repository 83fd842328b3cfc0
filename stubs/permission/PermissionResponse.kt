// Stands in for the runtime-permission library's result (not served): which asked permissions were granted and which denied.
package permission

class PermissionResponse(
    private val granted: List<String>,
    private val denied: List<String>
) {
    fun grantedPermissions(): List<String> = granted

    fun deniedPermissions(): List<String> = denied
}
