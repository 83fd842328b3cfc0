/*
 * Builds the account tab's screen in code, without a layout: a padded vertical column with the
 * user's first name, the session's email value and localized buttons. The logged-in state is read
 * once, when the view is created, so the edit-profile and logout buttons appear only for a session
 * that is logged in at that moment, while settings is always offered. Each button hands off at
 * once, to the settings screen, to the profile editor or to the session's logout.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.membership.BaseAppFragment
import com.galridex.reader.home.activities.SettingsActivity
import com.google.android.material.button.MaterialButton
import resources.StringRes

/**
 * The account tab: the user's name and email, the settings, editing the profile and logging out.
 */
class AccountFragment : BaseAppFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16 dp to pixels: at a density of 2.0 this is 32 px on each side.
        val padding = (resources.displayMetrics.density * 16).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { text = mSessionUtility.getUserJsonString("fname") })
            addView(TextView(context).apply { text = mSessionUtility.emailWithoutOrgPrefix })
            addView(MaterialButton(context).apply {
                text = applicationLevel.getLocalizedString(StringRes.settings, "settings")
                setOnClickListener { startActivity(Intent(context, SettingsActivity::class.java)) }
            })
            if (mSessionUtility.isLoggedIn) {
                addView(MaterialButton(context).apply {
                    text = applicationLevel.getLocalizedString(StringRes.edit_profile, "edit_profile")
                    setOnClickListener { showEditProfile() }
                })
                addView(MaterialButton(context).apply {
                    text = applicationLevel.getLocalizedString(StringRes.logout, "logout")
                    setOnClickListener { mSessionUtility.logout("") }
                })
            }
        }
    }

    /** Opens the profile editor in this tab's place; the home screen's back, moving to another tab, closes it. */
    private fun showEditProfile() {
        // The target slot is the id of this view's parent, so this view must be attached, and that
        // parent must have an id for the replace to find it.
        parentFragmentManager.beginTransaction()
            .replace((requireView().parent as View).id, EditProfileFragment())
            .addToBackStack(null)
            .commit()
    }

    companion object {
        fun newInstance(): AccountFragment = AccountFragment()
    }
}
