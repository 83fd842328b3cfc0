/*
 * Opens the store package named by the intent's PACKAGE_ID and TITLE extras under a title bar,
 * with four tabs in a ViewPager. The package id is stored in a companion field before the pager's
 * adapter is built, so the tabs and LibraryTabsAdapter read the same value.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import adapters.LibraryTabsAdapter
import com.galridex.reader.home.activities.BaseActivity
import com.google.android.material.tabs.TabLayout
import androidx.viewpager.widget.ViewPager
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * A store package (extras PACKAGE_ID, TITLE) under its title: its courses, eBooks and videos, and
 * its description, one tab each.
 */
class StorePackageDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to run before the adapter is created at the pager step, because the tabs read
        // the package id from this field.
        PACKAGE_ID = intent.getStringExtra("PACKAGE_ID").orEmpty()
        title = intent.getStringExtra("TITLE")
        setContentView(LayoutRes.activity_store_package_detail)
        findViewById<TextView>(IdRes.package_title).text = title
        val app = applicationLevel
        val tabs = arrayListOf(
            app.getLocalizedString(StringRes.courses, "courses"),
            app.getLocalizedString(StringRes.ebooks, "ebooks"),
            app.getLocalizedString(StringRes.videos, "videos"),
            app.getLocalizedString(StringRes.coursedescription, "coursedescription")
        )
        val pager = findViewById<ViewPager>(IdRes.package_pager)
        pager.adapter = LibraryTabsAdapter(supportFragmentManager, tabs, this, PACKAGE_ID)
        // A limit equal to the tab count (4) keeps every tab's page alive, so switching tabs never
        // rebuilds a page.
        pager.offscreenPageLimit = tabs.size
        findViewById<TabLayout>(IdRes.package_tabs).setupWithViewPager(pager)
    }

    /**
     * One field shared by every instance, so opening another package overwrites the id the earlier
     * screen's tabs read.
     */
    companion object {
        /** The package on screen, which its tabs load. */
        @JvmField
        var PACKAGE_ID: String = ""
    }
}
