/*
 * Starts a membership subscription checkout. prepareCheckout first settles which payment gateway,
 * currency code and currency symbol apply, using the organisation JSON stored in the session and,
 * optionally, its per-country or multi-currency entries. It stops with a toast when these cannot
 * match the membership's currency (and, outside memV1, the subscription's gateway). Otherwise it
 * derives the amount, MRP, discount, title and signing need, and calls startCheckout.
 * startCheckout packs them into an item JSON and a BookEntity, then opens OrderDetailsActivity
 * when the checkoutV2 flag is set, opens BillingDetailsActivity for a logged-in user, or else
 * keeps the plan and asks the user to log in.
 */
package com.galridex.reader.utility

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.entities.Subscription
import org.json.JSONException
import org.json.JSONObject
import resources.StringRes

object CheckoutHelper{
    /**
     * JSONObject.put throws JSONException for a NaN or infinite double, so a bad amount or mrp
     * aborts here before any screen opens.
     */
    @Throws(JSONException::class)
    fun startCheckout(
        activity: Activity, id: String, amount: Double, mrp: Double,
        discount: String, title: String,
        currency: String,
        currencyCode: String,
        paymentGateway: String,
        subscriptionDetails: Subscription?,
        isMembership: Boolean,
        existingSubId: String?,
        signRequired: Boolean?
    ) {
        // Without subscription details or a gateway on them, nothing is built; only a toast is
        // shown.
        if (subscriptionDetails == null || subscriptionDetails.paymentGateway == null) {
            Toast.makeText(activity, ApplicationLevel.getInstance().getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT)
                .show()
            return
        }
        val itemObject = JSONObject()
        // The item is always sent as a membership subscription with quantity "1", whatever the
        // plan; the interval and period come from the subscription.
        itemObject.put("type", "membership")
        itemObject.put("price", amount)
        itemObject.put("mrp", mrp)
        itemObject.put("discount", discount)
        itemObject.put("id", id)
        itemObject.put("title", title)
        itemObject.put("description", title)
        itemObject.put("isSubscription", true)
        itemObject.put("quantity", "1")
        itemObject.put("recurInterval", subscriptionDetails.subscriptionInterval)
        itemObject.put("recurPeriod", subscriptionDetails.subscriptionRecurPeriod)

        if (existingSubId != null) {
            itemObject.put("existingSubId", existingSubId)
        }

        // memV1 takes priority, so a membership item never carries a gateway plan id. The gateway
        // is read from subscriptionDetails, not from the paymentGateway parameter; for example,
        // isMembership false with "stripe" adds stripePlanId, and any other gateway value adds no
        // plan id.
        if (isMembership) {
            itemObject.put("memV1", true)
        } else if (subscriptionDetails.paymentGateway == "razorpay") {
            itemObject.put("razorpayPlanId", subscriptionDetails.subscriptionPlanId)
        } else if (subscriptionDetails.paymentGateway == "stripe") {
            itemObject.put("stripePlanId", subscriptionDetails.subscriptionPlanId)
        } else if (subscriptionDetails.paymentGateway == "cashfree") {
            itemObject.put("cashfreePlanId", subscriptionDetails.subscriptionPlanId)
        }

        // Prices become strings here, so an amount of 499.0 is stored as "499.0"; bookJsonObject
        // keeps the item JSON text for the next screen.
        val bookEntity = BookEntity()
        bookEntity.courseType = "membership"
        bookEntity.bookId = id
        bookEntity.category = "membership"
        bookEntity.price = amount.toString()
        bookEntity.setupFee = "0"
        bookEntity.mrp = mrp.toString()
        bookEntity.discount = discount
        bookEntity.bookJsonObject = itemObject.toString()

        val sessionUtility = SessionUtility.getInstance(activity)
        val intentKeys = IntentKeys.instance

        // The checkoutV2 flag is checked before login, so with it on OrderDetailsActivity opens
        // even for a user who is not logged in.
        if (sessionUtility.getResponseFlagOr("checkoutV2", false)) {
            // Fields not set above, such as finalGstRate, isFreeTrial and trialDays, pass along
            // whatever defaults BookEntity has.
            val orderEntity = ShoppingCartOrderEntity()
            orderEntity.itemJsonObject = bookEntity.bookJsonObject
            orderEntity.finalGstRate = bookEntity.finalGstRate
            orderEntity.discount = bookEntity.discount
            orderEntity.mrp = bookEntity.mrp
            orderEntity.setSubTotal(bookEntity.price)
            orderEntity.itemId = bookEntity.bookId
            orderEntity.category = bookEntity.category
            orderEntity.courseType = bookEntity.courseType
            orderEntity.setFreeTrial(bookEntity.isFreeTrial)
            orderEntity.trialDays = bookEntity.trialDays
            orderEntity.setupFee = bookEntity.setupFee
            orderEntity.recurringCheckoutV2 = true
            // A null signRequired is treated as not required.
            orderEntity.signRequired = signRequired ?: false

            val intent = Intent(activity, OrderDetailsActivity::class.java)
            intent.putExtra("ITEM", orderEntity)
            intent.putExtra(intentKeys.currencyCodeKey, currencyCode)
            intent.putExtra(intentKeys.subscriptionDetailsKey, subscriptionDetails)
            intent.putExtra(intentKeys.membershipIdKey, id)
            intent.putExtra("PAYMENT_GATEWAY", paymentGateway)
            // The currency code goes into the intent twice, under the IntentKeys key and under
            // "currency_code", in both branches.
            intent.putExtra("currency_code", currencyCode)
            intent.putExtra("CURRENCY_SYMBOL", currency)
            intent.putExtra("mem_v1", isMembership)
            activity.startActivity(intent)

        } else if (sessionUtility.isLoggedIn) {
            // Without checkoutV2, a logged-in user gets the BookEntity itself rather than an order
            // entity.
            val intent = Intent(activity, BillingDetailsActivity::class.java)
            intent.putExtra("ITEM", bookEntity)
            intent.putExtra(intentKeys.currencyCodeKey, currencyCode)
            intent.putExtra(intentKeys.subscriptionDetailsKey, subscriptionDetails)
            intent.putExtra(intentKeys.membershipIdKey, id)
            intent.putExtra("PAYMENT_GATEWAY", paymentGateway)
            intent.putExtra("currency_code", currencyCode)
            intent.putExtra("CURRENCY_SYMBOL", currency)
            intent.putExtra("mem_v1", isMembership)
            activity.startActivity(intent)
        } else {
            // the plan waits for the login: home finishes it (syncMembership)
            subscription = subscriptionDetails
            Toast.makeText(
                activity, ApplicationLevel.getInstance().getLocalizedString(StringRes.login_alert_on_checkout,"login_alert_on_checkout"), Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Works out whether the membership can be paid with a supported gateway and currency. The
     * local i ends as 0 to proceed or 1 to refuse.
     */
    fun prepareCheckout(
        activity: Activity,
        prefs: SessionUtility,
        subscriptionDetails: Subscription?,
        membershipModel: MembershipModel,
        existingSubId: String?
    ) {
        // The organisation defaults are the starting values; org.json getString throws
        // JSONException if any of these keys is missing.
        val organisationResponse = prefs.organisationResponse
        var paymentGateway = organisationResponse.getString("paymentGateway")
        var currencyCode = organisationResponse.getString("currencyCode")
        var currencySymbol = organisationResponse.getString("currency")
        val isMultiCurrencySupported = prefs.isMultiCurrencySupport
        var i: Int
        run {
            i = 1
            val currency = membershipModel.currency
            val paymentKey = subscriptionDetails?.paymentGateway
            // A memV1 membership uses the entry for the user's country only when countryCode is
            // set, the JSON flag multiCurrencySupport is true, that entry exists, and its
            // currencyCode equals the membership currency. For example, country "IN" with an entry
            // in "INR" and a membership priced in "INR" takes that entry's gateway and symbol.
            if (membershipModel.memV1) {
                val countryCode = prefs.countryCode
                var flag = false
                if (countryCode != null && organisationResponse.optBoolean(
                        "multiCurrencySupport", false
                    ) && organisationResponse.has("multiCurrencyValues") && organisationResponse.getJSONObject(
                        "multiCurrencyValues"
                    ).has(countryCode)
                ) {
                    val multiCurrencyValues =
                        organisationResponse.getJSONObject("multiCurrencyValues")
                    if (multiCurrencyValues.getJSONObject(countryCode)
                            .getString("currencyCode") == currency
                    ) {
                        val multiCurrencyValue = multiCurrencyValues.getJSONObject(countryCode)
                        paymentGateway = multiCurrencyValue.getString("paymentGateway")
                        currencyCode = multiCurrencyValue.getString("currencyCode")
                        currencySymbol = multiCurrencyValue.getString("currency")
                        flag = true
                    }
                }
                // Otherwise the defaults are reloaded and the membership is allowed only if the
                // default currency code equals its currency; on this path the subscription's
                // gateway is never compared.
                if (!flag) {
                    paymentGateway = organisationResponse.optString("paymentGateway", "")
                    currencyCode = organisationResponse.optString("currencyCode", "")
                    currencySymbol = organisationResponse.getString("currency")
                    flag = currencyCode == currency
                }
                i = if (flag) 0 else 1
            } else if (!(paymentGateway == paymentKey && currencyCode == currency)) {
                // This path uses the session's isMultiCurrencySupport, not the JSON flag. Entries
                // are scanned in key order, and the first one matching both currency and gateway
                // replaces the defaults.
                if (isMultiCurrencySupported) {
                    val multiCurrencyValues = organisationResponse.getJSONObject("multiCurrencyValues")
                    val keys = multiCurrencyValues.keys()
                    while (true) {
                        if (!keys.hasNext()) break
                        val next = keys.next()
                        try {
                            val multiCurrencyValue = multiCurrencyValues.getJSONObject(next)
                            if (multiCurrencyValue.optString("currencyCode") == currency && multiCurrencyValue.optString(
                                    "paymentGateway"
                                ) == paymentKey
                            ) {
                                paymentGateway = multiCurrencyValue.getString("paymentGateway")
                                currencyCode = multiCurrencyValue.getString("currencyCode")
                                currencySymbol = multiCurrencyValue.getString("currency")
                                break
                            }
                        } catch (unused: JSONException) {
                            // entries that are not objects are skipped
                        }
                    }
                }
                // If no entry matched, the values are still the defaults that already failed, so
                // the result is 1. A null paymentKey never equals optString's result, which is
                // never null, so it also gives 1.
                i =
                    if (paymentGateway != paymentKey || currencyCode != currency) 1 else 0
            } else {
                i = 0
            }
        }

        // A refusal shows a toast and nothing else; startCheckout is not reached.
        if (i != 0) {
            Toast.makeText(activity, ApplicationLevel.getInstance().getLocalizedString(StringRes.payment_gateway_support_alert,"payment_gateway_support_alert"), Toast.LENGTH_SHORT)
                .show()
            return
        }
        // The discounted price wins when present. For example, a discounted amount of 399.0 and an
        // amount of 499.0 give amount 399.0 and mrp 499.0; with neither set, both are 0.0.
        val amount = subscriptionDetails?.subscriptionDiscountedAmount?: subscriptionDetails?.subscriptionAmount ?: 0.0
        val mrp = subscriptionDetails?.subscriptionAmount ?: 0.0
        val discount = subscriptionDetails?.subscriptionDiscount ?: 0
        // The membership's own value takes precedence; the session flag, defaulting to false, is
        // used only when it is null.
        val signRequired = membershipModel.isFinancialCreator?: prefs.getResponseFlagOr("isFinancialCreator",false)
        // An absent id is sent as an empty string, and an absent title as "Membership".
        val id = membershipModel.id?: ""
        val discountStr = discount.toString()
        val title = membershipModel.title?: "Membership"

        // currencySymbol fills startCheckout's currency parameter, which later becomes the
        // CURRENCY_SYMBOL extra.
        startCheckout(
            activity,
            id,
            amount,
            mrp,
            discountStr,
            title,
            currencySymbol,
            currencyCode,
            paymentGateway,
            subscriptionDetails,
            membershipModel.memV1,
            existingSubId,
            signRequired
        )
    }
}
