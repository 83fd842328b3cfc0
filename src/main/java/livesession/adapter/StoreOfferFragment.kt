/*
 * Shows one store offer as a tappable image in a fragment. newInstance puts the offer and an
 * analytics JSON string into the arguments. onCreate reads them back into offerItem and eventData,
 * and onCreateView inflates the layout and calls bindOffer. A tap on the image goes to
 * onOfferClick, which logs the event and then opens either the membership plan dialog or the offer
 * URL in a browser.
 */
package livesession.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import app.membership.MembershipPlanDialog

import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.models.StoreOffersItem
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.SessionUtility

import databinding.FragmentStoreOfferBinding

import org.json.JSONObject

class StoreOfferFragment : Fragment() {

    lateinit var binding: FragmentStoreOfferBinding
    private var offerItem: StoreOffersItem? = null
    private var eventData: JSONObject = JSONObject()

    companion object {
        // onCreate parses eventObject with JSONObject, so it must hold a JSON object.
        fun newInstance(item: StoreOffersItem?, eventObject: String): StoreOfferFragment {
            return StoreOfferFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(IntentKeys.storeOffersItemKey, item)
                    putString(IntentKeys.eventsObjectKey, eventObject)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            eventData = JSONObject(it.getString(IntentKeys.eventsObjectKey, ""))
            offerItem = it.getParcelable<StoreOffersItem>(IntentKeys.storeOffersItemKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentStoreOfferBinding.inflate(inflater, container, false)
        bindOffer()
        return binding.root
    }

    private fun bindOffer() {
        // Posting waits until the view is measured and its width is no longer 0; the height then
        // comes from AppPreferences.scaleDown of that width.
        binding.image.post { adjustImageHeight(this) }
        val host = ApplicationLevel.getInstance().getHost()

        // Relative image paths are served from the app's host
        val imageUrl = offerItem?.imageUrl
        val url = if (imageUrl == null || !imageUrl.startsWith("http")) "https://$host$imageUrl" else imageUrl
        ImagePicker.loadImage(binding.image, url)

        // CTA click
        binding.image.setOnClickListener {
            onOfferClick(this, it)
        }
    }

    private fun adjustImageHeight(fragment: StoreOfferFragment) {
        fragment.binding.image.layoutParams.height = AppPreferences.scaleDown(fragment.binding.image.width.toFloat())
    }

    private fun onOfferClick(fragment: StoreOfferFragment, view: View) {
        // Analytics errors are ignored so logging cannot block the navigation below; isExternal is
        // null when the offer has no URL.
        try {
            val isExternal = (fragment.offerItem?.url)?.contains("http")
            fragment.eventData.put(AnalyticsHelper.ParamKeys.isExternalLinkKey, isExternal)
            AnalyticsHelper.logEvent(AnalyticsHelper.AnalyticsEvent.offerClick, fragment.eventData)
        } catch (_: Exception) {
        }

        val session = SessionUtility.getInstance(fragment.context)
        val host = ApplicationLevel.getInstance().getHost()
        val domain = session.domainName

        // This is true only when the offer URL contains the app host, and then the browser branch
        // below is skipped.
        val hasExternalUrl = fragment.offerItem?.url?.contains(host) == true

        // An offer with no URL, or with a URL that contains neither the app host nor the session
        // domain, goes straight to the browser.
        if (!hasExternalUrl && (fragment.offerItem == null || fragment.offerItem?.url == null || !fragment.offerItem!!.url!!.contains(
                domain
            ))
        ) {
            AppUtils.openInBrowser(fragment.activity, fragment.offerItem?.url, false, false)
            return
        }

            // Here the URL holds the host or the domain: a /membership path opens the plan sheet,
            // and any other path still opens in the browser.
            if (fragment.offerItem?.url?.contains("/membership") == true) {
            val dialog = MembershipPlanDialog.newInstance("store_image_slider")

            // The dialog is shown only while the fragment is attached to an activity; otherwise
            // the tap does nothing.
            fragment.activity?.let {
                dialog.show(it.supportFragmentManager, "membership_sheet_tag")
            }
        } else {
            AppUtils.openInBrowser(fragment.activity, fragment.offerItem?.url, false, false)
        }
    }
}
