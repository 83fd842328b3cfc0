/*
 * Gives the home tab a container for the store screen. An empty frame is built in code and a fresh
 * store fragment is put into it as a child, but only on first creation.
 */
package homescreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.membership.BaseAppFragment
import app.membership.StoreFragment
import resources.IdRes

/**
 * The home tab of the second home-screen version (org option mobileHomeScreenV2): the store,
 * hosted in its own frame.
 */
class HomeStoreFragment : BaseAppFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = IdRes.frame_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A saved state means the child store fragment already exists and is restored by the child
        // manager, so replacing it again would lose its state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(IdRes.frame_container, StoreFragment.newInstance()).commit()
        }
    }

    companion object {
        fun newInstance(): HomeStoreFragment = HomeStoreFragment()
    }
}
