/*
 * Runs the checkout screen for a cart or a single item. It shows the price breakdown, applies
 * promo codes and wallet credits, adds payment-gateway charges, and then starts payment. Prices
 * live on the host activity: `activity.price` is the running payable amount, which the credits
 * checkbox, promo redemption and the credits fetch each change in place, and `updateAmountViews`
 * redraws the totals from it. The pay button takes one of two routes. The Google Play route runs
 * `initBillingClient` → `queryProductDetails` → summary sheet → `CheckoutTask` →
 * `launchBillingFlow` → purchase listener → `acknowledgePurchase` → `VerifyPurchaseTask`. The
 * other route runs `CheckoutTask`, which posts a pre-transaction and then opens a gateway activity
 * or the success screen.
 */
package com.galridex.reader.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import api.ApiClient
import api.ApiResponse
import app.membership.BaseAppFragment
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.CashfreeActivity
import com.galridex.reader.activity.CcAvenueActivity
import com.galridex.reader.activity.EsevaActivity
import com.galridex.reader.activity.FedaPayActivity
import com.galridex.reader.activity.InicisPgActivity
import com.galridex.reader.activity.InstamojoPayActivity
import com.galridex.reader.activity.PayPalActivity
import com.galridex.reader.activity.PayStackActivity
import com.galridex.reader.activity.PaytmActivity
import com.galridex.reader.activity.PayuActivity
import com.galridex.reader.activity.PayuZaActivity
import com.galridex.reader.activity.PostPaymentActivity
import com.galridex.reader.activity.RazorPayActivity
import com.galridex.reader.activity.ShurjoPayActivity
import com.galridex.reader.activity.SslCommerzActivity
import com.galridex.reader.activity.StripeActivity
import com.galridex.reader.activity.TrackAndPayActivity
import com.galridex.reader.activity.XenditActivity
import com.galridex.reader.models.AppliedPromoCode
import com.galridex.reader.models.PromoCodeModel
import com.galridex.reader.models.Wallet
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.formatDouble
import com.galridex.reader.utility.showLongToast
import com.galridex.reader.utility.FirebaseEventLogger
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.LogUtil
import databinding.FragmentPaymentDetailsBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import callbacks.PaymentCallback
import resources.LayoutRes
import resources.StringRes
import java.io.IOException
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import com.galridex.reader.utility.roundToTwoDecimals
import com.galridex.reader.utility.showAlertDialog
import com.galridex.reader.utility.SessionUtility

/**
 * The host must be a BillingDetailsActivity, because onViewCreated casts to it. The promo, credits
 * and billing state below live only as long as this fragment instance.
 */
class PaymentDetailsFragment : BaseAppFragment() {
    /**
     * Assigned in onViewCreated before any other method runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: BillingDetailsActivity
    /**
     * Stays null until GetApplicableCredits fills it, which happens only when the host supports
     * promo codes. It is handed as-is, possibly null, to the promo sheet.
     */
    private var promoCodes: ArrayList<PromoCodeModel>? = null
    /**
     * Filled from the credits endpoint by GetApplicableCredits or by applyPromoCode. Null means no
     * credits were loaded. resetWalletCredits zeroes an existing object in place and never creates
     * one.
     */
    private var wallet: Wallet? = null
    /**
     * Holds the last promo sheet shown so applyPromoCode can dismiss it.
     */
    private var transactionSheet: PromoCodeBottomSheet? = null
    private lateinit var binding: FragmentPaymentDetailsBinding
    /**
     * Regenerated on every pay tap. The same value goes into the pre-transaction `ORDERID`, the
     * Google Play verification URL and every result intent.
     */
    private var orderId: String? = null
    /**
     * Set by applyPromoCode. It is reset to an empty string by clearPromo and at the end of every
     * CheckoutTask result, so a later checkout sends it only if a promo is applied again.
     */
    var promoCode: String? = null
    var promoCodeId: String? = null
    private var appliedPromoCode: AppliedPromoCode? = null
    /**
     * Set only inside applyPromoCode. It decides whether the promo views are refreshed and which
     * payment label CheckoutTask reports.
     */
    private var promoApplied = false
    /**
     * itemId and packageId together form the Play product id `itemId_packageId`, built in
     * initBillingClient.
     */
    private var itemId: String? = null
    private var packageId: String? = null

    /**
     * Set only by the payment summary sheet callback. It chooses the Google Play branch in
     * CheckoutTask's parameters and result handling.
     */
    private var googlePlayFlow = false
    private lateinit var billingClient: BillingClient
    /**
     * First result of the Play product query. launchBillingFlow, the Play amount in CheckoutTask
     * and openPaymentSuccess all read it with `!!`, so each of them must run after a successful
     * query.
     */
    private var productDetails: ProductDetails? = null
    /**
     * The purchase reported to the listener. VerifyPurchaseTask sends its original JSON to the
     * server.
     */
    private var purchase: Purchase? = null

    private lateinit var purchasesListener: PurchasesUpdatedListener
    private lateinit var paymentFlowCallback: PaymentCallback
    /**
     * Recomputed on every updateAmountViews call. computePayableAmount adds it to the price, and
     * launchPaymentGateway passes it on only when positive.
     */
    private var pgCharges: Double = 0.0
    /**
     * Lets GetApplicableCredits tick the credits checkbox automatically once per fragment. Later
     * credit fetches leave the user's choice alone.
     */
    private var autoApplyCredits = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutRes.fragment_payment_details, container, false)
        return binding.root
    }

    /**
     * The `isInitialized` check is needed because the billing client is created only on the Google
     * Play route. Touching it when it was never built would throw.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::billingClient.isInitialized && billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned first because showPriceDetails and the listeners read `activity` immediately.
        activity = requireActivity() as BillingDetailsActivity
        showPriceDetails()
        bindClickListeners()
        bindCreditsToggle()
        // The payment summary sheet created in queryProductDetails calls this with the user's
        // choice. The flag must be stored before CheckoutTask starts, because the task reads it in
        // both doInBackground and onPostExecute.
        paymentFlowCallback = object : PaymentCallback {
            override fun onPaymentOptionSelected(googlePlayPayment: Boolean) {
                googlePlayFlow = googlePlayPayment
                CheckoutTask(activity, this@PaymentDetailsFragment).execute()
            }
        }
    }

    /**
     * Single items show their own price, an optional setup fee and trial days, all parsed from
     * locale-formatted strings with NumberFormat; a ParseException leaves those rows unchanged.
     * Carts instead load credits and promo codes from the server, and their rows are filled when
     * that fetch finishes.
     */
    private fun showPriceDetails(){
        val format = NumberFormat.getInstance()
        updateAmountViews()
        if (activity.isSingleItem) {
            binding.priceLabelText.text = applicationLevel.getLocalizedString(StringRes.each_subscription, "each_subscription")
            try {
                binding.subTotalText.text = activity.currencySymbol + roundToTwoDecimals(
                    format.parse(activity.book?.price)!!.toDouble())
                // A positive setup fee reuses the discount row with a different label. A fee of
                // zero keeps that row hidden.
                if (activity.book?.setupFee != null && (activity.book?.setupFee?.let {
                        format.parse(
                            it
                        )
                    }!!.toDouble()) > 0) {
                    binding.discountLabelText.text = applicationLevel.getLocalizedString(StringRes.set_up_fee_label, "set_up_fee_label")
                    binding.discountValueText.text = activity.currencySymbol + roundToTwoDecimals(
                        (activity.book?.setupFee?.let {
                            format.parse(
                                it
                            )
                        }!!.toDouble())
                    )
                    binding.discountLayout.visibility = View.VISIBLE
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // For a free trial, the credits row shows trial days instead of credits. The checkbox
            // is hidden so credits cannot be toggled on this item.
            if (activity.book != null && activity.book!!.isFreeTrial) {
                binding.creditsCheckbox.text = applicationLevel.getLocalizedString(StringRes.trial_days, "trial_days")
                binding.creditsValueText.text = activity.book?.trialDays.toString()
                binding.creditsCheckbox.visibility = View.GONE
                binding.creditsLayout.visibility = View.VISIBLE
            }
            binding.subTotalLayout.visibility = View.VISIBLE
        } else {
            fetchApplicableCredits()
        }
    }

    /**
     * Uses THREAD_POOL_EXECUTOR, so this fetch does not queue behind tasks started with plain
     * `execute()` (CheckoutTask, promo redemption), which share AsyncTask's serial executor.
     */
    private fun fetchApplicableCredits(){
        GetApplicableCredits(activity, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Total shown = price + gateway charges. For example, price 450 with charges 9 shows 459, with
     * a charges row of 9 and the subtotal row showing totalAmount. A price of zero or below always
     * shows a total of 0 and hides the charges row. If the charges calculation throws
     * JSONException, the previous pgCharges value is kept.
     */
    private fun updateAmountViews(){
        try {
            pgCharges = calculatePgCharges()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if(pgCharges>0){
            if(activity.price>0){
                binding.totalText.text = "${activity.currencySymbol}${roundToTwoDecimals(activity.price+pgCharges)}"
                binding.pgChargesText.text = "${activity.currencySymbol}${roundToTwoDecimals(pgCharges)}"
                binding.pgChargesLayout.visibility = View.VISIBLE
                binding.subTotalText.text = "${activity.currencySymbol}${roundToTwoDecimals(activity.totalAmount)}"
                binding.subTotalLayout.visibility = View.VISIBLE
            }else{
                binding.totalText.text = "${activity.currencySymbol}0"
                binding.pgChargesLayout.visibility = View.GONE
            }
        }else{
            binding.pgChargesLayout.visibility = View.GONE
            if(activity.price>0){
                binding.totalText.text = "${activity.currencySymbol}${roundToTwoDecimals(activity.price)}"
            }else{
                binding.totalText.text = "${activity.currencySymbol}0"
            }
        }
    }

    /**
     * Charges are spread over items in proportion to the payable share of the cart. In "course"
     * credits mode the share is (totalAmount − discount) / totalAmount and each item's ticked
     * credits are taken off afterwards. Otherwise the share is price / totalAmount. Example, cart
     * mode: totalAmount 200, price 150, item 100 at 2% gives 100 × 0.75 = 75, so charges are 1.5.
     * Course mode with discount 20 and 10 item credits gives 100 × 0.9 − 10 = 80, so charges are
     * 1.6.
     */
    @Throws(JSONException::class)
    private fun calculatePgCharges(): Double {
        var pgCharges = 0.0
        if (activity.hasPgCharges) {
            var coursePrice = activity.price
            var isCourseCredits = false
            val walletObj = mSessionUtility.organisationResponse
            val walletSettings = walletObj.optJSONObject("walletSettings")
            // A missing `creditsUsageLimit` counts as "cart", which keeps coursePrice equal to
            // activity.price.
            if (walletSettings.optString("creditsUsageLimit", "cart") == "course") {
                coursePrice = activity.totalAmount - activity.discount
                isCourseCredits = true
            }
            // Cart items from the wallet response are preferred when a wallet was loaded. The cart
            // fragment's items are used only when that list is null.
            val cartItems = wallet?.afterCreditCartItems
            if (cartItems != null) {
                for (item in cartItems) {
                    // A null item price counts as 0, so that item adds no charges.
                    var subTotal = (item.price ?: 0.0) * (coursePrice / activity.totalAmount)
                    if (isCourseCredits) {
                        var itemCredits = 0.0
                        // Per-item credits come off only while the checkbox is ticked, matching
                        // the whole-cart subtraction done by the checkbox listener.
                        if (binding.creditsCheckbox.isChecked && item.creditsValue != null) {
                            itemCredits = item.creditsValue!!
                        }
                        // Clamped so an item whose credits exceed its share adds no negative
                        // charges.
                        subTotal = (subTotal - itemCredits).coerceAtLeast(0.0)
                    }
                    if (item.pgChargesLearnerPercent != null) {
                        val charges = subTotal * (item.pgChargesLearnerPercent!! / 100)
                        pgCharges += charges
                    }
                }
            } else {
                val subscribedCartItems = activity.cartFragment?.cartItems
                if (subscribedCartItems != null) {
                    for (item in subscribedCartItems) {
                        var subTotal = item.subTotal.toDouble()
                        subTotal *= coursePrice / activity.totalAmount
                        if (subTotal < 0) {
                            subTotal = 0.0
                        }
                        // A plain substring test on the raw JSON text comes first, so items
                        // without the key are never parsed. A non-numeric value reads as 0.
                        if (item.itemJsonObject.contains("pgChargesLearnerPercent")) {
                            val jsonObject = JSONObject(item.itemJsonObject)
                            val pgChargesLearnerPercent = jsonObject.optDouble("pgChargesLearnerPercent",0.0)
                            val charges = subTotal * (pgChargesLearnerPercent / 100)
                            pgCharges += charges
                        }
                    }
                }
            }
        }
        return pgCharges
    }

    /**
     * The listener changes price by the credit value relative to its current value. Example: price
     * 500 with credits 50 becomes 450 when ticked and 500 again when unticked. Because of this,
     * every change of `isChecked`, including programmatic ones in GetApplicableCredits, shifts the
     * price exactly once.
     */
    private fun bindCreditsToggle(){
        binding.creditsCheckbox.setOnCheckedChangeListener { _, checked ->
            val priceBeforeDiscount = activity.price
            val creditsValue = wallet?.creditsValue ?: 0.0
            if(checked){
                activity.price = priceBeforeDiscount - creditsValue
            }else{
                activity.price = priceBeforeDiscount + creditsValue
            }
            updateAmountViews()
        }
        binding.payButton.setOnClickListener {
            orderId = AppUtils.generateOrderId()

            val cartItems = CartSheet.instance.cartItems
            // Since the second clause requires Play to be enabled, the whole test reduces to: Play
            // enabled, a non-empty cart, the `inAppProductsAvailable` flag set, and at most one
            // cart item. A null cart fails the first clause before the `!!` is reached.
            if ((cartItems != null && cartItems.isNotEmpty() || !mSessionUtility.isGooglePlayEnabled)
                && mSessionUtility.isGooglePlayEnabled
                && mSessionUtility.getResponseFlagOr("inAppProductsAvailable", false)
                && CartSheet.instance.cartItems!!.size <= 1) {
                // The progress bar stays up until the product query finishes or a billing error
                // hides it.
                binding.progressBar.visibility = View.VISIBLE
                initBillingClient()
            } else {
                // Every other case checks out directly, with googlePlayFlow keeping its current
                // value.
                CheckoutTask(activity, this).execute()
            }
        }
    }

    private fun bindClickListeners(){
        binding.applyPromoButton.setOnClickListener {
            //open promocodes sheet
            showPromoCodeSheet()
        }
        // Credits are fetched again after the promo is removed, because the applicable credits
        // depend on the amount.
        binding.removePromoButton.setOnClickListener {
            //remove promocode
            clearPromo()
            fetchApplicableCredits()
        }
        binding.editDetailsButton.setOnClickListener {
            activity.showBillingFragment() }
    }

    /**
     * Play path for a one-item cart. The product id is the item id plus "_" plus the item JSON's
     * `pid`, which must be a string; it defaults to "p1". Example: item "abc" with no pid gives
     * product "abc_p1".
     */
    private fun initBillingClient(){
        val item = CartSheet.instance.cartItems!![0]
        itemId = item.itemId
        val `object` = JSONObject(item.itemJsonObject)
        packageId = if (`object`.has("pid")) `object`.get("pid") as String else "p1"
        // OK with purchases: only the first purchase is kept and acknowledged. User cancel: closes
        // the host activity without a message. Any other code: a toast, then the activity is
        // closed.
        purchasesListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && purchases != null
                ) {
                    purchase = purchases[0]
                    acknowledgePurchase(purchases[0])
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    binding.progressBar.visibility = View.GONE
                    requireActivity().finish()
                } else {
                    showBillingError(billingResult.responseCode)
                    activity.finish()
                }
            }
        // Pending purchases are enabled for one-time products, which matches the INAPP query
        // below.
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(purchasesListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
        // A failed setup or a disconnect hands over to connectBillingClient's retry loop. Only an
        // OK result moves on to the product query.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                connectBillingClient()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails(itemId!! + "_" + packageId)
                } else {
                    LogUtil.logDebug("PaymentDetailFragment", billingResult.debugMessage)
                    connectBillingClient()
                }
            }
        })
    }

    fun connectBillingClient(){
        val maxTries = 3
        var tries = 1
        var isConnectionEstablished = false
        // startConnection returns at once and reports its result later in the callback, so the
        // loop repeats only attempts that throw.
        do {
            try {
                billingClient.startConnection(
                    object : BillingClientStateListener {
                        override fun onBillingServiceDisconnected() {
                            connectBillingClient()
                        }

                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            tries += 1
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                isConnectionEstablished = true
                                queryProductDetails(itemId!! + "_" + packageId)
                            } else {
                                showBillingError(billingResult.responseCode)
                            }
                        }
                    }
                )
                // Returns after the first attempt that does not throw. Its outcome arrives later
                // in the listener above.
                return
            } catch (e: Exception) {
                if (e.message != null) {
                    LogUtil.logInfo("PaymentDetailFragment", e.message!!)
                }
                // A throwing attempt counts toward the three-try limit. The disconnect callback
                // starts a new call with tries back at 1.
                tries++
            }
        } while (tries <= maxTries && !isConnectionEstablished)
        // Only attempts that all threw end here.
        if (!isConnectionEstablished) {
            showBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        }
    }

    /**
     * Asks for one INAPP product. An empty result falls back to the non-Play checkout. A found
     * product opens the summary sheet, whose choice comes back through paymentFlowCallback.
     */
    private fun queryProductDetails(productId: String){
        val productList = arrayListOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient.queryProductDetailsAsync(
            params
        ) { billingResult: BillingResult, queryProductDetailsResult: QueryProductDetailsResult ->
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                val prodDetailsList = queryProductDetailsResult.productDetailsList
                if(prodDetailsList.isEmpty()){
                    // Here `this` is the fragment, since a Kotlin lambda does not rebind it.
                    // googlePlayFlow keeps its current value for this fallback.
                    CheckoutTask(activity, this).execute()
                }else{
                    binding.progressBar.visibility = View.GONE
                    productDetails = prodDetailsList[0]
                    val unitPrice = productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
                        ?: 0L
                    // Micros converted to units with floating-point division. Example: 499990000
                    // micros gives 499.99.
                    val sp = (unitPrice / 1E06).toString().toDouble()
                    val payable = computePayableAmount()

                    // The sheet shows both the computed payable amount and the store price.
                    // paymentGateway and currencySymbol must be non-null here or `!!` throws.
                    PaymentSummaryBottomSheet.newInstance(payable, sp, activity.paymentGateway!!,
                        activity.currencySymbol!!, mSessionUtility.creditsAlias, paymentFlowCallback)
                        .show(requireActivity().supportFragmentManager, "payment_option_fragment")

                }
            }else {
                showBillingError(billingResult.responseCode)
            }
        }
    }

    /**
     * Payable = price (after promo and credits) + gateway charges from the last updateAmountViews.
     * Example: 450 + 9 = 459.
     */
    private fun computePayableAmount(): Double{
        var payable = activity.price
        payable += pgCharges
        return roundToTwoDecimals(payable)
    }

    /**
     * Dismisses the promo sheet and redeems the code on the server. Package items are expanded
     * with their books and assessments first. A valid code replaces price and discount with the
     * server's totals and fetches credits again for the new amount. An invalid code leaves the
     * prices as they were and shows the server's message.
     */
    fun applyPromoCode(promoCode: String?){
        transactionSheet?.dismiss()
        this.promoCode = promoCode
        object : AsyncTask<Void?, Void?, String>() {
            private var message = ""

            override fun onPreExecute() {
                super.onPreExecute()
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun doInBackground(vararg params: Void?): String {
                // This map is first sent, still empty, with the package lookups, and only then
                // filled for the redeem call.
                val requestParams: MutableMap<String, String> = HashMap()
                val items = JSONArray()
                try {
                    val cartItems = activity.cartFragment?.cartItems
                    if (cartItems != null) {
                        for (item in cartItems) {
                            if (item.itemType == "packages") {
                                val booksResponse = ApiClient.getWithSession(
                                    "/packages/" + item.itemId + "/books",
                                    requestParams
                                )
                                // A 200 status alone is not trusted. A body holding one of these
                                // session error texts is treated as a failure.
                                if (booksResponse.statusCode == 200
                                    && booksResponse.body.toString() != "Session time out"
                                    && booksResponse.body.toString() != "Auth token do not match"
                                ) {
                                    val bookArray = JSONObject(booksResponse.body).getJSONArray("data")
                                    val book = JSONObject(item.itemJsonObject)
                                    book.put("books", bookArray)
                                    val assessmentsResponse = ApiClient.getWithSession(
                                        "/packages/" + item.itemId + "/assessments",
                                        requestParams
                                    )
                                    if (assessmentsResponse.statusCode == 200) {
                                        book.put("assessments", JSONObject(assessmentsResponse.body).getJSONArray("data"))
                                        items.put(book)
                                        // A package counts only when both its books and its
                                        // assessments load. Any other outcome returns "false"
                                        // without redeeming.
                                        continue
                                    }
                                }
                                return "false"
                            }
                            items.put(JSONObject(item.itemJsonObject))
                        }
                    }
                    // Redeem sends the items as `itemsData` with the pre-discount totalAmount,
                    // whereas the credits request below uses `items` and the discounted price.
                    requestParams["itemsData"] = items.toString()
                    requestParams["amount"] = activity.totalAmount.toString()
                    requestParams["currencyCode"] = activity.currencyCode!!
                    if (activity.sessionUtility.countryCode != null) {
                        requestParams["countryCode"] = activity.sessionUtility.countryCode!!
                    }
                    val redeemResponse = ApiClient.postForm(
                        "promocodes/" + this@PaymentDetailsFragment.promoCode + "/redeem",
                        requestParams
                    )
                    if (redeemResponse.statusCode == 200) {
                        appliedPromoCode = Gson().fromJson(redeemResponse.body.toString(), AppliedPromoCode::class.java)
                        if (appliedPromoCode?.valid == true) {
                            promoCodeId = appliedPromoCode?.id
                            // The server's total becomes the new payable price. Credits, if
                            // ticked, are subtracted from it later in onPostExecute.
                            activity.price = appliedPromoCode?.total ?: 0.0
                            activity.discount = appliedPromoCode?.discount ?: 0.0
                            promoApplied = true
                            message = applicationLevel.getLocalizedString(StringRes.promoapplied, "promoapplied")
                            // Credits are fetched again only while something is left to pay. At
                            // zero or below, any existing wallet is zeroed.
                            if (activity.price > 0) {
                                requestParams.clear()
                                requestParams["amount"] = activity.price.toString()
                                requestParams["items"] = items.toString()
                                requestParams["currencyCode"] = activity.currencyCode!!
                                if (activity.sessionUtility.countryCode != null) {
                                    requestParams["countryCode"] = activity.sessionUtility.countryCode!!
                                }
                                val creditsResponse = ApiClient.getWithSession(
                                    "transactions/credits/applicable/get",
                                    requestParams
                                )
                                val body = creditsResponse?.body
                                if (creditsResponse != null && creditsResponse.statusCode == 200
                                    && body != null && body.isNotEmpty()
                                ) {
                                    wallet = Gson().fromJson(body.toString(), Wallet::class.java)
                                } else {
                                    resetWalletCredits()
                                }
                            } else {
                                resetWalletCredits()
                            }
                        } else {
                            promoApplied = false
                            // Uses the server's `error` text when present, otherwise a generic
                            // message.
                            message = JSONObject(redeemResponse.body.toString()).optString(
                                "error",
                                applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                            )
                        }
                    } else {
                        promoApplied = false
                        message = applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return message
            }

            /**
             * On success the promo row, subtotal and discount are refreshed. Credits are applied
             * by direct subtraction, because the checkbox state does not change here and so its
             * listener does not fire. Example: promo total 80 with 10 credits ticked gives price
             * 70.
             */
            override fun onPostExecute(result: String) {
                super.onPostExecute(result)
                binding.progressBar.visibility = View.GONE
                if (promoApplied) {
                    showAppliedPromo()
                    binding.subTotalText.text = "${activity.currencySymbol}${roundToTwoDecimals(activity.totalAmount)}"
                    binding.discountValueText.text = "${activity.currencySymbol}${roundToTwoDecimals(activity.discount)}"
                    binding.subTotalLayout.visibility = View.VISIBLE
                    if ((wallet?.creditsValue ?: 0.0) > 0.0) {
                        if (binding.creditsCheckbox.isChecked) {
                            activity.price = activity.price - (wallet?.creditsValue ?: 0.0)
                            binding.creditsValueText.text = "${activity.currencySymbol}${wallet?.creditsValue}"
                        }
                        binding.creditsCheckbox.text = applicationLevel.getLocalizedString(
                            StringRes.credits_applicable,
                            "credits_applicable",
                            wallet?.creditsApplicable?.toLong(), activity.sessionUtility.creditsAlias
                        )
                        binding.creditRemarkText.text = applicationLevel.getLocalizedString(
                            StringRes.credit_remark,
                            "credit_remark",
                            activity.sessionUtility.creditsAlias,
                            activity.currencySymbol, wallet?.monetaryValue
                        )
                        binding.creditRemarkText.visibility = View.VISIBLE
                        binding.creditsLayout.visibility = View.VISIBLE
                        binding.subTotalText.text = "${activity.currencySymbol}${roundToTwoDecimals(activity.totalAmount)}"
                        binding.subTotalLayout.visibility = View.VISIBLE
                    } else {
                        binding.creditsLayout.visibility = View.GONE
                        binding.creditRemarkText.visibility = View.GONE
                    }
                    // Runs last so the gateway charges are computed from the final price.
                    updateAmountViews()
                } else {
                    showLongToast(result)
                }
            }
        }.execute(null, null, null)
    }

    /**
     * Builds the item list and transaction JSON on a worker thread, posts the billing form as the
     * user profile, then posts the pre-transaction. The string it returns ("true", "false",
     * "full", "406", "conflict") picks the outcome in onPostExecute.
     */
    private inner class CheckoutTask(private val activity: BillingDetailsActivity, private val fragment: PaymentDetailsFragment) : AsyncTask<Void, Void?, String>() {
        /**
         * Starts with the default code, so the status checks below still have a value when a
         * network call throws.
         */
        private var response: ApiResponse? = ApiResponse("", AppUtils.defaultResponseCode)
        private var itemTitle: String? = null
        private var errorMessage: String? = null
        private var itemCount = 0
        /**
         * Item ids sent to the Facebook event and to the gateway as ITEM_IDS.
         */
        private var itemIds = JSONArray() //Multiple items for payment
        private var items = JSONArray()
        override fun onPreExecute() {
            binding.progressBar.visibility = View.VISIBLE //show loading
        }

        override fun doInBackground(vararg voids: Void): String {
            var isSuccess = false
            val pgParams = JSONObject()
            val checkoutParams:MutableMap<String, String> = java.util.HashMap()
            try {
                // Cart path: an item with missing or empty JSON aborts everything. Items whose
                // type does not contain "package" are added as they are. Package items are
                // expanded with their courses when the course store is on, and otherwise with
                // their books and assessments. Any failed lookup returns "false" before anything
                // is posted.
                if (!activity.isSingleItem) {
                    val cartItems = CartSheet.instance.cartItems
                    for (item in cartItems!!) {
                        if (item.itemJsonObject == null || item.itemJsonObject!!.isEmpty()) {
                            return "false"
                        }
                        if (!item.itemType.contains("package")) {
                            val `object` = JSONObject(item.itemJsonObject)
                            items.put(`object`)
                            itemIds.put(item.itemId)
                            itemCount += 1
                            continue
                        }
                        //Course in packages
                        if (activity.sessionUtility.isCourseStoreEnabled) {
                            response = ApiClient.getWithSession(
                                "/packages/" + item.itemId + "/courses",
                                checkoutParams
                            )
                            if (response != null && response!!.statusCode == 200 && response!!.body
                                != "Session time out" && response!!.body != "Auth token do not match"
                            ) {
                                val jsonObject = JSONObject(response!!.body)
                                val courseArray = jsonObject.getJSONArray("data")
                                val book = JSONObject(item.itemJsonObject)
                                book.put("courses", courseArray)
                                items.put(book)
                                itemIds.put(item.itemId)
                                itemCount += 1
                            } else {
                                return "false"
                            }
                        } else {
                            response = ApiClient.getWithSession(
                                "/packages/" + item.itemId + "/books",
                                checkoutParams
                            )
                            var isAssessmentAvailable = false
                            if (response != null && response!!.statusCode == 200 && response!!.body
                                != "Session time out" && response!!.body.toString() != "Auth token do not match"
                            ) {
                                val jsonObject = JSONObject(response!!.body)
                                val bookArray = jsonObject.getJSONArray("data")
                                val book = JSONObject(item.itemJsonObject)
                                book.put("books", bookArray)
                                response = ApiClient.getWithSession(
                                    "/packages/" + item.itemId + "/assessments",
                                    checkoutParams
                                )
                                if (response != null && response!!.statusCode == 200) {
                                    isAssessmentAvailable = true
                                    val assessmentObject = JSONObject(response!!.body)
                                    book.put("assessments", assessmentObject.getJSONArray("data"))
                                }
                                // A package whose assessments call does not return 200 aborts the
                                // checkout even though its books loaded.
                                if (isAssessmentAvailable) {
                                    items.put(book)
                                    itemIds.put(item.itemId)
                                    itemCount += 1
                                } else {
                                    return "false"
                                }
                            } else {
                                return "false"
                            }
                        }
                    }
                } else {
                    // Single-item path: the count is fixed at 1. A course type containing
                    // "package" is expanded with its courses, and any other item is sent as its
                    // stored JSON.
                    itemCount = 1
                    //If item is package enabled show course data as item
                    if (activity.book != null && activity.book!!.courseType!= null && activity.book!!.courseType!!.contains("package")) {
                        val packageId = activity.book?.bookId
                        response = ApiClient.getWithSession("/packages/"+packageId+"/courses", checkoutParams)
                        if (response != null && response!!.statusCode == 200 && response!!.body != "Session time out"
                            && response!!.body != "Auth token do not match") {
                            val jsonObject = JSONObject(response!!.body)
                            val coursesArray = jsonObject.getJSONArray("data")
                            val book = JSONObject(activity.book?.bookJsonObject.toString())
                            book.put("courses", coursesArray)
                            items.put(book)
                            itemIds.put(activity.book?.bookId)
                        } else {
                            return "false"
                        }
                    } else {
                        items.put(JSONObject(activity.book?.bookJsonObject.toString()))
                        itemIds.put(activity.book?.bookId)
                    }
                }

                //transaction title
                itemTitle = buildItemTitle(items)
                //Pay request details
                val email = activity.billingFragment?.formData?.optString("userEmail", "")
                pgParams.put("userEmail", email)
                val phone = activity.billingFragment?.formData?.optString("phone", "")
                pgParams.put("userPhone", phone)
                val name = activity.billingFragment?.formData?.optString("fname", "")
                pgParams.put("userName", name)
                pgParams.put("ORDERID", orderId)
                // `accumulate` on a key not yet present acts like `put`, storing the items array
                // itself.
                pgParams.accumulate("items", items)
                // Fixed starting values for the transaction record, sent before any gateway has
                // run.
                pgParams.put("PAYMENTMODE", "NA")
                pgParams.put("TXNID", "NA")
                pgParams.put("RESPCODE", "123456")
                pgParams.put("RESPMSG", "Initiated Payment")
                pgParams.put("CHANNELID", "WAP")
                // The Play amount uses integer division of micros. Example: 499990000 micros gives
                // 499, then 499.0. productDetails must have a one-time offer or `!!` throws.
                if (googlePlayFlow) {
                    val unitPrice = productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros!!
                    val price = (unitPrice / 1000000).toString().toDouble()
                    pgParams.put("paymentGateway", "google-play")
                    pgParams.put("TXNAMOUNT", price)
                } else {
                    pgParams.put("paymentGateway", activity.paymentGateway)
                    // A price at or below zero is sent as 0.0.
                    if (activity.price > 0) {
                        pgParams.put("TXNAMOUNT", activity.price)
                    } else {
                        pgParams.put("TXNAMOUNT", 0.0)
                    }
                    // Promo fields are sent only when the host supports promos and a code is set.
                    // totalWOPromo carries the current activity.price, clamped at 0.
                    if (activity.isPromoCodeSupported) {
                        if (promoCode != null && promoCode!!.isNotEmpty()) {
                            pgParams.put("promocode", promoCode)
                            pgParams.put("promocodeId", promoCodeId)
                            pgParams.put("promoDiscount", activity.discount.toString())
                            if (activity.price > 0) {
                                pgParams.put("totalWOPromo", activity.price.toString())
                            } else {
                                pgParams.put("totalWOPromo", "0.0")
                            }
                        }
                    }
                    // Credits are reported only while the checkbox is ticked and the wallet value
                    // is positive.
                    if (binding.creditsCheckbox.isChecked) {
                        val creditsValue = if (fragment.wallet?.creditsValue != null) fragment.wallet?.creditsValue!! else 0.0
                        if (creditsValue > 0f) {
                            pgParams.put("creditsUsed", fragment.wallet?.creditsApplicable)
                            pgParams.put("creditsValue", fragment.wallet?.creditsValue)
                        }
                    }
                }
                // `hh` is the 1–12 hour field and the pattern has no AM/PM marker. The date is in
                // the device's default time zone.
                @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                val currentDateandTime = sdf.format(Date())
                pgParams.put("TXNDATE", currentDateandTime)
                pgParams.put("orgId", applicationLevel.orgId)
                pgParams.put("userId", applicationLevel.userId)
                pgParams.put("isOrderProcessed", false)
                if (activity.sessionUtility.countryCode != null) {
                    pgParams.put("countryCode", activity.sessionUtility.countryCode)
                }
                if (activity.currencyCode != null) {
                    pgParams.put("currencyCode", activity.currencyCode)
                }
                // A lifelong affiliate code is always attached. Any other code is attached only
                // within `days` × 24 hours of its millisecond timestamp. Example: days 1 gives a
                // 24-hour window, and a code stored 30 hours ago is cleared instead of sent.
                val jsonValue = activity.sessionUtility.affiliateJson
                if (jsonValue.isNotEmpty()) {
                    val jsonObject = JSONObject(jsonValue)
                    if (jsonObject.has("type") && jsonObject.getString("type").equals("lifelong", ignoreCase = true)) {
                        //Lifelong affiliate support
                        pgParams.put("affiliateCode", jsonObject.getString("affCode"))
                    } else {
                        val timeStamp = jsonObject.getLong("timeStamp")
                        val cookieExpiryInDays = jsonObject.optInt("days", 1)
                        val cookieExpiry = cookieExpiryInDays * 24 //In hours
                        val currentTimeStamp = System.currentTimeMillis()
                        val diff = currentTimeStamp - timeStamp
                        val hourDiff = diff / (60 * 60 * 1000)
                        if (hourDiff < cookieExpiry) {
                            pgParams.put("affiliateCode", jsonObject.getString("affCode"))
                        } else {
                            activity.sessionUtility.clearAffiliateJson()
                        }
                    }
                }
                val jsonValue1 = activity.sessionUtility.utmParams
                if (jsonValue1.isNotEmpty()) {
                    val jsonObject = JSONObject(jsonValue1)
                    if (jsonObject.has("utm_source")) {
                        pgParams.put("utmSource", jsonObject.getString("utm_source"))
                    }
                    if (jsonObject.has("utm_medium")) {
                        pgParams.put("utmMedium", jsonObject.getString("utm_medium"))
                    }
                    // Only the presence of utm_content is checked. The value sent is always
                    // "course".
                    if (jsonObject.has("utm_content")) {
                        pgParams.put("utmContent", "course")
                    }
                    if (jsonObject.has("utm_campaign")) {
                        pgParams.put("utmCampaign", jsonObject.getString("utm_campaign"))
                    }
                }
                // org.json's `optString` returns "" for a missing key, so placeOfSupply is set
                // whenever the form data exists.
                val state = activity.billingFragment?.formData?.optString("gstState")
                if (state != null) {
                    pgParams.put("placeOfSupply", state)
                    activity.billingFragment?.formData?.put("gstState", state)
                }

                // GST details are included only when the org flag is on and the user ticked the
                // GST box on the billing form.
                if(activity.sessionUtility.getResponseFlag("invoiceUserGSTSupport")) {
                    val binding = activity.billingFragment?.binding
                    if (binding?.gstCheckbox?.isChecked == true) {
                        val gst = JSONObject()
                        gst.put("gstin", binding.gstinEdit.text.toString())
                        gst.put("gstcompany", binding.companyNameEdit.text.toString())
                        gst.put("gstaddress", binding.companyAddressEdit.text.toString())

                        pgParams.put("userGSTDetails", gst.toString())
                    }

                }

            } catch (e: Exception) {
                // Everything above shares one try, so an exception leaves the remaining fields
                // unset, and the profile and pre-transaction posts still run.
                e.printStackTrace()
            }
            try {
                // The form is marked as a checkout before it is saved as the user's profile.
                activity.billingFragment?.formData?.put("checkout", true)
                checkoutParams["userData"] = "${activity.billingFragment?.formData}"
                //Post user data to server
                response = ApiClient.postForm("/users/" + activity.applicationLevel.userId + "/profile", checkoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Continues only when the profile post returned 200. If that post threw, `response`
            // still holds whatever the last call left.
            if (response!!.statusCode == 200) {
                // Reset so a pre-transaction call that throws is not mistaken for the profile's
                // 200.
                response = ApiResponse("", AppUtils.defaultResponseCode)
                checkoutParams.clear()
                if (activity.isSingleItem) {
                    checkoutParams["allowSub"] = "true"
                }
                checkoutParams["transaction"] = pgParams.toString()
                if (activity.subscription != null) {
                    checkoutParams["type"] = "membership"
                    checkoutParams["plan"] = activity.subscription?.subscriptionRecurPeriod?: ""
                }
                checkoutParams["apiVersion"] = "2"
                try {
                    response = ApiClient.postForm("/pretransactions", checkoutParams)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (response!!.statusCode == 200) {
                    try {
                        // A JSON body with `response` false becomes "full" with the server's
                        // message. A non-JSON body, or one that fails to parse, counts as success.
                        if (response!!.body.contains("{")) {
                            val jsonObject = JSONObject(response!!.body)
                            if (!jsonObject.getBoolean("response")) {
                                errorMessage = jsonObject.getString("message")
                                return "full"
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    isSuccess = true
                } else if (response!!.statusCode == 406) {
                    isSuccess = false
                    errorMessage = response!!.body
                    return "406"
                } else if (response!!.statusCode == 409) {
                    isSuccess = false
                    return "conflict"
                }
            }
            return if (isSuccess) {
                "true"
            } else {
                "false"
            }
        }

        /**
         * The Facebook initiated-checkout event is logged for every result. The branches then
         * handle each outcome: "conflict" clears the session, "full" closes the screen, "true"
         * continues to payment, and anything else shows a generic error and closes.
         */
        override fun onPostExecute(result: String) {
            binding_hide(fragment)
            val fbEventsLogger = AppEventsLogger.newLogger(activity)
            val fbParams = Bundle()
            fbParams.putString("fb_content_id", itemIds.toString())
            fbParams.putString("fb_content_type", "Product")
            fbParams.putInt("fb_num_items", itemCount)
            fbParams.putString("fb_currency", activity.currencyCode)
            fbEventsLogger.logEvent("fb_mobile_initiated_checkout", activity.price, fbParams)
            if (result == "conflict") {
                showLongToast(applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"))
                activity.couponCode = activity.applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                trackPaymentInitiated(null)
                SessionUtility.getInstance(activity).clearSession()
            } else if (result == "406") {
                showLongToast(errorMessage)
                activity.couponCode = errorMessage
                trackPaymentInitiated(null)
            } else if (result == "full") {
                showLongToast(errorMessage)
                activity.couponCode = errorMessage
                trackPaymentInitiated(null)
                activity.finish()
            } else if (result == "true") {
                // On the Play route the billing sheet opens now. Its result comes back through
                // purchasesListener.
                if (googlePlayFlow) {
                    launchBillingFlow(productDetails!!)
                } else if ((!activity.isSingleItem || activity.book == null || !activity.book!!.isFreeTrial) && !(activity.price > 0)) {
                    // The analytics label records which of credits and promo paid for the order.
                    val paymentGateway = if (binding.creditsCheckbox.isChecked && (if (wallet?.creditsValue != null) wallet?.creditsValue!! else 0.0) > 0f && promoApplied) {
                        "Coins, Promo code-" + promoCode
                    } else if (promoApplied) {
                        "Promo code-" + promoCode
                    } else {
                        "Coins"
                    }
                    trackPaymentInitiated(paymentGateway)
                    val email = activity.billingFragment?.formData?.optString("userEmail", "") ?: ""
                    val name = activity.billingFragment?.formData?.optString("fname", "") ?: ""
                    val message = applicationLevel.getLocalizedString(StringRes.payment_success_msg2, "payment_success_msg2", activity.currencySymbol)
                    val intent = Intent(activity, PostPaymentActivity::class.java)
                    intent.putExtra("ORDER_ID", orderId)
                    intent.putExtra("RESPONSE", "success")
                    intent.putExtra("MESSAGE", message)
                    intent.putExtra("PROMO_CODE", promoCode)
                    intent.putExtra("PROMO_CODE_ID", promoCodeId)
                    intent.putExtra("PROMO_DISCOUNT", activity.discount)
                    intent.putExtra("ITEMS", activity.analyticsItems)
                    if (activity.price > 0) {
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", activity.price)
                        intent.putExtra("SUB_TOTAL", activity.currencySymbol + activity.price.toString())
                    } else {
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", 0.0)
                        intent.putExtra("SUB_TOTAL", activity.currencySymbol + "0")
                    }
                    intent.putExtra("EMAIL_ID", email)
                    intent.putExtra("FIRST_NAME", name)
                    intent.putExtra("PHONE_NUMBER", activity.billingFragment?.formData?.optString("phone", ""))
                    intent.putExtra("PAYMENT_GATEWAY", activity.paymentGateway)
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    try {
                        var paymentGateway: String
                        // Same labelling, with "Payment Gateway" added because an amount is still
                        // due.
                        paymentGateway = if (binding.creditsCheckbox.isChecked && (if (wallet?.creditsValue != null) wallet?.creditsValue!! else 0.0) > 0f && promoApplied) {
                            "Coins, Payment Gateway, Promo code-" + promoCode
                        } else if (promoApplied) {
                            "Payment Gateway, Promo code-" + promoCode
                        } else {
                            if (binding.creditsCheckbox.isChecked) {
                                if ((if (wallet?.creditsValue != null) wallet?.creditsValue!! else 0.0) > 0f) "Coins, Payment Gateway" else "Payment Gateway"
                            } else {
                                "Payment Gateway"
                            }
                        }
                        trackPaymentInitiated(paymentGateway)
                        // The title built in doInBackground must exist here, because `!!` throws
                        // if it does not.
                        fragment.launchPaymentGateway(itemTitle!!, itemCount, itemIds)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } else {
                showLongToast(applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"))
                activity.finish()
            }
            // Runs after every result, so a retried checkout does not send the code unless it is
            // applied again.
            fragment.promoCode = ""
        }

        /**
         * Always records a checkout-started event. A non-null gateway label adds Firebase
         * `add_payment_info` and, when enabled, a Segment event.
         */
        private fun trackPaymentInitiated(paymentGateway: String?) {
            val recurPeriod = activity.subscription?.subscriptionRecurPeriod
            AnalyticsHelper.trackCheckoutStarted(
                activity.analyticsItems, activity.applicationLevel.userId,
                activity.price.toString(), promoCode, null, activity.referrer, recurPeriod,
                AnalyticsHelper.AnalyticsEvent.eventSource, activity.couponCode
            )
            if (paymentGateway != null) {
                val bundle = Bundle()
                bundle.putString("currency", activity.currencyCode)
                bundle.putParcelableArrayList("items", activity.analyticsItems)
                bundle.putDouble("value", activity.price)
                bundle.putString("coupon", promoCode)
                FirebaseEventLogger.logEvent(activity, bundle, "add_payment_info")
                if (applicationLevel.isSegmentEnabled) {
                    //Segment track
                    Analytics.with(activity).track(
                        "purchase_initiated", Properties().putValue("items", activity.analyticsItemsJson)
                            .putValue("paymentMethod", paymentGateway)
                    )
                }
            }
        }



        private fun binding_hide(fragment: PaymentDetailsFragment) {
            fragment.binding.progressBar.visibility = View.GONE
        }

        /**
         * Delegates to the owning fragment's instance.
         */
        private val applicationLevel: ApplicationLevel
            get() = fragment.applicationLevel
    }

    /**
     * A nested class, not an inner one, so it receives the fragment explicitly and writes
     * promoCodes and wallet directly. The applicable promo codes are fetched first and then the
     * credits, both with the same request parameters.
     */
    class GetApplicableCredits(private val activity: BillingDetailsActivity, private val fragment: PaymentDetailsFragment) :
        AsyncTask<Void, Void?, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            fragment.binding.progressBar.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg voids: Void): String {
            var response: ApiResponse? = ApiResponse("", AppUtils.defaultResponseCode)
            val params: MutableMap<String, String> = HashMap()
            var items = JSONArray()
            try {
                val cartItems = CartSheet.instance.cartItems
                // A cart item with null or empty JSON returns "false" before any request.
                // onPostExecute then still runs on the existing wallet.
                for (item in cartItems!!) {
                    if (item.itemJsonObject == null) {
                        return "false"
                    }
                    val `object` = item.itemJsonObject
                    if (`object`.length > 0) {
                        items.put(JSONObject(item.itemJsonObject))
                    } else {
                        return "false"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The amount is the pre-discount totalAmount, so credits are offered against the full
            // cart.
            params["amount"] = activity.totalAmount.toString()
            params["currencyCode"] = activity.currencyCode!!
            if (activity.sessionUtility.countryCode != null) {
                params["countryCode"] = activity.sessionUtility.countryCode!!
            }
            params["items"] = items.toString()
            try {
                response = ApiClient.getWithSession("promocodes/applicable/get", params)
                if (response != null && response.statusCode == 200 && activity.isPromoCodeSupported) {
                    val body = response.body
                    if (body != null && body.isNotEmpty()) {
                        val promoCodeSortedTypeToken = object : TypeToken<ArrayList<PromoCodeModel?>?>() {}.type
                        fragment.promoCodes = Gson().fromJson(body.toString(), promoCodeSortedTypeToken)
                    }
                }
                // This overwrites the promo response, so the status check below concerns the
                // credits call only.
                response = ApiClient.getWithSession("transactions/credits/applicable/get", params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (response != null && response.statusCode == 200) {
                try {
                    val body = response.body
                    if (body != null && body.isNotEmpty()) {
                        fragment.wallet = Gson().fromJson(body.toString(), Wallet::class.java)
                    }
                    // "true" is returned even for an empty body, which leaves the wallet
                    // unchanged.
                    return "true"
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                return "false"
            }
            return "false"
        }

        /**
         * The result string is ignored. The views follow the promo support setting and the current
         * fragment.wallet.
         */
        override fun onPostExecute(result: String) {
            fragment.binding.progressBar.visibility = View.GONE
            if (activity.isPromoCodeSupported) {
                fragment.binding.promoCodeLayout.visibility = View.VISIBLE
            } else {
                fragment.binding.promoCodeLayout.visibility = View.GONE
            }
            if (fragment.wallet == null) {
                fragment.resetWalletCredits()
            }
            // Credits are taken off activity.price here when the checkbox is already ticked. Otherwise
            // autoApplyCredits ticks it, once per fragment, and that tick's listener takes them off.
            if ((fragment.wallet?.creditsValue ?: 0.0) > 0) {
                if (fragment.binding.creditsCheckbox.isChecked) activity.price = activity.price - fragment.wallet!!.creditsValue!!
                fragment.binding.creditsValueText.text = (activity.currencySymbol
                        + fragment.wallet!!.creditsValue)
                // Example: price 500, credits 50, box unticked on the first load. Ticking it here
                // fires the listener once and the price becomes 450. Later loads leave the
                // checkbox as the user set it.
                if (fragment.autoApplyCredits) {
                    fragment.binding.creditsCheckbox.isChecked = true
                    fragment.autoApplyCredits = false
                }
                fragment.binding.creditsCheckbox.text = ApplicationLevel.getInstance()
                    .getLocalizedString(
                        StringRes.credits_applicable,
                        "credits_applicable",
                        fragment.wallet?.creditsApplicable?.toLong(), activity.sessionUtility.creditsAlias
                    )
                fragment.binding.creditsLayout.visibility = View.VISIBLE
                fragment.binding.creditRemarkText.text = ApplicationLevel.getInstance()
                    .getLocalizedString(
                        StringRes.credit_remark,
                        "credit_remark",
                        activity.sessionUtility.creditsAlias,
                        activity.currencySymbol, fragment.wallet?.monetaryValue
                    )
                fragment.binding.creditRemarkText.visibility = View.VISIBLE
                // The subtotal shows the full cart total. updateAmountViews then redraws the total
                // from the price after credits.
                fragment.binding.subTotalText.text = activity.currencySymbol + roundToTwoDecimals(activity.totalAmount)
                fragment.updateAmountViews()
                fragment.binding.subTotalText.visibility = View.VISIBLE
            } else {
                fragment.binding.creditsLayout.visibility = View.GONE
                fragment.binding.creditRemarkText.visibility = View.GONE
                // With no credits, totals are redrawn only when gateway charges can apply.
                if (activity.hasPgCharges) fragment.updateAmountViews()
            }
        }
    }

    /**
     * Runs after acknowledgement. It posts the Play purchase JSON under this checkout's orderId. A
     * 200 opens the success screen; anything else shows a verification error and closes.
     */
    private inner class VerifyPurchaseTask : AsyncTask<Void?, Void?, String>() {
        private var response: ApiResponse? = ApiResponse("", AppUtils.defaultResponseCode)

        override fun doInBackground(vararg params: Void?): String {
            val requestParams = HashMap<String, String>()
            try {
                requestParams["apiVersion"] = "2"
                // With no stored purchase or JSON, only `apiVersion` is sent.
                purchase?.let {
                    val payload = it.originalJson
                    if (payload != null) {
                        requestParams["payload"] = payload
                    }
                }

                response = ApiClient.postForm("google-play/$orderId/checkout/final", requestParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A thrown exception leaves the default response and so yields "false".
            return if (response!!.statusCode == 200) {
                "true"
            } else {
                "false"
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            binding.progressBar.visibility = View.VISIBLE //show loading
        }

        override fun onPostExecute(result: String) {
            binding.progressBar.visibility = View.GONE
            if (result == "true") {
                openPaymentSuccess()
            } else {
                Toast.makeText(requireContext(), applicationLevel.getLocalizedString(StringRes.payment_not_verified, "payment_not_verified"), Toast.LENGTH_LONG).show()
                requireActivity().finish()
            }
        }
    }

    /**
     * Waits 500 ms on the main looper, then runs verification on the thread pool instead of the
     * serial executor.
     */
    private fun verifyPurchaseDelayed(){
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            VerifyPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }, 500)


    }

    /**
     * The outcome comes back through purchasesListener, not through the return value.
     */
    private fun launchBillingFlow(productDetails: ProductDetails){
        val productDetailsParams = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParams)
            .build()
        billingClient.launchBillingFlow(requireActivity(), flowParams)
    }

    /**
     * Builds the title from the first item: the title is reduced to ASCII letters, digits and
     * spaces and cut to 90 characters, then " + n" is added for the other items. Example: "Math &
     * Science!" with 3 items gives "Math  Science + 2". A title left blank becomes the fixed
     * fallback with no count. The array must hold an object with `title`.
     */
    private fun buildItemTitle(items: JSONArray): String {
        val title = StringBuilder()
        val jsonObject = items.getJSONObject(0)
        val name =
            jsonObject.getString("title")
                .replace("[^A-Za-z0-9 ]".toRegex(), "")
        if (name.length > 90) {
            title.append(name.substring(0, 90))
        } else {
            title.append(name)
        }
        if (title.toString().trim { it <= ' ' }.isEmpty()) {
            title.append("Online Course Payment")
        } else if (items.length() > 1) {
            title.append(" + " + (items.length() - 1))
        }
        return title.toString()
    }

    private fun acknowledgePurchase(purchase: Purchase){
        // An already acknowledged purchase takes neither branch, so no verification starts from
        // here.
        if(!purchase.isAcknowledged){
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)

            billingClient.acknowledgePurchase(params.build()) { billingResult ->
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                    verifyPurchaseDelayed()
                }else{
                    showBillingError(billingResult.responseCode)
                }
            }
        }
    }

    /**
     * Maps a billing response code to a localized message, then logs it, shows a toast and hides
     * the progress bar. Codes not listed fall to the unknown-error text. Closing the screen is
     * left to callers.
     */
    private fun showBillingError(responseCode: Int){
        var message = ""
        when(responseCode){
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> message = applicationLevel.getLocalizedString(StringRes.billing_unavailable, "billing_unavailable")
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> message = applicationLevel.getLocalizedString(StringRes.developer_error, "developer_error")
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> message = applicationLevel.getLocalizedString(StringRes.feature_not_supported, "feature_not_supported")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> message = applicationLevel.getLocalizedString(StringRes.item_already_owned, "item_already_owned")
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> message = applicationLevel.getLocalizedString(StringRes.item_not_owned, "item_not_owned")
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> message = applicationLevel.getLocalizedString(StringRes.item_unavailable, "item_unavailable")
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> message = applicationLevel.getLocalizedString(StringRes.service_disconnected, "service_disconnected")
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> message = applicationLevel.getLocalizedString(StringRes.service_unavailable, "service_unavailable")
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> message = applicationLevel.getLocalizedString(StringRes.service_timeout, "service_timeout")
            BillingClient.BillingResponseCode.USER_CANCELED -> message = applicationLevel.getLocalizedString(StringRes.user_cancelled, "user_cancelled")
            else -> message = applicationLevel.getLocalizedString(StringRes.unknown_error, "unknown_error")
        }
        LogUtil.logInfo("PaymentDetailFragment", message)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        binding.progressBar.visibility = View.GONE
    }

    private fun openPaymentSuccess(){
        // Integer division gives whole units. Example: 199000000 micros gives "199". This same
        // figure is used in the message, both totals and the analytics price.
        val paid = (productDetails!!.oneTimePurchaseOfferDetails?.priceAmountMicros!! / 1000000).toString()
        val message = applicationLevel.getLocalizedString(StringRes.payment_success_msg, "payment_success_msg", activity.currencySymbol, paid)
        val postPaymentResultIntent = Intent(activity, PostPaymentActivity::class.java)
        postPaymentResultIntent.putExtra("ORDER_ID", orderId)
        postPaymentResultIntent.putExtra("RESPONSE", "success")
        postPaymentResultIntent.putExtra("MESSAGE", message)
        postPaymentResultIntent.putExtra("TOTAL_PAYABLE_AMOUNT", paid.toDouble())
        postPaymentResultIntent.putExtra("SUB_TOTAL", activity.currencySymbol+paid)
        postPaymentResultIntent.putExtra("EMAIL_ID", activity.billingFragment?.formData?.optString("userEmail",""))
        postPaymentResultIntent.putExtra("NAME", activity.billingFragment?.formData?.optString("fname",""))
        postPaymentResultIntent.putExtra("PHONE_NUMBER", activity.billingFragment?.formData?.optString("phone", ""))
        postPaymentResultIntent.putExtra("PAYMENT_GATEWAY", "google-play")
        postPaymentResultIntent.putExtra("ITEM_COUNT", 1)
        postPaymentResultIntent.putExtra("ITEM_IDS", itemId)

        val analyticItems = activity.analyticsItems

        (analyticItems!![0] as Bundle).putDouble("price", paid.toDouble())
        postPaymentResultIntent.putExtra("ITEMS", activity.analyticsItems)
        requireActivity().startActivity(postPaymentResultIntent)
    }



    /**
     * Maps the configured gateway name to its activity and passes on the order, buyer, promo,
     * amount and item details. "payumoney" must match exactly, while every other name is compared
     * ignoring case. An unknown name shows an alert and starts nothing. A null or empty name
     * starts nothing and shows nothing.
     */
    private fun launchPaymentGateway(productInfo: String, itemCount: Int, itemIds: JSONArray){
        var paymentIntent: Intent? = null
        val userEmail = activity.billingFragment?.formData?.optString("userEmail", "") ?: ""
        val userName = activity.billingFragment?.formData?.optString("fname", "") ?: ""
        val paymentGateway = activity.paymentGateway
        if (!paymentGateway.isNullOrEmpty()) {
            if (paymentGateway == "payumoney" || paymentGateway.equals("payubiz", ignoreCase = true)) {
                paymentIntent = Intent(activity, PayuActivity::class.java)
            } else if (paymentGateway.equals("payuza", ignoreCase = true)) {
                paymentIntent = Intent(activity, PayuZaActivity::class.java)
            } else if (paymentGateway.equals("razorpay", ignoreCase = true)) {
                paymentIntent = Intent(activity, RazorPayActivity::class.java)
            } else if (paymentGateway.equals("cashfree", ignoreCase = true)) {
                paymentIntent = Intent(activity, CashfreeActivity::class.java)
            } else if (paymentGateway.equals("inicis", ignoreCase = true)) {
                paymentIntent = Intent(activity, InicisPgActivity::class.java)
            } else if (paymentGateway.equals("paytm", ignoreCase = true)) {
                paymentIntent = Intent(activity, PaytmActivity::class.java)
            } else if (paymentGateway.equals("instamojo", ignoreCase = true)) {
                paymentIntent = Intent(activity, InstamojoPayActivity::class.java)
            } else if (paymentGateway.equals("paypal", ignoreCase = true)) {
                paymentIntent = Intent(activity, PayPalActivity::class.java)
            } else if (paymentGateway.equals("traknpay", ignoreCase = true)) {
                paymentIntent = Intent(activity, TrackAndPayActivity::class.java)
            } else if (paymentGateway.equals("paystack", ignoreCase = true)) {
                paymentIntent = Intent(activity, PayStackActivity::class.java)
            } else if (paymentGateway.equals("stripe", ignoreCase = true)) {
                paymentIntent = Intent(activity, StripeActivity::class.java)
            } else if (paymentGateway.equals("xendit", ignoreCase = true)) {
                paymentIntent = Intent(activity, XenditActivity::class.java)
            } else if (paymentGateway.equals("shurjopay", ignoreCase = true)) {
                paymentIntent = Intent(activity, ShurjoPayActivity::class.java)
            } else if (paymentGateway.equals("esewa", ignoreCase = true)) {
                paymentIntent = Intent(activity, EsevaActivity::class.java)
            } else if (paymentGateway.equals("fedapay", ignoreCase = true)) {
                paymentIntent = Intent(activity, FedaPayActivity::class.java)
            } else if (paymentGateway.equals("sslcommerz", ignoreCase = true)) {
                paymentIntent = Intent(activity, SslCommerzActivity::class.java)
            } else if (paymentGateway.equals("ccavenue", ignoreCase = true) || paymentGateway.equals("ccavenueuae", ignoreCase = true)) {
                paymentIntent = Intent(activity, CcAvenueActivity::class.java)
                if (activity.sessionUtility.countryCode != null) {
                    paymentIntent.putExtra("COUNTRY_CODE", activity.sessionUtility.countryCode)
                }
            } else {
                showAlertDialog(
                    activity,
                    applicationLevel.getLocalizedString(StringRes.error, "error"),
                    applicationLevel.getLocalizedString(
                        StringRes.payment_gateway_support_alert,
                        "payment_gateway_support_alert"
                    )
                )
                return
            }
        }
        if (paymentIntent != null) {
            paymentIntent.putExtra("ORDER_ID", orderId)
            paymentIntent.putExtra("EMAIL_ID", userEmail)
            paymentIntent.putExtra("NAME", userName)
            paymentIntent.putExtra("PHONE_NUMBER", activity.billingFragment?.formData?.optString("phone", ""))
            paymentIntent.putExtra("PROMO_CODE", promoCode)
            paymentIntent.putExtra("PROMO_CODE_ID", promoCodeId)
            paymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", activity.price)
            paymentIntent.putExtra("PROMO_DISCOUNT", activity.discount)
            paymentIntent.putExtra("CURRENCY_SYMBOL", activity.currencySymbol)
            paymentIntent.putExtra("currency_code", activity.currencyCode)
            paymentIntent.putExtra("ITEM_COUNT", itemCount)
            paymentIntent.putExtra("ITEM_IDS", itemIds.toString())
            paymentIntent.putExtra("ITEMS", activity.analyticsItems)
            paymentIntent.putExtra("PRODUCT_INFO", productInfo)
            paymentIntent.putExtra(
                IntentKeys.instance.subscriptionDetailsKey,
                activity.subscription
            )
            // `optString` returns "" for a missing key, so STATE is sent whenever the form data
            // exists.
            if (activity.billingFragment?.formData?.optString("gstState") != null) {
                paymentIntent.putExtra("STATE", activity.billingFragment?.formData?.optString("gstState"))
            }
            // ALLOW_SUB goes only to single items when the host's isMemberV1 is false.
            if (activity.isSingleItem && !activity.isMemberV1) {
                paymentIntent.putExtra("ALLOW_SUB", true)
            }
            // Charges are passed only when they apply and are positive.
            if (activity.hasPgCharges && pgCharges > 0.0) {
                paymentIntent.putExtra("PG_CHARGES", pgCharges)
            }
            activity.startActivity(paymentIntent)
        }
    }


    /**
     * Zeroes the credits on an existing wallet and sets monetaryValue to 1.0. A null wallet stays
     * null.
     */
    private fun resetWalletCredits(){
        if (wallet != null) {
            wallet?.creditsApplicable = 0.0
            wallet?.creditsValue = 0.0
            wallet?.monetaryValue = 1.0
        }
    }

    /**
     * Swaps the apply button for the remove button and shows the applied code with its discount.
     */
    private fun showAppliedPromo(){
        binding.removePromoButton.visibility = View.VISIBLE
        binding.promoDiscountText.visibility = View.VISIBLE
        binding.applyPromoButton.visibility = View.GONE
        binding.promoCodeText.text = appliedPromoCode?.code
        binding.promoDiscountText.text = "-${activity.currencySymbol}${formatDouble(appliedPromoCode?.discount)}"
    }

    /**
     * Clears the promo fields and zeroes the discount. activity.price is set to 0 before
     * activity.computeTotals() runs, and updateAmountViews then redraws from whatever price that
     * leaves. The click handler fetches credits again afterwards.
     */
    private fun clearPromo(){
        promoCode = ""
        promoCodeId = ""
        activity.discount = 0.0
        appliedPromoCode = null
        binding.removePromoButton.visibility = View.GONE
        binding.promoDiscountText.visibility = View.GONE
        binding.applyPromoButton.visibility = View.VISIBLE
        binding.discountValueText.text = "${activity.currencySymbol}${roundToTwoDecimals(activity.discount)}"
        binding.discountLayout.visibility = View.GONE
        activity.price = 0.0
        activity.computeTotals()
        updateAmountViews()
    }

    private fun showPromoCodeSheet(){
        // The sheet gets the current promo list, which may be null before credits load, together
        // with the pre-discount total.
        val bundle = PromoCodeModel(null, null, promoCodes, null)
        transactionSheet = PromoCodeBottomSheet.newInstance(bundle, activity.totalAmount)
        transactionSheet?.show(activity.supportFragmentManager, "tag_sheet_transaction_fragment")
    }

    companion object {
        /**
         * Created with an empty argument bundle. All inputs come from the host activity instead.
         */
        fun createInstance(): PaymentDetailsFragment {
            val fragment = PaymentDetailsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }


}
