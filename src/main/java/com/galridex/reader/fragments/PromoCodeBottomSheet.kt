/*
 * Builds a bottom sheet from plain views: a text field, an apply button and a list of promo codes.
 * The codes come from the PromoCodeModel and the payable total that newInstance stores in the
 * arguments. A typed code is trimmed and sent to the host activity. Which host method it reaches
 * depends on the host's type.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.models.PromoCodeModel
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.SessionUtility
import adapters.PromoCodeAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import resources.StringRes

/**
 * Lets the user pick one of the order's applicable promo codes (listed by PromoCodeAdapter, whose
 * apply button hands the code on), or type one, and hands it to the host's applyPromoCode (the order
 * details screen, or the billing screen's payment step).
 */
class PromoCodeBottomSheet : BottomSheetDialogFragment() {

    companion object {
        /**
         * The bundle keys written here must match the ones onCreateView reads back, "PROMO_CODES"
         * and "TOTAL_PAYABLE_AMOUNT".
         */
        fun newInstance(promoCodes: PromoCodeModel, total: Double): PromoCodeBottomSheet {
            return PromoCodeBottomSheet().apply {
                arguments = Bundle().apply {
                    putParcelable("PROMO_CODES", promoCodes)
                    putDouble("TOTAL_PAYABLE_AMOUNT", total)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so this is 32 px on every side whatever the screen density.
            setPadding(32, 32, 32, 32)
        }
        val codeInput = EditText(context).apply { hint = getString(StringRes.promo_code) }
        root.addView(codeInput)
        root.addView(MaterialButton(context).apply {
            text = getString(StringRes.apply)
            setOnClickListener { applyPromoCode(codeInput.text.toString().trim()) }
        })
        // The untyped getParcelable is deprecated on newer Android versions, so the warning is
        // suppressed here.
        @Suppress("DEPRECATION")
        val model = arguments?.getParcelable<PromoCodeModel>("PROMO_CODES")
        val session = SessionUtility.getInstance(context)
        root.addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // If the arguments are missing, the adapter gets a total of 0.0 and an empty code
            // list.
            adapter = PromoCodeAdapter(
                requireActivity(), AppPreferences.getCurrencySymbol(session.organisationCurrencyCode), null,
                arguments?.getDouble("TOTAL_PAYABLE_AMOUNT") ?: 0.0, model?.promoCodes ?: ArrayList()
            )
        })
        return root
    }

    /**
     * Blank input returns at once, so the sheet stays open. A host that is neither activity type
     * gets no call, but the sheet is still dismissed.
     */
    private fun applyPromoCode(code: String?) {
        if (code.isNullOrEmpty()) return
        when (val host = activity) {
            is OrderDetailsActivity -> host.applyPromoCode(code)
            is BillingDetailsActivity -> host.paymentFragment?.applyPromoCode(code)
        }
        dismiss()
    }
}
