package com.galridex.reader.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.retrofit.ApiInterface
import com.google.android.material.button.MaterialButton
import net.brimeza.RetrofitProvider
import resources.StringRes
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Redeems a code the learner types: sends it to `creditcodes/redeem` and shows the server's answer.
 */
class RedeemCouponActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = ApplicationLevel.getInstance()
        val padding = (resources.displayMetrics.density * 16).toInt()
        val codeEdit = EditText(this).apply { hint = app.getLocalizedString(StringRes.enter_code, "enter_code") }
        val redeemButton = MaterialButton(this).apply { text = app.getLocalizedString(StringRes.redeem, "redeem") }
        redeemButton.setOnClickListener {
            val code = codeEdit.text.toString().trim()
            if (code.isEmpty()) return@setOnClickListener
            redeemButton.isEnabled = false
            RetrofitProvider.getRetrofit().create(ApiInterface::class.java).redeemCreditCode(code)
                .enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        redeemButton.isEnabled = true
                        val message = if (response.isSuccessful) response.body()
                        else app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                        Toast.makeText(this@RedeemCouponActivity, message, Toast.LENGTH_LONG).show()
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        redeemButton.isEnabled = true
                        Toast.makeText(
                            this@RedeemCouponActivity,
                            app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(codeEdit)
            addView(redeemButton)
        })
    }
}
