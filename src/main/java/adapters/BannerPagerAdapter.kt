package adapters

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.bumptech.glide.Glide
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.SessionUtility
import org.json.JSONArray

/**
 * Pages of the store's banners (the organisation's banner list), each an image whose height is
 * its width times [heightRatio].
 */
class BannerPagerAdapter(fm: FragmentManager, context: Context, private val heightRatio: Float) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val banners: JSONArray = AppUtils.getBanners(SessionUtility.getInstance(context)) ?: JSONArray()

    override fun getCount(): Int = banners.length()

    override fun getItem(position: Int): Fragment =
        BannerFragment().apply {
            arguments = Bundle().apply {
                putString("IMAGE", banners.optJSONObject(position)?.optString("image"))
                putFloat("RATIO", heightRatio)
            }
        }

    /** One banner image. */
    class BannerFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val ratio = requireArguments().getFloat("RATIO", 1f)
            val image = object : ImageView(requireContext()) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    val width = MeasureSpec.getSize(widthMeasureSpec)
                    setMeasuredDimension(width, (width * ratio).toInt())
                }
            }
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(this).load(requireArguments().getString("IMAGE")).into(image)
            return image
        }
    }
}
