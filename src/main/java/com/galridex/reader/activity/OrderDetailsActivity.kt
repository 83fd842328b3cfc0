package com.galridex.reader.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import api.ApiClient
import api.ApiResponse
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.entities.Subscription
import com.galridex.reader.fragments.BillingDetailsFragment2
import com.galridex.reader.models.AppliedPromoCode
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.formatDouble
import com.galridex.reader.utility.showAlertDialog
import com.google.gson.Gson
import databinding.ActivityOrderDetailsBinding
import org.json.JSONArray
import org.json.JSONObject
import resources.IdRes
import resources.StringRes
import kotlin.concurrent.thread

/**
 * The one-item checkout: shows the item handed in "ITEM" with its total, redeems a promo code
 * against it, holds the buyer's details that BillingDetailsFragment2 collects, and creates the
 * order on the server. A paid order (total 0) goes on to the post-payment screen, any other to the
 * screen of the school's payment gateway. When the buyer's phone belongs to several accounts, the
 * email chooser picks the one the order is for.
 */
open class OrderDetailsActivity : AppCompatActivity() {

    private lateinit var orderBinding: ActivityOrderDetailsBinding
    private lateinit var detailsFragment: BillingDetailsFragment2
    private var item: ShoppingCartOrderEntity? = null
    private var subscription: Subscription? = null
    private var currencySymbol: String = ""
    private var total = 0.0
    private var appliedPromoCode: String? = null

    private var buyerName = ""
    private var buyerEmail = ""
    private var buyerPhone = ""
    private var panNumber: String? = null
    private var dateOfBirth: String? = null
    private var gstState: String? = null

    private val session: SessionUtility
        get() = SessionUtility.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        item = intent.getSerializableExtra("ITEM") as ShoppingCartOrderEntity?
        @Suppress("DEPRECATION")
        subscription = intent.getParcelableExtra(IntentKeys.subscriptionDetailsKey)
        currencySymbol = intent.getStringExtra("CURRENCY_SYMBOL") ?: AppPreferences.getCurrencySymbol(session.organisationCurrencyCode)
        total = item?.subTotal?.toDoubleOrNull() ?: 0.0

        orderBinding = ActivityOrderDetailsBinding.inflate(layoutInflater)
        setContentView(orderBinding.root)
        orderBinding.itemTitle.text = itemTitle()
        showTotal()
        orderBinding.applyPromoButton.setOnClickListener {
            applyPromoCode(orderBinding.promoCodeInput.text.toString().trim())
        }
        orderBinding.checkoutButton.setOnClickListener {
            if (detailsFragment.validateForm()) detailsFragment.submitCheckout()
        }
        detailsFragment = supportFragmentManager.findFragmentById(IdRes.fragment_container) as BillingDetailsFragment2?
            ?: BillingDetailsFragment2.newInstance(item?.itemType == "livesession").also {
                supportFragmentManager.beginTransaction().add(IdRes.fragment_container, it).commit()
            }
    }

    fun getBinding(): ActivityOrderDetailsBinding = orderBinding

    private fun itemTitle(): String {
        val orderItem = item ?: return ""
        return orderItem.itemName ?: orderItem.title
            ?: JSONObject(orderItem.itemJsonObject ?: "{}").optString("title")
    }

    private fun showTotal() {
        orderBinding.totalText.text = "${getString(StringRes.total)}  $currencySymbol${formatDouble(total)}"
    }

    fun setName(name: String) {
        buyerName = name
    }

    fun setEmail(email: String) {
        buyerEmail = email
    }

    fun setPhone(phone: String) {
        buyerPhone = phone
    }

    fun setPanNumber(pan: String) {
        panNumber = pan
    }

    fun setDateOfBirth(date: String) {
        dateOfBirth = date
    }

    fun setGstState(state: String?) {
        gstState = state
    }

    fun getGstState(): String? = gstState

    /** PAN and date of birth are asked for items whose seller must sign for the buyer (financial creators). */
    fun isPanRequired(): Boolean = item?.signRequired == true

    fun setCheckoutEnabled(enabled: Boolean) {
        orderBinding.checkoutButton.isEnabled = enabled
    }

    /**
     * Redeems [code] for this order's item on the server; a valid code shows its discount and the
     * new total, an invalid one the server's reason.
     */
    fun applyPromoCode(code: String?) {
        val orderItem = item ?: return
        if (code.isNullOrEmpty()) return
        val currencyCode = intent.getStringExtra("currency_code") ?: session.organisationCurrencyCode
        thread {
            var message: String
            var applied: AppliedPromoCode? = null
            try {
                val params = HashMap<String, String>()
                params["itemsData"] = JSONArray().put(JSONObject(orderItem.itemJsonObject ?: "{}")).toString()
                params["amount"] = orderItem.subTotal ?: "0"
                params["currencyCode"] = currencyCode
                val response = ApiClient.postForm("promocodes/$code/redeem", params)
                if (response.statusCode == 200) {
                    applied = Gson().fromJson(response.body, AppliedPromoCode::class.java)
                    message = if (applied?.valid == true) {
                        getString(StringRes.promoapplied)
                    } else {
                        JSONObject(response.body).optString("error", getString(StringRes.somethingwentwrong))
                    }
                } else {
                    message = getString(StringRes.somethingwentwrong)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                message = getString(StringRes.somethingwentwrong)
            }
            val result = applied
            val shown = message
            runOnUiThread {
                if (result?.valid == true) {
                    appliedPromoCode = result.code ?: code
                    total = result.total ?: 0.0
                    orderBinding.promoText.text = "$shown: ${appliedPromoCode} -$currencySymbol${formatDouble(result.discount ?: 0.0)}"
                    showTotal()
                } else {
                    orderBinding.promoText.text = shown
                }
            }
        }
    }

    /** Creates the order on the server with the buyer's details and the applied promo code. */
    fun proceedToCheckout() {
        val orderItem = item ?: return
        setCheckoutEnabled(false)
        val orderId = AppUtils.generateOrderId()
        val gateway = intent.getStringExtra("PAYMENT_GATEWAY") ?: session.organisationPaymentGateway
        val transaction = JSONObject()
            .put("ORDERID", orderId)
            .put("items", JSONArray().put(JSONObject(orderItem.itemJsonObject ?: "{}")))
            .put("TXNAMOUNT", total)
            .put("paymentGateway", gateway)
            .put("userName", buyerName)
            .put("userEmail", buyerEmail)
            .put("userPhone", buyerPhone)
            .put("placeOfSupply", gstState)
            .put("pan", panNumber)
            .put("dob", dateOfBirth)
            .put("promocode", appliedPromoCode)
            .put("currencyCode", intent.getStringExtra("currency_code") ?: session.organisationCurrencyCode)
            .put("isOrderProcessed", false)
        val params = HashMap<String, String>()
        params["transaction"] = transaction.toString()
        params["apiVersion"] = "2"
        subscription?.let {
            params["allowSub"] = "true"
            params["type"] = "membership"
            params["plan"] = it.subscriptionRecurPeriod
        }
        thread {
            val response = try {
                ApiClient.postForm("/pretransactions", params)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            runOnUiThread { onOrderCreated(orderItem, orderId, gateway, response) }
        }
    }

    private fun onOrderCreated(orderItem: ShoppingCartOrderEntity, orderId: String, gateway: String?, response: ApiResponse?) {
        val body = try {
            JSONObject(response?.body ?: "")
        } catch (e: Exception) {
            null
        }
        val emails = body?.optJSONArray("multipleUsers")
        if (response?.statusCode == 409 && emails != null) {
            showEmailChooser((0 until emails.length()).map { emails.getString(it) })
            return
        }
        if (response?.statusCode != 200 || body?.optBoolean("response") != true) {
            Toast.makeText(this, body?.optString("message")?.takeIf { it.isNotEmpty() }
                ?: getString(StringRes.somethingwentwrong), Toast.LENGTH_LONG).show()
            setCheckoutEnabled(true)
            return
        }
        val paid = body.optString("status") == "paid"
        val screen = if (paid) CheckoutV2PostPaymentActivity::class.java else paymentGatewayScreen(gateway)
        if (screen == null) {
            showAlertDialog(this, getString(StringRes.error), getString(StringRes.payment_gateway_support_alert))
            return
        }
        val orderTotal = body.optDouble("total", total)
        val analyticsItem = Bundle().apply {
            putString("item_id", orderItem.itemId)
            putString("item_name", itemTitle())
            putDouble("price", orderTotal)
        }
        val next = Intent(this, screen)
            .putExtra("ORDER_ID", orderId)
            .putExtra("TOTAL_PAYABLE_AMOUNT", orderTotal)
            .putExtra("SUB_TOTAL", currencySymbol + formatDouble(orderTotal))
            .putExtra("CURRENCY_SYMBOL", currencySymbol)
            .putExtra("currency_code", intent.getStringExtra("currency_code") ?: session.organisationCurrencyCode)
            .putExtra("NAME", buyerName)
            .putExtra("EMAIL_ID", buyerEmail)
            .putExtra("PHONE_NUMBER", buyerPhone)
            .putExtra("ITEM_COUNT", 1)
            .putExtra("ITEM_IDS", JSONArray().put(orderItem.itemId).toString())
            .putExtra("PRODUCT_INFO", itemTitle())
            .putExtra("PROMO_CODE", appliedPromoCode)
            .putExtra(IntentKeys.subscriptionDetailsKey, subscription)
            .putExtra(IntentKeys.communityCheckoutKey(), orderItem.category == "membership")
        if (paid) next.putExtra("ITEMS", analyticsItem) else next.putParcelableArrayListExtra("ITEMS", arrayListOf(analyticsItem))
        body.optJSONObject("user")?.let { next.putExtra("USER_JSON", it.toString()) }
        startActivity(next)
        finish()
    }

    /** Lets the buyer pick the account (email) of their phone that the order is for. */
    private fun showEmailChooser(emails: List<String>) {
        orderBinding.composeView.visibility = View.VISIBLE
        orderBinding.composeView.setContent {
            ScaffoldContent({ email -> onEmailChosen(email) }, emails, this).drawContent()
        }
    }

    private fun onEmailChosen(email: String) {
        hideEmailChooser()
        buyerEmail = email
        proceedToCheckout()
    }

    private fun hideEmailChooser() {
        orderBinding.composeView.disposeComposition()
        orderBinding.composeView.visibility = View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (orderBinding.composeView.visibility == View.VISIBLE) {
            hideEmailChooser()
            setCheckoutEnabled(true)
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }
}
