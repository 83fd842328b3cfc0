/*
 * Builds each page as a bare image view loaded through MediaPicker and returns that view as the
 * page's key.
 */
package adapters

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import app.community.media.MediaPicker
import com.galridex.reader.community.Assets

/** One page per image of a message. */
class ImagePagerAdapter(private val activity: AppCompatActivity, private val images: List<Assets>?) : PagerAdapter() {

    /**
     * A null image list means no pages.
     */
    override fun getCount(): Int = images?.size ?: 0

    /**
     * The page key is the view itself, so identity is the test.
     */
    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = AppCompatImageView(activity)
        // images can't be null at this point, since a null list gives zero pages and so no call.
        MediaPicker.loadRoundedImage(image, images?.get(position)?.url)
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }
}
