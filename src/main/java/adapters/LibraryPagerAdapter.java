/*
 * Builds the tabs of the library screen from a tab type string and a search query. The constructor
 * calls buildTabs once to fill the titles list, which getCount and getPageTitle then read. getItem
 * creates a fresh fragment per position, and its arguments carry the title at that position. The
 * static lastTabIndex is reset to 0 whenever tabs are built for a matched type.
 */
package adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.reader.fragments.AssessmentsTabFragment;
import com.galridex.reader.fragments.LibraryBooksFragment;
import com.galridex.reader.fragments.VideosTabFragment;

import java.util.ArrayList;

import tabs.LibraryTab;

public class LibraryPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList tabTypes;
    private String tabType;
    private String searchQuery;
    /**
     * Static, so it is shared by every instance and can be read or written from outside without an
     * adapter.
     */
    public static int lastTabIndex;

    public LibraryPagerAdapter(FragmentManager fm, String tabType, String searchQuery) {
        super(fm);
        this.tabType = tabType;
        this.searchQuery = searchQuery;
        buildTabs();
    }

    private void buildTabs() {
        tabTypes = new ArrayList<>();
        // For the LIBRARY type the three book tabs are added in this order. A type that matches no
        // branch leaves the list empty, and getCount then returns 0.
        if (tabType.equals(LibraryTab.LIBRARY.name())) {
            tabTypes.add("Recent");
            tabTypes.add("Downloaded");
            tabTypes.add("All eBooks");
            lastTabIndex = 0;
        } else if (tabType.equals(LibraryTab.LIBRARY.name())) {
            tabTypes.add("Recent");
            tabTypes.add("All Assessments");
            tabTypes.add("Upcoming");
            lastTabIndex = 0;
        } else if (tabType.equals(LibraryTab.LIBRARY.name())) {
            tabTypes.add("All Videos");
            lastTabIndex = 0;
        }
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (tabType.equals(LibraryTab.LIBRARY.name())) {
            LibraryBooksFragment libraryBooksFragment = new LibraryBooksFragment();
            Bundle b = new Bundle();
            // The fragment receives the tab title, for example "Downloaded" at position 1, along
            // with the search query.
            b.putString("TAB_TITLE", (String) tabTypes.get(position));
            b.putString("SEARCH_QUERY", searchQuery);
            libraryBooksFragment.setArguments(b);
            return libraryBooksFragment;
        } else if (tabType.equals(LibraryTab.LIBRARY.name())) {
            AssessmentsTabFragment assessmentsFragment = new AssessmentsTabFragment();
            Bundle b = new Bundle();
            b.putString("TAB_TITLE", (String) tabTypes.get(position));
            assessmentsFragment.setArguments(b);
            return assessmentsFragment;
        } else if (tabType.equals(LibraryTab.LIBRARY.name())) {
            VideosTabFragment videosFragment = new VideosTabFragment();
            Bundle b = new Bundle();
            b.putString("TAB_TITLE", (String) tabTypes.get(position));
            videosFragment.setArguments(b);
            return videosFragment;
        }
        // A type that matches no branch yields null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (String) tabTypes.get(position);
    }
}
