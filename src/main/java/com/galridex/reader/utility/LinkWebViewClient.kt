/*
 * Decides in shouldOverrideUrlLoading where each link a WebView follows is opened, and always
 * returns true so the WebView itself never loads it. Non-web schemes go to the system, URLs
 * containing "zoom" go to Chrome or any browser, and the rest open in a Custom Tab or, failing
 * that, in NewsLinkActivity.
 */
package com.galridex.reader.utility

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.galridex.reader.activity.NewsLinkActivity
import androidx.browser.customtabs.CustomTabsIntent
import resources.AnimRes

class LinkWebViewClient(private val activity: AppCompatActivity) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url2: String?): Boolean {
        var url = url2
        // A null URL throws here.
        val scheme = url!!.toUri().scheme?.lowercase()
        // Schemes such as mailto or tel go to whatever app handles them; when none exists, the
        // click is dropped silently.
        if (scheme != null && scheme != "https" && scheme != "http") {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
            } catch (ex: ActivityNotFoundException) {
            }
            return true
        }
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://$url"
        }

        // Matches "zoom" anywhere in the URL. If Chrome is missing, the package is cleared so any
        // browser may take it, and that second start is not caught.
        if (url.contains("zoom")) {
            val i = Intent(Intent.ACTION_VIEW, url.toUri())
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.setPackage("com.android.chrome")
            try {
                activity.startActivity(i)
            } catch (ex: ActivityNotFoundException) {
                i.setPackage(null)
                activity.startActivity(i)
            }
        } else {
            val launcher: CustomTabsIntent? = AppUtils.getCustomTabsIntent(activity)
            if (launcher != null) {
                val u = url.toUri()
                launcher.launchUrl(activity, u)
            } else {
                val intent = Intent(activity, NewsLinkActivity::class.java)
                intent.putExtra("TITLE", "")
                intent.data = url.toUri()
                activity.startActivity(intent)
                activity.overridePendingTransition(AnimRes.slide_in, AnimRes.slide_out)
            }
        }
        return true
    }

}
