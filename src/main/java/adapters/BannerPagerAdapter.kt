/*
 * Reads the banners once and builds a StoreOfferFragment for each entry, passing it the image and
 * link plus the entry's full JSON text.
 */
package adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galridex.reader.models.StoreOffersItem
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.SessionUtility
import livesession.adapter.StoreOfferFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pages of the store's banners (the organisation's banner list, each with its "image" and the
 * "url" it links to), each an offer page that sizes its own image; [heightRatio] is not read.
 */
class BannerPagerAdapter(fm: FragmentManager, context: Context, heightRatio: Float) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Read once at construction: no banners gives zero pages, and a later change to the stored
     * banners doesn't reach this adapter.
     */
    private val banners: JSONArray = AppUtils.getBanners(SessionUtility.getInstance(context)) ?: JSONArray()

    override fun getCount(): Int = banners.length()

    override fun getItem(position: Int): Fragment {
        // A slot that isn't an object becomes an empty one, and optString doesn't throw on missing
        // keys.
        val banner = banners.optJSONObject(position) ?: JSONObject()
        return StoreOfferFragment.newInstance(StoreOffersItem(banner.optString("image"), banner.optString("url")), banner.toString())
    }
}
