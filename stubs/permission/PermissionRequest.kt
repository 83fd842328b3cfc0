// Stands in for the runtime-permission library's request (not served): asks the platform for permissions through a headless fragment and reports the answer.
package permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class PermissionRequest private constructor(private val activity: FragmentActivity?) {

    private var permissions: List<String> = emptyList()
    private var accepted: ((PermissionResponse) -> Unit)? = null
    private var denied: ((PermissionResponse) -> Unit)? = null

    fun request(permissions: List<String>): PermissionRequest = apply { this.permissions = permissions }

    fun onAccepted(block: (PermissionResponse) -> Unit): PermissionRequest = apply { accepted = block }

    fun onDenied(block: (PermissionResponse) -> Unit): PermissionRequest = apply { denied = block }

    /**
     * Answers at once when every permission is already granted; otherwise the platform asks the
     * user and the answer arrives later, on the accepted or the denied callback.
     */
    fun ask() {
        val host = activity ?: return
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(host, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            accepted?.invoke(PermissionResponse(permissions, emptyList()))
            return
        }
        val fragment = AskFragment()
        fragment.request = this
        host.supportFragmentManager.beginTransaction().add(fragment, AskFragment.TAG).commitNowAllowingStateLoss()
        fragment.requestPermissions(missing.toTypedArray(), AskFragment.REQUEST_CODE)
    }

    private fun deliver(deniedNow: List<String>) {
        val response = PermissionResponse(permissions.filter { it !in deniedNow }, deniedNow)
        if (deniedNow.isEmpty()) accepted?.invoke(response) else denied?.invoke(response)
    }

    /** Receives the platform's answer and hands it back to its request. */
    class AskFragment : Fragment() {
        internal var request: PermissionRequest? = null

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            request?.deliver(denied)
        }

        companion object {
            const val TAG = "permission.AskFragment"
            const val REQUEST_CODE = 24
        }
    }

    companion object {
        @JvmStatic
        fun forActivity(activity: FragmentActivity?): PermissionRequest = PermissionRequest(activity)
    }
}
