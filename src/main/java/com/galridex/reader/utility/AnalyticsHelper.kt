/*
 * Builds one Android Bundle per event and passes it with the event name to the private log, which
 * hands both to Firebase Analytics. Nothing is buffered or checked, so each call stands alone.
 * Nullable arguments are handled in one of two ways: those wrapped in let are left out when null,
 * and the rest are stored as keys with null values. The nested AnalyticsEvent holds fixed event
 * names and a shared eventSource that callers set and read between screens.
 */
package com.galridex.reader.utility

import android.os.Bundle
import org.json.JSONObject
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.Subscription
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The app's analytics: each call logs one named event with its parameters to Firebase Analytics.
 */
object AnalyticsHelper {

    /**
     * Lets Java callers reach the object through the static field AnalyticsHelper.instance instead
     * of INSTANCE.
     */
    @JvmField
    val instance = this

    /** The app's ApplicationLevel, which some callers reach through this helper (text lookup, user id). */
    @JvmStatic
    fun getInstance(): ApplicationLevel = ApplicationLevel.getInstance()

    /** The method name of a Google sign-in. */
    const val googleMethod = "google"

    /** Logs the event [name]; [source] tells the screen or flow it comes from. */
    fun trackEvent(name: String, source: String? = null) {
        // A null source adds no key, so the event goes out with an empty bundle.
        log(name, Bundle().apply { source?.let { putString("source", it) } })
    }

    fun trackTabChange(tab: String, previousTab: String, index: Int, previousIndex: Int, isMemberChatEnabled: Boolean = false) {
        // member_chat defaults to false, so callers that omit it still send the key.
        log("tab_change", Bundle().apply {
            putString("tab", tab)
            putString("previous_tab", previousTab)
            putInt("index", index)
            putInt("previous_index", previousIndex)
            putBoolean("member_chat", isMemberChatEnabled)
        })
    }

    fun trackSignup(method: String?, referralCode: String?, marketingConsent: Boolean) {
        // A null method or referral code is still put into the bundle, as a key with a null value,
        // not left out.
        log("sign_up", Bundle().apply {
            putString("method", method)
            putString("referral_code", referralCode)
            putBoolean("marketing_consent", marketingConsent)
        })
    }

    fun trackSignupClicked(referralCode: String?, marketingConsent: Boolean?) {
        log("sign_up_clicked", Bundle().apply {
            putString("referral_code", referralCode)
            // Consent is nullable here. When it is unknown the key is omitted rather than sent as
            // false, unlike trackSignup, whose consent is always present.
            marketingConsent?.let { putBoolean("marketing_consent", it) }
        })
    }

    fun trackLogin(method: String? = null) {
        log("login", Bundle().apply { putString("method", method) })
    }

    fun trackLoginMethodSelected(mode: String, method: String) {
        log("login_method_selected", Bundle().apply {
            putString("mode", mode)
            putString("method", method)
        })
    }

    fun trackLoginCompleted(method: String, mode: String?) {
        log("login_completed", Bundle().apply {
            putString("method", method)
            putString("mode", mode)
        })
    }

    /** Ties the following events to the signed-in user. */
    fun identifyUser() {
        // Reads the user id when called, so it reflects whatever ApplicationLevel holds at that
        // moment. Call it after the id is set.
        log("identify", Bundle().apply { putString("user_id", ApplicationLevel.getInstance().userId) })
    }

    /** Starts a new analytics session, as after a new login. */
    fun resetSession() {
        // Sends only the event name, with an empty bundle.
        log("session_reset", Bundle())
    }

    fun trackMultipleAccounts() {
        log("multiple_accounts", Bundle())
    }

    fun trackEmailEntered() {
        log("email_entered", Bundle())
    }

    fun trackUpdateStarted(isForceUpdate: Boolean, stalenessDays: Int?) {
        // Start and cancel share updateParams, so both events carry the same keys.
        log("app_update_started", updateParams(isForceUpdate, stalenessDays))
    }

    fun trackUpdateCanceled(isForceUpdate: Boolean, stalenessDays: Int?) {
        log("app_update_canceled", updateParams(isForceUpdate, stalenessDays))
    }

    /**
     * staleness_days is left out when it is null rather than sent as 0. For example, (true, null)
     * gives only force_update=true.
     */
    private fun updateParams(isForceUpdate: Boolean, stalenessDays: Int?) = Bundle().apply {
        putBoolean("force_update", isForceUpdate)
        stalenessDays?.let { putInt("staleness_days", it) }
    }

    fun trackMembershipPurchase(plan: String, totalPlans: Int, isLoggedIn: Boolean, source: String?, membershipId: String?) {
        log("membership_purchase", Bundle().apply {
            putString("plan", plan)
            putInt("total_plans", totalPlans)
            putBoolean("logged_in", isLoggedIn)
            putString("source", source)
            putString("membership_id", membershipId)
        })
    }

    fun trackMembershipPlansViewed(source: String?) {
        log("membership_plans_viewed", Bundle().apply { putString("source", source) })
    }

    fun trackWishlist(
        hasRequiredFields: Boolean, state: String?, subscription: Subscription?,
        items: ArrayList<Bundle>?, price: String?, sessionToken: String?
    ) {
        // Of the subscription, only its recur period is sent; a null subscription gives a null
        // recur_period. items holds one Bundle per product and is stored as a Parcelable list.
        log("add_to_wishlist", Bundle().apply {
            putBoolean("has_required_fields", hasRequiredFields)
            putString("state", state)
            putString("recur_period", subscription?.subscriptionRecurPeriod)
            putParcelableArrayList("items", items)
            putString("value", price)
            putString("session", sessionToken)
        })
    }

    fun trackCheckoutStarted(
        items: ArrayList<Bundle>?, userId: String?, price: String?, promoCode: String?, promoCodeId: String?,
        referrer: String?, recurPeriod: String?, source: String?, couponCode: String?
    ) {
        log("begin_checkout", Bundle().apply {
            putParcelableArrayList("items", items)
            putString("user_id", userId)
            putString("value", price)
            putString("promo_code", promoCode)
            putString("promo_code_id", promoCodeId)
            putString("referrer", referrer)
            putString("recur_period", recurPeriod)
            putString("source", source)
            putString("coupon", couponCode)
        })
    }

    fun trackAddToCart(items: Array<Bundle>?, currency: String?, price: String?, promoCode: String?, referrer: String?, source: String?) {
        log("add_to_cart", Bundle().apply {
            // Here items is an array, so it goes in with putParcelableArray, while begin_checkout
            // stores a list under the same key.
            putParcelableArray("items", items)
            putString("currency", currency)
            putString("value", price)
            putString("promo_code", promoCode)
            putString("referrer", referrer)
            putString("source", source)
        })
    }

    /** A completed purchase: the items bought, what was paid and how. */
    fun trackPurchase(
        items: Array<Bundle?>?, currency: String?, value: String?, promoCode: String?, transactionId: String?,
        success: Boolean, referrer: String?, itemName: String?, itemCategory: String?, itemType: String?,
        paymentMode: String?, discount: Double, tax: Double, isTrial: Boolean, isRenewal: Boolean, couponCode: String?
    ) {
        // Two overloads share the name trackPurchase. This one logs purchase with the full
        // receipt; the other logs begin_purchase for a single store item.
        log("purchase", Bundle().apply {
            putParcelableArray("items", items)
            putString("currency", currency)
            putString("value", value)
            putString("promo_code", promoCode)
            putString("transaction_id", transactionId)
            putBoolean("success", success)
            putString("referrer", referrer)
            putString("item_name", itemName)
            putString("item_category", itemCategory)
            putString("item_type", itemType)
            putString("payment_mode", paymentMode)
            // discount and tax go in as doubles, while value stays a string in this event.
            putDouble("discount", discount)
            putDouble("tax", tax)
            putBoolean("is_trial", isTrial)
            putBoolean("is_renewal", isRenewal)
            putString("coupon", couponCode)
        })
    }

    /** A purchase of one store item (a course, book or package) that goes to checkout. */
    fun trackPurchase(
        itemId: String?, isPackage: Boolean, packageId: String?, price: Double, planType: String?, countryCode: String?,
        variantId: String?, hasVariants: Boolean, isWallet: Boolean, promoCode: String?, referrer: String?
    ) {
        log("begin_purchase", Bundle().apply {
            putString("item_id", itemId)
            putBoolean("is_package", isPackage)
            putString("package_id", packageId)
            // Here value is a double, whereas purchase and begin_checkout store it as a string, so
            // the same key carries different types across events.
            putDouble("value", price)
            putString("plan_type", planType)
            putString("country", countryCode)
            putString("variant_id", variantId)
            putBoolean("has_variants", hasVariants)
            putBoolean("wallet", isWallet)
            putString("promo_code", promoCode)
            putString("referrer", referrer)
        })
    }

    /** A tap on a store category: its name, whether it is a top-level one, its position and parent. */
    fun trackCategoryClick(label: String, isTopLevel: Boolean, position: Int, parent: String?, source: String) {
        log("category_click", Bundle().apply {
            putString("label", label)
            putBoolean("top_level", isTopLevel)
            putInt("position", position)
            putString("parent", parent)
            putString("source", source)
        })
    }

    /** Logs the event [name] with the string values of [params]. */
    fun logEvent(name: String, params: JSONObject) {
        // Every value is stored as its toString() text, numbers and booleans included. For
        // example, {"count": 3, "done": true} becomes count="3" and done="true", and a nested
        // object becomes its JSON text.
        log(name, Bundle().apply { params.keys().forEach { putString(it, params.opt(it)?.toString()) } })
    }

    /** Names of event parameters. */
    object ParamKeys {
        const val isExternalLinkKey = "is_external_link"
    }

    private fun log(name: String, params: Bundle) {
        // Every event goes through this one call. FirebaseAnalytics.getInstance returns the shared
        // instance for the application context, so no field needs to cache it.
        FirebaseAnalytics.getInstance(ApplicationLevel.getInstance()).logEvent(name, params)
    }

    /** Event names, and the screen a purchase flow started from. */
    object AnalyticsEvent {

        /**
         * Like the outer object's instance, this exposes AnalyticsEvent to Java as a static field.
         */
        @JvmField
        val instance = this

        /** Where the current purchase flow started (a screen name); null when unknown. */
        var eventSource: String? = null

        /**
         * The constants are the event names themselves. The functions below likewise return fixed
         * strings, so either form yields a plain name to log.
         */
        const val skipClick = "skip_click"
        const val loginClick = "login_click"
        const val signUpClick = "sign_up_click"
        const val otpRequestTimeout = "otp_request_timeout"
        const val offerClick = "offer_click"

        /** The event of a manual OTP login. */
        fun build() = "manual_otp_login"

        /**
         * Each function only returns its fixed event name; nothing is computed or logged by
         * calling it.
         */
        fun customFieldsSkipped() = "custom_fields_skipped"
        fun customFieldsSubmitted() = "custom_fields_submitted"
        fun emailVerified() = "email_verified"
        fun loginBackEvent() = "login_back"
        fun loginFlowEvent() = "login_flow"
        fun manualFlowEvent() = "manual_flow"
        fun networkError() = "network_error"
        fun otpBackEvent() = "otp_back"
        fun otpInput() = "otp_input"
        fun otpSent() = "otp_sent"
        fun phoneVerifiedEvent() = "phone_verified"
        fun phoneVerifyShown() = "phone_verify_shown"
        fun skipEvent() = "skip"
        fun verifyPhoneBackEvent() = "verify_phone_back"
        fun requestTimeoutEvent() = "request_timeout"
    }
}
