/*
 * Base for the membership fragments: it takes the ApplicationLevel singleton when the fragment is
 * built and sets mSessionUtility in onCreate, so subclasses can read it from onViewCreated onward.
 */
package app.membership

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility

open class BaseAppFragment : Fragment() {
    lateinit var mSessionUtility: SessionUtility
    val applicationLevel = ApplicationLevel.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSessionUtility = SessionUtility.getInstance(requireActivity())
    }

    /**
     * Unlike mSessionUtility, this looks the instance up again on every call and uses the context
     * instead of the activity.
     */
    fun getSessionUtility(): SessionUtility = SessionUtility.getInstance(requireContext())

    /** The app's settings as the school configures them (labels, screen-capture blocking). */
    fun getAppSettings(): ApplicationLevel = applicationLevel
}
