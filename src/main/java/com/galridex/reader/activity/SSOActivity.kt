package com.galridex.reader.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens the organisation's single sign-on page ("URL") in a web view. With "LOGOUT_URL" the
 * logout page is loaded first and the sign-on page once it has finished.
 */
class SSOActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loginUrl = intent.getStringExtra("URL")
        val logoutUrl = intent.getStringExtra("LOGOUT_URL")
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            private var loggedOut = logoutUrl.isNullOrEmpty()

            override fun onPageFinished(view: WebView, url: String?) {
                if (!loggedOut) {
                    loggedOut = true
                    loginUrl?.let { view.loadUrl(it) }
                }
            }
        }
        setContentView(webView)
        (if (logoutUrl.isNullOrEmpty()) loginUrl else logoutUrl)?.let { webView.loadUrl(it) }
    }
}
