/*
 * Shows home-feed categories as cards in a RecyclerView, one per entry of an untyped list.
 * onBindViewHolder hands each position to bindItem, which casts the entry, fills the cover, title
 * and count, and sets a click listener. A tap goes to onCategoryClick, which logs analytics and
 * starts the view-all course activity with a StoreCategoryEntity for that category.
 */
package livesession.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.anyfeed.AnyFeedCourseViewAllActivity
import com.galridex.reader.models.HomeFeedCategories
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.IntentKeys

import databinding.AnyFeedCategoryItemBinding

import resources.StringRes

class AnyFeedCategoryAdapter(
    private val activity: BaseActivity,
    private val list: ArrayList<Any>,
    private var queryData: String?
) : RecyclerView.Adapter<AnyFeedCategoryAdapter.CategoryViewHolder>() {

    private val tag = "AnyFeedCategoryItemAdapter"

    /**
     * The card is 40% of the screen width, so a 1080-wide screen gives 432.
     */
    fun getCardWidth(): Float =
        AppPreferences.getScreenWidth(activity) * 0.4f



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val binding = AnyFeedCategoryItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        return CategoryViewHolder(binding)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        bindItem(holder, position)
    }

    // Binds cover, label and course count; a click opens the category's course list
    private fun bindItem(holder: CategoryViewHolder, position: Int) {
        // Every entry must be a HomeFeedCategories, or this cast throws ClassCastException.
        val category = list[position] as HomeFeedCategories

        val cardWidth = getCardWidth()
        AppPreferences.scaleDown(cardWidth)

        holder.binding.image.apply {
            // The cover comes from the category's first course; with a null or empty course list
            // all three arguments are null.
            val coverUrl = ImagePicker.buildCoverUrl(
                category.courses?.firstOrNull()?.id,
                category.courses?.firstOrNull()?.coverVersion,
                category.courses?.firstOrNull()?.defaultCover
            )
            ImagePicker.loadImage(this, coverUrl)
        }
        holder.binding.title.text = category.label
        val count = category.count
        // Only counts above 1 use the plural string; null, 0 and 1 all take the singular one, and
        // the raw count is still passed as the format argument.
        if (count != null && count > 1) {
            holder.binding.count.text = activity.applicationLevel.getLocalizedString(
                resources.StringRes.course_count_feed, "course_count_feed", category.count
            )
        } else {
            holder.binding.count.text = activity.applicationLevel.getLocalizedString(
                resources.StringRes.course_count_feed_single,
                "course_count_feed_single",
                category.count
            )
        }

        // The listener keeps the position from this bind, so analytics gets the slot the item had
        // when it was last bound.
        holder.binding.container.setOnClickListener {
            onCategoryClick(category, position, this, it)
        }
    }

    private fun onCategoryClick(
        category: HomeFeedCategories,
        position: Int,
        adapter: AnyFeedCategoryAdapter,
        view: View,
    ) {
        // A null label is logged as an empty string, and the click is tagged as coming from the
        // all-categories listing.
        AnalyticsHelper.trackCategoryClick(category.label ?: "", true, position, null, "all_categories")

        // The destination gets a top-level category: the title is also the only breadcrumb entry,
        // level is 1, and a missing count becomes 0.
        val storeCategoryEntity = StoreCategoryEntity().apply {
            title = category.label ?: ""
            breadCrum = ArrayList<String>().apply { add(category.label ?: "") }
            queryData = ""
            level = 1
            count = category.count ?: 0
        }

        adapter.activity.startActivity(
            Intent(
                adapter.activity, AnyFeedCourseViewAllActivity::class.java
            ).putExtra(IntentKeys.storeCategoryEntityKey, storeCategoryEntity)
        )
    }

    class CategoryViewHolder(val binding: AnyFeedCategoryItemBinding) :
        RecyclerView.ViewHolder(binding.root)
}
