/*
 * Builds the drawer's content in code as a vertical column of tappable text rows. Each row has a
 * localized label and a click that calls a navigation method on the host HomeActivity. The rows
 * appear in the order they are added: about us, blog, contact us and rate us.
 */
package app.membership

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galridex.reader.home.activities.HomeActivity
import resources.StringRes

/**
 * The home screen's side drawer: links to the organisation's pages and to the app's store page.
 */
class DrawerFragment : BaseAppFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws ClassCastException if the fragment is hosted by any other activity, so
        // it must only be added to HomeActivity.
        val home = requireActivity() as HomeActivity
        // Converts 16 dp to pixels and truncates. For example, density 2.75 gives 44 px, and
        // density 3 gives 48 px.
        val padding = (resources.displayMetrics.density * 16).toInt()
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // A local helper that appends one row, so each link below is a single call with its label
        // id, key and click action.
        fun addLink(resId: Int, key: String, open: () -> Unit) {
            layout.addView(TextView(requireContext()).apply {
                // The label comes from the inherited applicationLevel, which is given both the
                // resource id and a plain string key.
                text = applicationLevel.getLocalizedString(resId, key)
                setPadding(padding, padding, padding, padding)
                setOnClickListener { open() }
            })
        }
        addLink(StringRes.about_us, "about_us") { home.openAboutUs() }
        addLink(StringRes.blog, "blog") { home.openBlog() }
        addLink(StringRes.contact_us, "contact_us") { home.openContactUs() }
        // The rate-us row is the one wired to openPlayStore.
        addLink(StringRes.rate_us, "rate_us") { home.openPlayStore() }
        return layout
    }

    companion object {
        fun newInstance(): DrawerFragment = DrawerFragment()
    }
}
