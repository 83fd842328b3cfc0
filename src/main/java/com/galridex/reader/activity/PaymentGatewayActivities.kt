package com.galridex.reader.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import resources.StringRes

/**
 * A payment gateway's checkout screen. The gateways' SDKs and pages are not part of this app, so
 * no gateway takes the payment here: the screen shows the order it was handed (product, order id
 * and amount) as not paid, and closing it returns to the payment step without a purchase.
 */
open class PaymentGatewayActivity(private val gateway: String) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val amount = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0) + intent.getDoubleExtra("PG_CHARGES", 0.0)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        root.addView(TextView(this).apply { text = gateway })
        root.addView(TextView(this).apply { text = intent.getStringExtra("PRODUCT_INFO") })
        root.addView(TextView(this).apply { text = intent.getStringExtra("ORDER_ID") })
        root.addView(TextView(this).apply {
            text = "${intent.getStringExtra("CURRENCY_SYMBOL") ?: ""}$amount"
        })
        root.addView(TextView(this).apply { text = getString(StringRes.payment_not_completed) })
        root.addView(MaterialButton(this).apply {
            text = getString(StringRes.close)
            setOnClickListener { finish() }
        })
        setContentView(root)
    }
}

class CashfreeActivity : PaymentGatewayActivity("cashfree")
class CcAvenueActivity : PaymentGatewayActivity("ccavenue")
class EsevaActivity : PaymentGatewayActivity("esewa")
class FedaPayActivity : PaymentGatewayActivity("fedapay")
class InicisPgActivity : PaymentGatewayActivity("inicis")
class InstamojoPayActivity : PaymentGatewayActivity("instamojo")
class PayPalActivity : PaymentGatewayActivity("paypal")
class PayStackActivity : PaymentGatewayActivity("paystack")
class PaytmActivity : PaymentGatewayActivity("paytm")
class PayuZaActivity : PaymentGatewayActivity("payuza")
class RazorPayActivity : PaymentGatewayActivity("razorpay")
class ShurjoPayActivity : PaymentGatewayActivity("shurjopay")
class SslCommerzActivity : PaymentGatewayActivity("sslcommerz")
class StripeActivity : PaymentGatewayActivity("stripe")
class TrackAndPayActivity : PaymentGatewayActivity("traknpay")
class XenditActivity : PaymentGatewayActivity("xendit")

/** The screen of the gateway that the school's config names, or null when the app has none for it. */
fun paymentGatewayScreen(gateway: String?): Class<out android.app.Activity>? = when (gateway?.lowercase()) {
    "payumoney", "payubiz" -> PayuActivity::class.java
    "payuza" -> PayuZaActivity::class.java
    "razorpay" -> RazorPayActivity::class.java
    "cashfree" -> CashfreeActivity::class.java
    "inicis" -> InicisPgActivity::class.java
    "paytm" -> PaytmActivity::class.java
    "instamojo" -> InstamojoPayActivity::class.java
    "paypal" -> PayPalActivity::class.java
    "traknpay" -> TrackAndPayActivity::class.java
    "paystack" -> PayStackActivity::class.java
    "stripe" -> StripeActivity::class.java
    "xendit" -> XenditActivity::class.java
    "shurjopay" -> ShurjoPayActivity::class.java
    "esewa" -> EsevaActivity::class.java
    "fedapay" -> FedaPayActivity::class.java
    "sslcommerz" -> SslCommerzActivity::class.java
    "ccavenue", "ccavenueuae" -> CcAvenueActivity::class.java
    else -> null
}
