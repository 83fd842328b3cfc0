/*
 * Shows a bottom sheet of membership plans (yearly, quarterly, monthly), loads the membership from
 * CourseApi, and starts checkout for the card the user taps. Fragment arguments carry the caller's
 * source, an optional recur period to highlight and an auto-select flag. applyPlanStyling reads
 * those arguments and runs first inside populatePlans. populatePlans then hides disabled plans,
 * fills the prices and wires each card to its purchase method. When auto-select is on, the success
 * callback clicks the highlighted card. Each purchase method may stop at the gateway check in
 * isCashfreeBlocked; otherwise it logs analytics, hands off to CheckoutHelper and dismisses the
 * sheet.
 */
package app.membership

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import adapters.BenefitsAdapter
import androidx.core.content.ContextCompat
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.Subscription
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.roundToTwoDecimals
import com.galridex.reader.utility.showLongToast
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.CheckoutHelper
import databinding.MembershipPlansBinding
import resources.ColorRes
import resources.DrawableRes
import resources.StringRes
import resources.StyleResources
import com.galridex.reader.utility.AppPreferences

/**
 * Bottom sheet fragment that owns the plan layout; its view state lives in binding, which
 * onCreateView sets before any other method touches it.
 */
class MembershipPlanDialog : BottomSheetDialogFragment() {

    private lateinit var binding: MembershipPlansBinding

    /**
     * Application-level singleton, used for session data and localized strings.
     */
    private var appLevel = ApplicationLevel.getInstance()

    /**
     * Read once when the fragment object is built, so a later change to the session's gateway is
     * not seen by this instance.
     */
    private val paymentGateway: String = appLevel.getSessionUtility().getOrganisationPaymentGateway()

    private val currencyCode: String = appLevel.getSessionUtility().getOrganisationCurrencyCode()

    /**
     * Comes from the session's multi-currency flag. When it is false, isCashfreeBlocked can stop a
     * purchase.
     */
    private val cashfreeAllowed: Boolean = appLevel.getSessionUtility().isMultiCurrencySupport()

    /**
     * Returns true and shows a localized toast when the flag above is false and the gateway string
     * contains the checked name. Because ignoreCase is false, only the exact lowercase form
     * matches.
     */
    private fun isCashfreeBlocked(paymentGateway: String): Boolean {
        if (!cashfreeAllowed && paymentGateway.contains("cashfree", false)) {
            showLongToast(appLevel.getLocalizedString(StringRes.membership_not_allowed_cashfree,
                "membership_not_allowed_cashfree"))
            return true
        }
        return false
    }
    /**
     * Recur period from the arguments, copied here by applyPlanStyling. fetchMembership reads it
     * to choose which card to click.
     */
    private var selectedPlan: String = ""

    /**
     * Also set by applyPlanStyling. It runs inside populatePlans, before the success callback
     * reads this flag, so the callback never sees the default false by mistake.
     */
    private var autoSelectPlan = false

    companion object {
        /**
         * Builds the fragment with its arguments bundle. A null isAutoSelect is stored as false,
         * so the boolean argument is always present.
         */
        fun newInstance(source: String?, recurPeriod: String? = null, isAutoSelect : Boolean? = false): MembershipPlanDialog {
            val fragment = MembershipPlanDialog()
            val args = Bundle().apply {
                putString(IntentKeys.instance.sourceKey, source)
                putString(IntentKeys.instance.recurPeriodKey, recurPeriod)
                putBoolean(IntentKeys.isFromAiTabExtra, isAutoSelect ?: false)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before onCreateDialog builds the dialog, for the
        // bottom sheet theme to apply.
        setStyle(STYLE_NORMAL, StyleResources.BottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Runs once the dialog is shown and laid out. By then binding exists and peekLayout has a
        // measured height, so the collapsed sheet shows exactly that section.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // Looks up the Material library's bottom sheet container inside the dialog, because
            // the behavior is attached to that container and not to the fragment's own root view.
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from<FrameLayout>(bottomSheet)
            behavior.peekHeight = binding.peekLayout.height
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MembershipPlansBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.text = appLevel.getLocalizedString(StringRes.choose_a_membership_plan, "choose_a_membership_plan")

        binding.closeButton.setOnClickListener { dismiss() }

        // The request starts only after the view exists, since both callbacks touch binding or the
        // dialog.
        fetchMembership()
    }

    private fun fetchMembership() {
        CourseApi.getMembership(object : CourseApi.MembershipCallback {
            override fun onSuccess(membershipModel: MembershipModel) {
                // The response can arrive after the fragment is detached or its view is destroyed.
                // Without this check, populatePlans would write to a dead view, and requireContext
                // would throw.
                if (!isAdded || view == null) return
                populatePlans(membershipModel)
                // Check if autoSelectPlan is true, then select the respective plan card
                if (autoSelectPlan) {
                    // performClick runs the listener that populatePlans just set. With auto-select
                    // on, the purchase flow starts and the sheet closes with no tap from the user.
                    // A recur period that matches none of these labels clicks nothing.
                    when (selectedPlan) {
                        "yearly" -> {
                            binding.yearlyCard.performClick()
                        }
                        "monthly" -> {
                            binding.monthlyCard.performClick()
                        }
                        "quarterly" -> {
                            binding.quarterlyCard.performClick()
                        }
                    }
                }
            }

            override fun onError(error: ApiError?) {
                // The error may be null, so the toast text may be null. dismissAllowingStateLoss
                // avoids a crash if the callback arrives after the fragment's state has been
                // saved.
                showLongToast(error?.message)
                dismissAllowingStateLoss()
            }
        })
    }

    private fun populatePlans(model: MembershipModel) {
        applyPlanStyling(model)

        // Set Title and Image
        binding.membershipTitle.text = model.title
        // Loads the cover image, with DrawableRes.membership_cover as the fallback.
        ImagePicker.loadImage(binding.coverImage, model.coverImageUrl, DrawableRes.membership_cover)
        binding.benefitsList.adapter = BenefitsAdapter(requireContext(), model.benefits)
        binding.benefitsList.minimumHeight = 0

        var totalPlans = 0;
        // Each plan is the first subscription whose period contains the label as a substring. If
        // subscriptions is null, all three plans are null and all three cards are hidden below.
        val yearlyPlan  = model.subscriptions?.find {
            it.subscriptionRecurPeriod.contains("yearly") }
        val quarterlyPlan  = model.subscriptions?.find {
            it.subscriptionRecurPeriod.contains("quarterly") }
        val monthlyPlan  = model.subscriptions?.find {
            it.subscriptionRecurPeriod.contains("monthly") }

        // totalPlans counts the enabled plans and goes to analytics. A plan that is missing or
        // disabled hides its card. Example: only yearly and monthly enabled gives totalPlans = 2,
        // and the quarterly card is GONE.
        if(yearlyPlan?.enabled == true) {
            totalPlans++
        }else{
            binding.yearlyCard.visibility = View.GONE
        }
        if(quarterlyPlan?.enabled == true) {
            totalPlans++
        }else{
            binding.quarterlyCard.visibility = View.GONE
        }
        if(monthlyPlan?.enabled == true) {
            totalPlans++
        }else{
            binding.monthlyCard.visibility = View.GONE
        }
        val source = arguments?.getString(IntentKeys.instance.sourceKey)
        // The listeners capture the final totalPlans and the source argument. The plan object
        // passed on may be null when no subscription matched.
        binding.monthlyCard.setOnClickListener { v -> purchaseMonthly(model, this, totalPlans, source, monthlyPlan, v) }
        binding.yearlyCard.setOnClickListener { v -> purchaseAnnual(model, this, totalPlans, source, yearlyPlan, v) }
        binding.quarterlyCard.setOnClickListener { v -> purchaseQuarterly(model, this, totalPlans, source, quarterlyPlan, v) }

        // Falls back to "INR" when the model has no currency.
        val currencySymbol = AppPreferences.getCurrencySymbol(model.currency ?: "INR")
        // Every subscription writes its card's texts, so if two entries match the same period, the
        // later one's values are shown. The else-if order means a period containing "monthly"
        // never reaches the yearly or quarterly branch.
        model.subscriptions?.forEach { subscription ->
            if(subscription.subscriptionRecurPeriod.contains("monthly")) {
                // The monthly card shows the full amount as is, with no division.
                binding.monthlyPrice.text = currencySymbol + subscription.subscriptionAmount
                // A positive discount shows the badge and the discounted price, and strikes
                // through the original price. A null discount counts as 0.0, so nothing changes.
                if ((subscription.subscriptionDiscount ?: 0.0) > 0.0) {
                    binding.monthlyDiscount.visibility = View.VISIBLE
                    binding.monthlyDiscountedPrice.visibility = View.VISIBLE
                    // toInt truncates the discount, so 12.7 shows as "12" before the localized
                    // suffix.
                    binding.monthlyDiscount.text =  subscription.subscriptionDiscount?.toInt().toString() + appLevel.getLocalizedString(StringRes.per_discount, "per_discount")
                    binding.monthlyPrice.paintFlags = binding.monthlyPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    binding.monthlyDiscountedPrice.text =  currencySymbol + subscription.subscriptionDiscountedAmount + " "
                }
                binding.monthlyTitle.text = appLevel.getLocalizedString(StringRes.monthly, "monthly")
                binding.monthlyPerMonth.text = appLevel.getLocalizedString(StringRes.slash_month, "slash_month")
                binding.monthlyBilling.text = appLevel.getLocalizedString(StringRes.recurring_monthly_billing, "recurring_monthly_billing")
            }else if(subscription.subscriptionRecurPeriod.contains("yearly")) {
                // The yearly price is shown per month: an amount of 1200.0 becomes 1200.0 / 12 =
                // 100.0 before roundToTwoDecimals. A null amount shows 0.0.
                binding.yearlyPrice.text = currencySymbol +  roundToTwoDecimals((subscription.subscriptionAmount?: 0.0)/12)
                if ((subscription.subscriptionDiscount ?: 0.0) > 0.0) {
                    binding.yearlyDiscount.visibility = View.VISIBLE
                    binding.yearlyDiscountedPrice.visibility = View.VISIBLE
                    binding.yearlyDiscount.text = subscription.subscriptionDiscount?.toInt().toString() + appLevel.getLocalizedString(StringRes.per_discount, "per_discount")
                    binding.yearlyPrice.paintFlags = binding.yearlyPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    binding.yearlyDiscountedPrice.text = currencySymbol + roundToTwoDecimals((subscription.subscriptionDiscountedAmount?: 0.0)/12) + " "
                }
                binding.yearlyTitle.text = appLevel.getLocalizedString(StringRes.yearly, "yearly")
                binding.yearlyPerMonth.text = appLevel.getLocalizedString(StringRes.slash_month, "slash_month")
                // The billing line shows the whole yearly total, not the per-month figure. It uses
                // the discounted total when that is above zero and the full amount otherwise.
                if ((subscription.subscriptionDiscountedAmount ?: 0.0) > 0.0) {
                    binding.yearlyBilling.text = appLevel.getLocalizedString(StringRes.billed_yearly, "billed_yearly") + currencySymbol + subscription.subscriptionDiscountedAmount
                }else {
                    binding.yearlyBilling.text = appLevel.getLocalizedString(StringRes.billed_yearly, "billed_yearly") + currencySymbol + subscription.subscriptionAmount
                }
            }else if(subscription.subscriptionRecurPeriod.contains("quarterly")) {
                // The quarterly price is also shown per month: 300.0 / 3 = 100.0 before
                // roundToTwoDecimals.
                binding.quarterlyPrice.text =
                    currencySymbol + roundToTwoDecimals((subscription.subscriptionAmount
                        ?: 0.0) / 3)
                if ((subscription.subscriptionDiscount ?: 0.0) > 0.0) {
                    binding.quarterlyDiscount.visibility = View.VISIBLE
                    binding.quarterlyDiscountedPrice.visibility = View.VISIBLE
                    binding.quarterlyDiscount.text =
                        subscription.subscriptionDiscount?.toInt().toString() + appLevel.getLocalizedString(
                            StringRes.per_discount,
                            "per_discount"
                        )
                    binding.quarterlyPrice.paintFlags = binding.quarterlyPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    binding.quarterlyDiscountedPrice.text =
                        currencySymbol + roundToTwoDecimals((subscription.subscriptionDiscountedAmount
                            ?: 0.0) / 3) + " "
                }
                binding.quarterlyTitle.text = appLevel.getLocalizedString(StringRes.quarterly, "quarterly")
                binding.quarterlyPerMonth.text = appLevel.getLocalizedString(StringRes.slash_month, "slash_month")
                // As with yearly, the billing line shows the undivided quarterly total, preferring
                // the discounted amount when it is positive.
                if ((subscription.subscriptionDiscountedAmount ?: 0.0) > 0.0) {
                    binding.quarterlyBilling.text = appLevel.getLocalizedString(
                        StringRes.billed_every_3_months,
                        "billed_every_3_months"
                    ) + currencySymbol + subscription.subscriptionDiscountedAmount
                }else {
                    binding.quarterlyBilling.text = appLevel.getLocalizedString(
                        StringRes.billed_every_3_months,
                        "billed_every_3_months"
                    ) + currencySymbol + subscription.subscriptionAmount
                }
            }
        }

        // The content is revealed only after every field has been filled, so the user never sees a
        // half-filled card.
        binding.loadingView.visibility = View.GONE
        binding.contentView.visibility = View.VISIBLE

    }


    /**
     * Copies the arguments into selectedPlan and autoSelectPlan. It then either highlights the
     * caller's chosen plan card or, when no plan was chosen, shows the model's recommended badge.
     * The two cases never both apply.
     */
    private fun applyPlanStyling(model: MembershipModel) {
        val planType = arguments?.getString(IntentKeys.instance.recurPeriodKey)
        selectedPlan = planType ?: ""
        autoSelectPlan = arguments?.getBoolean(IntentKeys.isFromAiTabExtra, false) ?: false
        if (!planType.isNullOrEmpty()) {
            // Any non-empty value other than "yearly" or "monthly" falls into the else branch and
            // highlights the quarterly card.
            when (planType) {
                "yearly" -> {
                    // Apply styling for the yearly plan
                    binding.yearlyCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), ColorRes.colorPrimary))
                    binding.yearlyCard.strokeColor = ContextCompat.getColor(requireContext(), ColorRes.colorPrimary)
                    binding.yearlyTitle.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral95))
                    binding.yearlyDiscount.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral95))
                    binding.yearlyDiscountedPrice.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                    binding.yearlyBilling.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral90))
                    binding.yearlyPerMonth.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                    binding.yearlyPrice.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                }
                "monthly" -> {
                    // Apply styling for the monthly plan
                    binding.monthlyCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), ColorRes.colorPrimary))
                    binding.monthlyCard.strokeColor = ContextCompat.getColor(requireContext(), ColorRes.colorPrimary)
                    binding.monthlyTitle.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral95))
                    binding.monthlyDiscount.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral95))
                    binding.monthlyDiscountedPrice.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                    binding.monthlyBilling.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral90))
                    binding.monthlyPerMonth.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                    binding.monthlyPrice.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                }
                else -> {
                    // Apply styling for the quarterly plan
                    binding.quarterlyCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), ColorRes.colorPrimary))
                    binding.quarterlyCard.strokeColor = ContextCompat.getColor(requireContext(), ColorRes.colorPrimary)
                    binding.quarterlyTitle.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral95))
                    binding.quarterlyDiscount.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral95))
                    binding.quarterlyDiscountedPrice.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                    binding.quarterlyBilling.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral90))
                    binding.quarterlyPerMonth.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                    binding.quarterlyPrice.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral99))
                }
            }
        } else {
            // If planType is null or empty, show "Recommended" for the respective recommended plan
            model.recommendedPlan?.takeIf { it.isNotEmpty() }?.let {
                val recommendedText = appLevel.getLocalizedString(StringRes.recommended, "recommended")
                // An unknown recommendedPlan value matches no branch, so no badge is shown.
                when (model.recommendedPlan) {
                    "yearly" -> {
                        binding.yearlyRecommended.text = recommendedText
                        binding.yearlyRecommended.visibility = View.VISIBLE
                    }
                    "monthly" -> {
                        binding.monthlyRecommended.text = recommendedText
                        binding.monthlyRecommended.visibility = View.VISIBLE
                    }
                    "quarterly" -> {
                        binding.quarterlyRecommended.text = recommendedText
                        binding.quarterlyRecommended.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Called from the monthly card's listener, with this fragment passed as dialog. Unless memV1
     * is set, a blocked gateway ends the method after the toast, with no analytics event and no
     * checkout. Otherwise the event is logged, checkout is prepared with the chosen plan, which
     * may be null, and the sheet is dismissed.
     */
    private fun purchaseMonthly(
        model: MembershipModel,
        dialog: MembershipPlanDialog,
        totalPlans: Int,
        source: String?,
        monthlyPlan: Subscription?,
        v: View
    ) {
        if (!model.memV1 && dialog.isCashfreeBlocked(dialog.paymentGateway) )
            return
        // The analytics label here is "monthly". The yearly and quarterly paths send "annual" and
        // "quarter", so reports must use those exact strings.
        AnalyticsHelper.trackMembershipPurchase(
            "monthly",
            totalPlans,
            ApplicationLevel.getInstance().getSessionUtility().isLoggedIn(),
            source,
            model.id
        )
        CheckoutHelper.prepareCheckout(
            dialog.requireActivity(),
            dialog.appLevel.getSessionUtility(),
            monthlyPlan,
            model,
            null
        )
        // Checkout is prepared before this dismiss. dismissAllowingStateLoss avoids an exception
        // if state has already been saved, for example during auto-select.
        dialog.dismissAllowingStateLoss()
    }

    /**
     * Same flow as purchaseMonthly, for the yearly subscription, logged as "annual".
     */
    private fun purchaseAnnual(
        model: MembershipModel,
        dialog: MembershipPlanDialog,
        totalPlans: Int,
        source: String?,
        yearlyPlan: Subscription?,
        v: View
    ) {
        if (!model.memV1 && dialog.isCashfreeBlocked(dialog.paymentGateway) )
            return
        AnalyticsHelper.trackMembershipPurchase(
            "annual",
            totalPlans,
            ApplicationLevel.getInstance().getSessionUtility().isLoggedIn(),
            source,
            model.id
        )
        CheckoutHelper.prepareCheckout(
            dialog.requireActivity(),
            dialog.appLevel.getSessionUtility(),
            yearlyPlan,
            model,
            null
        )
        dialog.dismissAllowingStateLoss()
    }

    /**
     * Same flow as purchaseMonthly, for the quarterly subscription, logged as "quarter".
     */
    private fun purchaseQuarterly(
        model: MembershipModel,
        dialog: MembershipPlanDialog,
        totalPlans: Int,
        source: String?,
        quarterlyPlan: Subscription?,
        v: View
    ) {
        if (!model.memV1 && dialog.isCashfreeBlocked(dialog.paymentGateway) )
            return
        AnalyticsHelper.trackMembershipPurchase(
            "quarter",
            totalPlans,
            ApplicationLevel.getInstance().getSessionUtility().isLoggedIn(),
            source,
            model.id
        )
        CheckoutHelper.prepareCheckout(
            dialog.requireActivity(),
            dialog.appLevel.getSessionUtility(),
            quarterlyPlan,
            model,
            null
        )
        dialog.dismissAllowingStateLoss()
    }

}
