/*
 * Supplies a one-tab pager for an assessment's description. The constructor stores the web URL and
 * registers one localized tab title, so getCount returns 1 and getItem builds the description
 * fragment from that URL.
 */
package adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.BookDescriptionFragment;

import java.util.ArrayList;

import resources.StringRes;

public class AssessmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds the titles that getPageTitle returns. Its size is also the page count, so every title
     * added here needs a matching branch in getItem.
     */
    private ArrayList tabTitles = new ArrayList<>();
    private String webUrl;

    public AssessmentPagerAdapter(FragmentManager fm, String webUrl) {
        super(fm);
        this.webUrl = webUrl;
        tabTitles.add(ApplicationLevel.getInstance().getLocalizedString(StringRes.coursedescription, "coursedescription"));
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the only page; any other index yields null.
        if (position == 0) {
            BookDescriptionFragment fragment = new BookDescriptionFragment();
            Bundle b = new Bundle();
            b.putString("ITEM_TYPE", "assessments");
            b.putString("ITEM_WEB_URL", webUrl);
            fragment.setArguments(b);
            return fragment;
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (String) tabTitles.get(position);
    }
}
