/*
 * Builds its layout in code: a title text above a web view that fills the rest of the screen. The
 * web view is kept in a field so the back key can step back through the page's history before the
 * screen closes.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page at the intent's "URL" in a web view, titled with "TITLE"; links open in the same
 * view.
 */
class WebviewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleView = TextView(this)
        titleView.text = intent.getStringExtra("TITLE")
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this view instead of handing links to
        // another app.
        webView.webViewClient = WebViewClient()
        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.addView(titleView)
        // A height of 0 with weight 1 gives the web view all the height left under the title.
        page.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(page)
        // Without a URL nothing is loaded and the view stays blank.
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes to the previous page while there is one, and closes the screen only on the
        // first page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
