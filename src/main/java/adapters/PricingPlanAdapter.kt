/*
 * Shows a selectable list of purchase plans, one card per ProductVariantOld, and reports the
 * chosen plan to a PlanSelectionListener. Each card is drawn from the variant's first validity
 * variant, and its pricingPlanType picks the layout: free, recurring, instalment, one-time, or any
 * other value. The selection state lives on the items themselves in isSelected. A tap on the card
 * or its radio button clears every flag, sets the tapped one, calls the listener and rebinds the
 * whole list, so the highlight and radio checks follow. The constructor preselects the first item
 * without calling the listener.
 */
package adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.ProductVariantOld
import com.galridex.reader.entities.ValidityVariantOld
import com.galridex.reader.fragments.PlanSelectionListener
import com.galridex.reader.utility.SessionUtility
import resources.ColorRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * The items list is changed in place through isSelected. expiredPlanId is matched case-sensitively
 * against each variant's id to decide which card shows the expired badge.
 */
class PricingPlanAdapter(
    private val context: Context,
    val items: ArrayList<ProductVariantOld>,
    private val currencySymbol: String,
    private val listener: PlanSelectionListener,
    private val expiredPlanId: String,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val applicationLevel = ApplicationLevel.getInstance()
    private val sessionUtility = SessionUtility.getInstance(context)

    /**
     * Resolved once at construction and reused for every card that shows a tax-exclusive price.
     */
    private val excludingTaxesText = applicationLevel.getString(StringRes.excluding_taxes, "excluding_taxes")

    /**
     * Holds the validity variant of the card being bound; it is reassigned at the start of each
     * onBindViewHolder and read only within that call.
     */
    private lateinit var currentValidity: ValidityVariantOld

    init {
        // The first plan starts out selected
        if (items.size > 0) {
            // Only the flag is set here; onPlanSelected is not called for this default choice, and
            // an empty list starts with nothing selected.
            items[0].isSelected = true
        }
    }

    /**
     * Keeps a single selection by clearing every flag before setting the tapped one. The listener
     * then gets the tapped variant, and notifyDataSetChanged rebinds all cards so stroke colours
     * and radio states match.
     */
    private fun selectItem(position: Int) {
        for (item in items) {
            item.isSelected = false
        }
        items[position].isSelected = true
        listener.onPlanSelected(items[position])
        notifyDataSetChanged()
    }

    /**
     * Called from onBindViewHolder only for the variant whose id matches expiredPlanId.
     */
    private fun showExpiredBadge(holder: PricingPlanViewHolder) {
        holder.expiredView.visibility = View.VISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(LayoutRes.pricing_plan_item_new, parent, false)
        return PricingPlanViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The id is simply the adapter position, so it changes if items are reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every variant needs at least one validity variant, since only validityVariants[0] is read;
     * an empty list throws here.
     */
    override fun onBindViewHolder(rawHolder: RecyclerView.ViewHolder, position: Int) {
        val pricingPlanViewHolder = rawHolder as PricingPlanViewHolder
        val productVariant = items[position]
        currentValidity = productVariant.validityVariants[0]
        if (expiredPlanId.equals(productVariant.id, false)) {
            showExpiredBadge(pricingPlanViewHolder)
        }
        pricingPlanViewHolder.planNameView.text = productVariant.productType
        pricingPlanViewHolder.planSubTextView.text = currentValidity.label
        // FREE cards show only the localized free text as details; the fee, trial and total rows
        // are hidden.
        if (currentValidity.pricingPlanType == "FREE") {
            pricingPlanViewHolder.planDetailsView.text = applicationLevel.getString(StringRes.free, "free")
            pricingPlanViewHolder.setupFeeLabel.visibility = View.GONE
            pricingPlanViewHolder.freeTrialLabel.visibility = View.GONE
            pricingPlanViewHolder.planTotalView.visibility = View.GONE
        } else if (currentValidity.pricingPlanType == "RECURRING") {
            // A recurring plan hides the total row, and its details line uses priceWithoutTax when
            // that is set, otherwise price.
            pricingPlanViewHolder.planTotalView.visibility = View.GONE
            val priceWithoutTax = currentValidity.priceWithoutTax
            // "Every month" is shown as "/ month" after the price
            if (priceWithoutTax == null) {
                // With symbol "$", price "9.99" and label "Every month", this yields "$9.99/
                // month".
                pricingPlanViewHolder.planDetailsView.text = currencySymbol + currentValidity.price + currentValidity.label.replace(
                    "Every",
                    "/"
                )
            } else {
                // The tax-exclusive amount is shown with the localized excluding-taxes note in
                // small text on a second line, parsed as HTML.
                pricingPlanViewHolder.planDetailsView.text = Html.fromHtml(
                    currencySymbol + priceWithoutTax + currentValidity.label.replace(
                        "Every",
                        "/"
                    ) + "<br/> <small>" + excludingTaxesText + "</small>"
                )
            }
            // The trial label takes trialDays through the localized free_trial text and appears
            // only for free-trial plans; otherwise it is hidden so a reused view does not keep it.
            if (currentValidity.isFreeTrial) {
                pricingPlanViewHolder.freeTrialLabel.text =
                    applicationLevel.getLocalizedString(
                        StringRes.free_trial, "free_trial", currentValidity.trialDays
                    )
                pricingPlanViewHolder.freeTrialLabel.visibility = View.VISIBLE
            } else {
                pricingPlanViewHolder.freeTrialLabel.visibility = View.GONE
            }
            // The setup fee is compared as a string, so only exactly "0" hides the label; any
            // other value is shown with the currency symbol.
            if (currentValidity.setupFee != "0") {
                pricingPlanViewHolder.setupFeeLabel.text = applicationLevel.getLocalizedString(
                    StringRes.set_up_fee, "set_up_fee", currencySymbol, currentValidity.setupFee
                )

                pricingPlanViewHolder.setupFeeLabel.visibility = View.VISIBLE
            } else {
                pricingPlanViewHolder.setupFeeLabel.visibility = View.GONE
            }
        } else if (currentValidity.pricingPlanType == "INSTALMENT") {
            // Instalment plans show the per-payment price times the number of payments, plus a
            // total row built from oneTimePrice.
            pricingPlanViewHolder.planTotalView.visibility = View.VISIBLE
            var period = ""
            // recurPeriod is matched exactly and case-sensitively. Values other than "monthly" or
            // "weekly" leave no unit, so 4 payments give " x 4".
            if (currentValidity.recurPeriod.equals("monthly")) {
                period = " months"
            } else if (currentValidity.recurPeriod.equals("weekly")) {
                period = " weeks"
            }


            // For example, totalPayments 3 with "monthly" gives " x 3 months", so price "10" with
            // symbol "$" shows "$10 x 3 months".
            val each = " x " + currentValidity.totalPayments + period
            // When the session's coursesV2 flag is on, the localized pay-in-instalments text
            // replaces the plan name set above; a missing flag counts as false.
            if (sessionUtility.getResponseFlagOr("coursesV2", false)) {
                pricingPlanViewHolder.planNameView.text = applicationLevel.getString(StringRes.pay_in_instalments, "pay_in_instalments")
            }
            pricingPlanViewHolder.setupFeeLabel.visibility = View.GONE
            pricingPlanViewHolder.freeTrialLabel.visibility = View.GONE
            val priceWithoutTax = currentValidity.priceWithoutTax
            if (priceWithoutTax == null) {
                pricingPlanViewHolder.planDetailsView.text =
                    currencySymbol + currentValidity.price + each
            } else {
                pricingPlanViewHolder.planDetailsView.text = Html.fromHtml(
                    currencySymbol + priceWithoutTax + " " + each + "<br/> <small>" + excludingTaxesText + "</small>"
                )
            }
            // The total row uses oneTimePrice directly rather than multiplying price by
            // totalPayments.
            pricingPlanViewHolder.planTotalView.text = applicationLevel.getString(StringRes.total, "total") + ": " + currencySymbol + currentValidity.oneTimePrice
        } else if (currentValidity.pricingPlanType == "ONE_TIME") {
            pricingPlanViewHolder.planTotalView.visibility = View.GONE
            pricingPlanViewHolder.setupFeeLabel.visibility = View.GONE
            pricingPlanViewHolder.freeTrialLabel.visibility = View.GONE
            // With coursesV2 on, the generic one-time-payment name is used only when the variant
            // has no productType of its own.
            if (sessionUtility.getResponseFlagOr("coursesV2", false) && productVariant.productType.isNullOrEmpty()) {
                pricingPlanViewHolder.planNameView.text = applicationLevel.getString(StringRes.one_time_payment, "one_time_payment")
            }
            val priceWithoutTax = currentValidity.priceWithoutTax
            if (priceWithoutTax == null) {
                pricingPlanViewHolder.planDetailsView.text = currencySymbol + currentValidity.price
            } else {
                pricingPlanViewHolder.planDetailsView.text = Html.fromHtml(
                    currencySymbol + priceWithoutTax + "<br/> <small>" + excludingTaxesText + "</small>"
                )
            }
        } else {
            // Any other plan type is shown like a one-time price, with no name override.
            pricingPlanViewHolder.planTotalView.visibility = View.GONE
            pricingPlanViewHolder.setupFeeLabel.visibility = View.GONE
            pricingPlanViewHolder.freeTrialLabel.visibility = View.GONE
            val priceWithoutTax = currentValidity.priceWithoutTax
            if (priceWithoutTax == null) {
                pricingPlanViewHolder.planDetailsView.text = currencySymbol + currentValidity.price
            } else {
                pricingPlanViewHolder.planDetailsView.text = Html.fromHtml(
                    currencySymbol + priceWithoutTax + "<br/> <small>" + excludingTaxesText + "</small>"
                )
            }
        }
        // Both branches set the stroke colour and the radio state, so a reused holder never keeps
        // a previous card's selection look.
        if (productVariant.isSelected) {
            pricingPlanViewHolder.cardMain.strokeColor = ContextCompat.getColor(context, ColorRes.colorPrimary)
            pricingPlanViewHolder.radioButton.isChecked = true
        } else {
            pricingPlanViewHolder.cardMain.strokeColor = ContextCompat.getColor(context, ColorRes.dark_grey)
            pricingPlanViewHolder.radioButton.isChecked = false
        }
        // Both listeners capture the position passed to this bind call and lead to the same
        // selection logic.
        pricingPlanViewHolder.itemView.setOnClickListener { onPlanClicked(position) }
        pricingPlanViewHolder.radioButton.setOnClickListener { onRadioClicked(position) }
    }

    private fun onPlanClicked(position: Int) {
        selectItem(position)
    }

    private fun onRadioClicked(position: Int) {
        selectItem(position)
    }

    /**
     * Looks up every row view once when the holder is created; each cast expects the widget type
     * used in pricing_plan_item_new.
     */
    inner class PricingPlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val parentContainer = itemView.findViewById<View>(IdRes.parent_container) as LinearLayoutCompat
        val cardMain = itemView.findViewById<View>(IdRes.card_main) as MaterialCardView
        val planNameView = itemView.findViewById<View>(IdRes.plan_name_textview) as AppCompatTextView
        val planSubTextView = itemView.findViewById<View>(IdRes.plan_sub_text_textview) as AppCompatTextView
        val planDetailsView = itemView.findViewById<View>(IdRes.plan_details_textview) as AppCompatTextView
        val planTotalView = itemView.findViewById<View>(IdRes.plan_total_amount) as AppCompatTextView
        val freeTrialLabel = itemView.findViewById<View>(IdRes.free_trial_label) as AppCompatTextView
        val expiredView = itemView.findViewById<View>(IdRes.tvExpired) as TextView
        val setupFeeLabel = itemView.findViewById<View>(IdRes.setup_fee_label) as AppCompatTextView
        val radioButton = itemView.findViewById<View>(IdRes.pricing_plan_radio_button) as AppCompatRadioButton
    }
}
