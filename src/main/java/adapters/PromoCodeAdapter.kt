/*
 * Lists promo codes, one card per PromoCodeModel, and passes a tapped code to the hosting screen.
 * Each card shows the code and a savings amount computed from the cart total and the code's
 * discounted amount. It also shows a localized HTML description of the percentage and cap, and a
 * recommended badge for the applied code when more than one code is listed. The activity's type
 * decides where Apply goes: to OrderDetailsActivity directly, or to BillingDetailsActivity's
 * payment fragment.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.models.PromoCodeModel as ApplicablePromoCodesItem
import com.galridex.reader.utility.formatDouble
import com.galridex.reader.utility.AppPreferences
import databinding.PromoCodeItemBinding
import resources.StringRes

/**
 * appliedCode is compared case-sensitively with each item's code to place the recommended badge.
 */
class PromoCodeAdapter(
    private val activity: Activity,
    private val currencySymbol: String,
    private val appliedCode: String?,
    private val cartTotal: Double,
    private val promoItems: ArrayList<ApplicablePromoCodesItem>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private val tag = "PromoCodeAdapter"

    private val appLevel = ApplicationLevel.getInstance()
    /**
     * Inflates with the activity's inflater rather than the parent's context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromoCodeViewHolder {
        val binding = PromoCodeItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        return PromoCodeViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return promoItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as PromoCodeViewHolder, position)
    }

    /**
     * Any activity that is not OrderDetailsActivity is cast to BillingDetailsActivity, so the
     * adapter must be hosted by one of these two. On the billing path nothing happens when
     * paymentFragment is null.
     */
    private fun onApplyClicked(item: ApplicablePromoCodesItem) {
        if (activity is OrderDetailsActivity) {
            (activity as OrderDetailsActivity).applyPromoCode(item.code)
        } else {
            (activity as BillingDetailsActivity).paymentFragment?.applyPromoCode(item.code)
        }
    }

    /**
     * Sets the fixed button and badge texts again on every bind.
     */
    private fun bindStaticLabels(holder: PromoCodeViewHolder) {
        holder.binding.recommendedLabel.text =
            appLevel.getString(StringRes.recommended, "recommended")
        holder.binding.applyButton.text = appLevel.getString(StringRes.apply, "apply")
    }

    fun bindItem(
        holder: PromoCodeViewHolder,
        position: Int,
    ) {
        bindStaticLabels(holder)
        val item = promoItems[position]
        holder.binding.codeText.text = item.code
        // Savings are cartTotal minus discountedAmount, with a missing discountedAmount counted as
        // 0.0. For example, cartTotal 100.0 and discountedAmount 80.0 pass 20.0 to formatDouble.
        holder.binding.saveText.text =
            "${appLevel.getString(StringRes.save, "save")} $currencySymbol${
                formatDouble(cartTotal.minus(item.discountedAmount ?: 0.0))
            }"
        // The applied code is only marked as recommended when there are other codes to choose from
        if (item.code.equals(appliedCode, false) && promoItems.size > 1) {
            holder.binding.recommendedLabel.visibility = View.VISIBLE
        } else {
            holder.binding.recommendedLabel.visibility = View.GONE
        }
        // Builds the description as HTML in this order: the localized use text, the code in bold,
        // the up-to text, the percentage with the off text in bold, then the max discount label
        // and the capped amount in bold.
        with(AppPreferences) { holder.binding.txtDescription.setHtmlText(
            "${appLevel.getString(StringRes.use, "use")} <b>${item.code}</b> ${
                appLevel.getString(
                    StringRes.and_get_upto,
                    "and_get_upto"
                )
            } <b>${formatDouble(item.discountValue)}% ${
                appLevel.getString(
                    StringRes.off,
                    "off"
                )
            }</b>. ${appLevel.getString(StringRes.max_discount, "max_discount")}: <b>$currencySymbol${
                formatDouble(
                    item.maxDiscountValue
                )
            }</b>",
        ) }
        // Each bind replaces the click listener, so it always applies the item at this position.
        holder.binding.applyButton.setOnClickListener {
            onApplyClicked(item)
        }
    }

    class PromoCodeViewHolder(val binding: PromoCodeItemBinding) :
        RecyclerView.ViewHolder(binding.root)
}
