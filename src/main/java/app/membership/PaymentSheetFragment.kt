/*
 * A bottom sheet, built in code, that offers two ways to log in before checkout. Each button
 * dismisses the sheet and then calls the matching Listener method. The host creates the sheet with
 * newInstance, which packs the item id and recording flag into the arguments, and must call
 * setListener before the user taps.
 */
package app.membership

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import resources.StringRes

/**
 * Asks a logged-out user to log in before paying for the item in "ITEM_ID": with the login screen
 * or with an email code; the host does the login through its [Listener].
 */
class PaymentSheetFragment : BottomSheetDialogFragment() {

    /**
     * The host implements this to start the chosen login flow. It is told only which route was
     * picked, not the item.
     */
    interface Listener {
        fun onLoginRequested()
        fun onEmailLoginRequested()
    }

    /**
     * Null until setListener is called. A tap with no listener only dismisses the sheet.
     */
    private var listener: Listener? = null

    companion object {
        /**
         * The values are kept in the arguments bundle under ITEM_ID and IS_RECORDING, so they
         * survive the fragment being recreated.
         */
        fun newInstance(itemId: String, isRecording: Boolean): PaymentSheetFragment {
            return PaymentSheetFragment().apply {
                arguments = Bundle().apply {
                    putString("ITEM_ID", itemId)
                    putBoolean("IS_RECORDING", isRecording)
                }
            }
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // These are raw pixels, not dp, so the padding looks smaller on denser screens.
            setPadding(32, 32, 32, 32)
        }
        root.addView(TextView(context).apply { text = getString(StringRes.login_alert_on_checkout) })
        root.addView(MaterialButton(context).apply {
            text = getString(StringRes.login)
            setOnClickListener {
                // The sheet is dismissed first and the host is told afterwards, so the host's
                // login screen opens with the sheet already going away.
                dismiss()
                listener?.onLoginRequested()
            }
        })
        root.addView(MaterialButton(context).apply {
            text = getString(StringRes.login_with_email)
            setOnClickListener {
                dismiss()
                listener?.onEmailLoginRequested()
            }
        })
        return root
    }
}
