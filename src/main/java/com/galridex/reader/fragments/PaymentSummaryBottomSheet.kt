package com.galridex.reader.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.formatDouble
import databinding.PaymentOptionsBinding
import resources.ColorRes
import resources.DrawableRes
import resources.StringRes
import resources.StyleResources
import callbacks.PaymentCallback
import app.chat2.ProgressViewModel
import com.galridex.reader.utility.roundToTwoDecimals

/**
 * Bottom sheet that lets the user choose between paying directly through the
 * payment gateway and paying via Google Play billing, and shows the amounts for both.
 */
class PaymentSummaryBottomSheet : BottomSheetDialogFragment() {

    // Notified with the selected payment option once the choice is confirmed
    private var paymentListener: PaymentCallback? = null

    // Difference between the Google Play billing amount and the direct payable amount
    private var saveAmount: Double = 0.0
    // Amount payable via Google Play billing
    private var googleBillingAmount: Double = 0.0

    // View Binding for this BottomSheet's layout
    private lateinit var binding: PaymentOptionsBinding
    // ViewModel for managing the selected payment option state
    private lateinit var viewModel: ProgressViewModel

    companion object {
        /**
         * Factory method to create a new instance of [PaymentSummaryBottomSheet]
         * and pass necessary data via a [Bundle].
         *
         * @param totalPayableAmount The amount to be paid directly.
         * @param googleBillingAmount The amount to be paid via Google Play billing.
         * @param paymentGateway The name of the payment gateway.
         * @param currencySymbol The currency symbol.
         * @param digitalCoin The name of the digital currency shown in the promo code message.
         * @param paymentListener The callback notified of the payment choice; may be null.
         */
        fun newInstance(
            totalPayableAmount: Double,
            googleBillingAmount: Double,
            paymentGateway: String,
            currencySymbol: String,
            digitalCoin: String,
            paymentListener: PaymentCallback?
        ): PaymentSummaryBottomSheet {
            val args = Bundle()
            args.putDouble("TOTAL_PAYABLE_AMOUNT", totalPayableAmount)
            args.putDouble("TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT", googleBillingAmount)
            args.putString("PAYMENT_GATEWAY", paymentGateway)
            args.putString("CURRENCY_SYMBOL", currencySymbol)
            args.putString("DIGITAL_COIN", digitalCoin)
            val paymentBottomSheet = PaymentSummaryBottomSheet()
            paymentBottomSheet.arguments = args
            // The listener lives only in this field and is not in the Bundle. When Android
            // recreates the fragment after a configuration change or process death, the field
            // starts out null again. Every call uses ?., so no one is notified in that case.
            paymentBottomSheet.paymentListener = paymentListener // Assign the listener
            return paymentBottomSheet
        }
    }

    /**
     * Formats the savings as a percentage string.
     * @param save The absolute amount saved.
     * @param originalAmount The amount the percentage is taken of.
     * @return Formatted percentage string.
     */
    private fun formatSavePercentage(save: Double, originalAmount: Double): String {
        // Calculate percentage, round it and format it.
        val p = roundToTwoDecimals((save / originalAmount) * 100)
        return formatDouble(p)
    }

    /**
     * Sets up observers on the [viewModel] to react to changes in selection and dialog state.
     */
    private fun observeViewModel() {
        // Handle dialog cancellation (e.g., back button press, outside touch)
        dialog?.setOnCancelListener { onCancelDialog(it) }

        // Dismiss the sheet and close the activity when requested by the ViewModel
        viewModel.isFailed.observe(viewLifecycleOwner) { onDismissRequested(it) }

        // Update the UI based on the selected payment option
        viewModel.isLoadingVisible.observe(viewLifecycleOwner) { updateSelectionUi(it) }

        // Notify the listener when the payment option is confirmed
        viewModel.isCompleted.observe(viewLifecycleOwner) { notifyPaymentSelected(it) }
    }

    /**
     * Handles the dialog's cancellation event (e.g., via back button or outside touch).
     * Finishes the parent activity if it's an [OrderDetailsActivity].
     * @param di The dialog interface.
     */
    private fun onCancelDialog(di: DialogInterface) {
        finishActivity()
    }

    /**
     * Finishes the hosting activity if it's an [OrderDetailsActivity].
     */
    private fun finishActivity() {
        val host = activity
        // Only an OrderDetailsActivity host is finished. Any other host stays open after the sheet
        // goes away.
        if (host is OrderDetailsActivity) {
            host.finish()
        }
    }

    /**
     * Called when the `failed` state of the ViewModel changes.
     * If `it` is true, the dialog is dismissed and the activity is finished.
     * @param it A boolean indicating whether the dismiss was requested.
     */
    private fun onDismissRequested(it: Boolean) {
        if (it){
            // dismiss() does not fire the cancel listener. Because of that, the activity has to be
            // finished explicitly here.
            dialog?.dismiss()
            finishActivity() // Also finish the parent activity
        }
    }

    /**
     * Updates the UI of the radio buttons and summary text based on the
     * currently selected payment option.
     * @param selected `true` if Google Play billing is selected, `false` if direct payment is selected.
     */
    private fun updateSelectionUi(selected: Boolean) {
        if (selected) { // Google Play billing selected
            binding.googlePlayRadio.isChecked = true
            // Highlight Google Play option
            binding.googlePlayOptionLayout.background = ContextCompat.getDrawable(requireContext(), DrawableRes.bg_rounded_corner_blue)
            binding.directPayRadio.isChecked = false
            // De-highlight direct payment option
            binding.directPayOptionLayout.background = ContextCompat.getDrawable(requireContext(), DrawableRes.bg_rounded_corner_grey)
            binding.savingText.text = resources.getString(StringRes.no_additional_saving) // Show "No additional savings"
            binding.savingText.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral50))
            binding.savingText.background = ContextCompat.getDrawable(requireContext(), ColorRes.colorNeutral95)
        } else {  // Direct payment selected
            binding.googlePlayRadio.isChecked = false
            // De-highlight Google Play option
            binding.googlePlayOptionLayout.background = ContextCompat.getDrawable(requireContext(), DrawableRes.bg_rounded_corner_grey)
            binding.directPayRadio.isChecked = true
            // Highlight direct payment option
            binding.directPayOptionLayout.background = ContextCompat.getDrawable(requireContext(), DrawableRes.bg_rounded_corner_blue)
            // The percentage is taken of the Google Play amount, not the direct amount. For
            // example, 120 via Google Play and 100 direct gives a saving of 20, which is about
            // 16.67% before roundOff. A Google Play amount of 0 makes the division give NaN or
            // Infinity.
            val save = formatSavePercentage(saveAmount, googleBillingAmount)
            binding.savingText.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.save_percentage, "save_percentage", "$save%") // Show savings percentage
            binding.savingText.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorCheckGreen))
            binding.savingText.background = ContextCompat.getDrawable(requireContext(), ColorRes.colorCheckGreen50)
        }
    }

    /**
     * Notifies the registered [paymentListener] of the selected option and dismisses the sheet.
     * @param it `true` if the selection has been confirmed, `false` otherwise.
     */
    private fun notifyPaymentSelected(it: Boolean) {
        if (it) {
            // This requires loading to hold a value whenever completed turns true. Otherwise the
            // !! throws. The value passed is true for Google Play billing and false for direct
            // payment.
            paymentListener?.onPaymentOptionSelected(viewModel.isLoadingVisible.value!!)
            // The sheet closes only after the listener has been called. If the listener is null,
            // the sheet still closes.
            dialog?.dismiss()
        }
    }

    /**
     * Called when the dialog is shown. Sets the peek height of the bottom sheet
     * to the height of the content layout.
     * @param dialogInterface The dialog interface.
     */
    private fun setPeekHeightOnShow(dialogInterface: DialogInterface) {
        // The cast assumes super.onCreateDialog returned a BottomSheetDialog. It throws if the
        // sheet container is missing.
        val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // This runs on show because contentLayout has been measured by then. Read earlier, its
        // height would still be 0.
        bottomSheetBehavior.peekHeight = binding.contentLayout.height
    }

    /**
     * Populates the static views in the bottom sheet with data passed via arguments
     * and labels from [ApplicationLevel].
     */
    private fun populateViews() {
        val application = ApplicationLevel.getInstance()

        val currencySymbol = arguments?.getString("CURRENCY_SYMBOL")
        // getDouble returns 0.0 for a missing key. It returns null only when arguments itself is
        // null.
        val payablePrice = arguments?.getDouble("TOTAL_PAYABLE_AMOUNT")
        // Store Google Billing amount for later calculation
        googleBillingAmount = arguments?.getDouble("TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT") ?: 0.0
        // Set saving amount: Google Billing amount - direct payable amount
        saveAmount = googleBillingAmount - (payablePrice ?: 0.0)

        // Set the "Save X" message
        val formattedSaveAmount = formatDouble(roundToTwoDecimals(saveAmount))
        // If the currency symbol argument is null, the string template renders the text "null" in
        // front of the amount.
        binding.saveAmountText.text = application.getLocalizedString(StringRes.save_amount, "save_amount","$currencySymbol$formattedSaveAmount")

        // Set the "Pay directly via X" message
        binding.directPayTitleText.text = application.getLocalizedString(StringRes.pay_directly_via, "pay_directly", arguments?.getString("PAYMENT_GATEWAY"))

        // Display payable amount for direct payment
        val formattedPayablePrice = formatDouble(roundToTwoDecimals(payablePrice ?: 0.0))
        binding.directPayAmountText.text = application.getLocalizedString(StringRes.payable_amount, "payable_amount", currencySymbol, formattedPayablePrice)

        // Display payable amount for Google Billing
        val formattedGoogleBillingAmount = formatDouble(roundToTwoDecimals(googleBillingAmount))
        binding.googlePlayAmountText.text = application.getLocalizedString(StringRes.payable_amount, "payable_amount", currencySymbol,formattedGoogleBillingAmount)
        binding.googlePlayTitleText.text = application.getLocalizedString(StringRes.pay_via_google_play, "google_billing_pay")

        // Set the promo code message
        val msg = application.getLocalizedString(StringRes.default_payment_msg1, "promocode_applicable", arguments?.getString("DIGITAL_COIN"))

        binding.promoCodeText.text = msg
        binding.directPaySupportedMethodText.text = application.getLocalizedString(StringRes.play_with_supported_method, "supported_method")
        binding.earnPlayPointsText.text = application.getLocalizedString(StringRes.billing_payment_msg1, "earn_play_points")
        binding.googlePlaySupportedMethodText.text = application.getLocalizedString(StringRes.play_with_supported_method, "supported_method")
        binding.proceedButton.text = application.getLocalizedString(StringRes.proceed_to_payment, "proceed_to_payment")
    }

    /**
     * Called when the fragment is first created.
     * Sets the dialog style to [StyleResources.BottomSheetDialog].
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created. That is why it is called in
        // onCreate and not later.
        setStyle(DialogFragment.STYLE_NORMAL, StyleResources.BottomSheetDialog)
    }

    /**
     * Called when the dialog is created. Sets an [OnShowListener] to adjust peek height.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Setting this here, before the dialog is shown, makes sure the listener is in place for
        // the first show.
        dialog.setOnShowListener { setPeekHeightOnShow(it) } // Add listener to adjust peek height when dialog is shown
        return dialog
    }

    /**
     * Inflates the layout for this BottomSheetDialog.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = PaymentOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Called after the view has been created. Sets up ViewModel, view binding with ViewModel,
     * populates static data, and observes ViewModel for dynamic UI updates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Initialize ViewModel scoped to the fragment
        viewModel = ViewModelProvider(this)[ProgressViewModel::class.java]
        // This needs binding to be inflated already, which onCreateView guarantees.
        binding.setViewModel(viewModel) // Bind ViewModel to layout
        // This must run before observeViewModel. It sets saveAmount and googleBillingAmount, which
        // updateSelectionUi reads when the first value is delivered.
        populateViews() // Set initial static text and data
        observeViewModel() // Start observing ViewModel LiveData
    }
}
