/*
 * Builds store tabs from a list of titles supplied by the caller. getItem picks the fragment by
 * comparing the title at the position with localized strings fetched at call time, so the titles
 * must come from the same getLocalizedString calls in order to match. Courses and eBooks share one
 * fragment class and are told apart by an item type argument; the description tab also receives
 * the web URL.
 */
package adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.BookDescriptionFragment;
import com.galridex.reader.fragments.BookstoreBooksFragment;
import com.galridex.reader.fragments.StoreAssessmentsFragment;
import com.galridex.reader.fragments.StoreVideosFragment;

import java.util.ArrayList;

import resources.StringRes;

public class LibraryTabsAdapter extends FragmentPagerAdapter {

    private ArrayList tabTypes;
    private Activity activity;
    /**
     * Cached singleton that each getItem call uses for its localized lookups.
     */
    private ApplicationLevel appLevel;
    private String webUrl;

    public LibraryTabsAdapter(FragmentManager fm, ArrayList tabTypes, Activity activity,String webUrl) {
        super(fm);
        this.activity = activity;
        this.appLevel = ApplicationLevel.getInstance();
        this.webUrl=webUrl;
        this.tabTypes = tabTypes;
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    @Override
    public Fragment getItem(int position) {

        // Titles are compared with equals, so a title that differs from the current localized
        // string falls through every branch to null.
        if (tabTypes.get(position).equals(appLevel.getLocalizedString(StringRes.courses, "courses"))) {
            BookstoreBooksFragment fragment = new BookstoreBooksFragment();
            Bundle b = new Bundle();
            b.putString("ITEM_TYPE", "courses");
            fragment.setArguments(b);
            return fragment;
        } else if (tabTypes.get(position).equals(appLevel.getLocalizedString(StringRes.ebooks, "ebooks"))) {
            BookstoreBooksFragment fragment = new BookstoreBooksFragment();
            Bundle b = new Bundle();
            b.putString("ITEM_TYPE", "eBooks");
            fragment.setArguments(b);
            return fragment;
        } else if (tabTypes.get(position).equals(appLevel.getLocalizedString(StringRes.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
            StoreAssessmentsFragment fragment = new StoreAssessmentsFragment();
            return fragment;
        } else if (tabTypes.get(position).equals(appLevel.getLocalizedString(StringRes.videos, "videos"))) {
            StoreVideosFragment fragment = new StoreVideosFragment();
            return fragment;
        } else if (tabTypes.get(position).equals(appLevel.getLocalizedString(StringRes.coursedescription, "coursedescription"))) {
            BookDescriptionFragment fragment = new BookDescriptionFragment();
            Bundle b = new Bundle();
            b.putString("ITEM_TYPE", "packages");
            b.putString("ITEM_WEB_URL", webUrl);
            fragment.setArguments(b);
            return fragment;
        }
        // A title that matches none of the five strings yields null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (String) tabTypes.get(position);
    }
}
