package com.galridex.reader.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import api.ApiClient
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.models.AppliedPromoCode
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import resources.StringRes
import kotlin.concurrent.thread

/**
 * The order screen of the one-item checkout: shows the item handed in "ITEM" with its price in the
 * given currency, and redeems a promo code against it on the server.
 */
class OrderDetailsActivity : AppCompatActivity() {

    private var item: ShoppingCartOrderEntity? = null
    private var currencySymbol: String = ""
    private lateinit var totalText: TextView
    private lateinit var promoText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        item = intent.getSerializableExtra("ITEM") as ShoppingCartOrderEntity?
        currencySymbol = intent.getStringExtra("CURRENCY_SYMBOL") ?: ""

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        root.addView(TextView(this).apply { text = item?.itemName ?: item?.title ?: "" })
        totalText = TextView(this).apply { text = "$currencySymbol${item?.subTotal ?: ""}" }
        root.addView(totalText)
        promoText = TextView(this)
        root.addView(promoText)
        val codeInput = EditText(this).apply { hint = getString(StringRes.promo_code) }
        root.addView(codeInput)
        root.addView(MaterialButton(this).apply {
            text = getString(StringRes.apply)
            setOnClickListener { applyPromoCode(codeInput.text.toString().trim()) }
        })
        setContentView(root)
    }

    /**
     * Redeems [code] for this order's item on the server; a valid code shows its discount and the
     * new total, an invalid one the server's reason.
     */
    fun applyPromoCode(code: String?) {
        val orderItem = item ?: return
        if (code.isNullOrEmpty()) return
        val currencyCode = intent.getStringExtra("currency_code") ?: ""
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
                    promoText.text = "$shown: ${result.code ?: code} -$currencySymbol${result.discount ?: 0.0}"
                    totalText.text = "$currencySymbol${result.total ?: 0.0}"
                } else {
                    promoText.text = shown
                }
            }
        }
    }
}
