package com.galridex.reader.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens a link inside the app: the intent's data in a web view, titled by the extra TITLE.
 */
class NewsLinkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("TITLE").orEmpty()
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.data?.let { webView.loadUrl(it.toString()) }
    }
}
