/*
 * Displays one string in a full-screen WebView: an http or https address is loaded as a page, and
 * anything else is rendered as HTML.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the organisation's message after login or logout (extra is_login): the extra URL is a web
 * address or the message's HTML.
 */
class LoginLogoutWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        val content = intent.getStringExtra("URL").orEmpty()
        if (content.startsWith("http://") || content.startsWith("https://")) {
            webView.loadUrl(content)
        } else {
            // Anything else, including a missing extra read as an empty string, renders as HTML
            // with no base URL.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
        }
    }
}
