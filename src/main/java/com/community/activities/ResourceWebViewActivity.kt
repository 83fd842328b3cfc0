package com.community.activities

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import android.webkit.WebSettings
import databinding.ActivityResourceWebViewBinding
import app.community.media.AttachmentHelper
import app.community.media.ChannelStore
import resources.LayoutRes as LayoutIds

class ResourceWebViewActivity : AppCompatActivity() {

    lateinit var binding: ActivityResourceWebViewBinding
    private var resourceLink: String? = null
    private val userAgent="Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"
    // ^ user agent for the Google Docs PDF viewer
    private val tag: String = "ResourceWebAct"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, LayoutIds.activity_resource_web_view)
        ChannelStore.attach(this)

        resourceLink = intent.getStringExtra("RESOURCE_LINK")
        if (resourceLink == null) {
            finish()
            return
        }

        binding.webView.webViewClient = object: WebViewClient() {
            // Loading the url here and returning true keeps link taps inside this WebView instead
            // of handing them to another app. The progress bar shows until onPageFinished hides
            // it.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                binding.progressBar.setVisibility(View.VISIBLE)
                view.loadUrl(url)
                return true
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                binding.progressBar.setVisibility(View.VISIBLE)
            }

            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                super.onPageFinished(view, url)
                binding.progressBar.setVisibility(View.GONE)
            }
        }

        binding.webView.settings.javaScriptEnabled = true
        // PDF links are shown through the Google Docs viewer, with the link percent-encoded but for
        // ":" and "/", because a WebView does not render PDFs itself. For example, "a b.pdf" is
        // requested as url=a%20b.pdf.
        if (AttachmentHelper.getExtension(resourceLink!!)?.endsWith("pdf") == true) {

            // Mixed content is never allowed for the viewer page, so http subresources on it are
            // blocked.
            binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            binding.webView.settings.userAgentString=userAgent

            binding.webView.isVerticalScrollBarEnabled=true
            binding.webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(resourceLink!!, ":/"))
        }
        else{
            if(!resourceLink!!.startsWith("http"))
                resourceLink = "https://$resourceLink"
            binding.webView.loadUrl(resourceLink!!)
        }
        binding.backButton.setOnClickListener { view: View -> onBackClick(view) }

    }

    override fun onDestroy() {
        // The WebView is destroyed here so that its page and timers do not outlive the activity.
        binding.webView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        binding.webView.onPause()
        // pauseTimers pauses timers for every WebView in the process, not just this one, so
        // onResume has to call resumeTimers to undo it.
        binding.webView.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.resumeTimers()
        binding.webView.onResume()
    }

    private fun onBackClick(view: View) {
        finish()
    }
}
