/*
 * Pages through the reports of one assessment, with one tab per report titled by the report's own
 * title. Each page gets a new fragment whose arguments carry the serialized report together with
 * the shared assessment id and title.
 */
package adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.fragments.HomeStoreFragment;

import java.io.Serializable;
import java.util.ArrayList;

public class AssessmentReportPagerAdapter extends FragmentPagerAdapter {

    /**
     * Raw list whose elements must be both Serializable, for the bundle, and
     * AssessmentReportEntity, for the page titles.
     */
    private final ArrayList reports;
    private final String assessmentId;
    private final String assessmentTitle;

    public AssessmentReportPagerAdapter(FragmentManager supportFragmentManager, ArrayList reports, String assessmentId, String assessmentTitle) {
        super(supportFragmentManager);
        this.reports = reports;
        this.assessmentId = assessmentId;
        this.assessmentTitle = assessmentTitle;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Fragment getItem(int position) {
        HomeStoreFragment fragment = new HomeStoreFragment();
        Bundle b = new Bundle();
        b.putSerializable("REPORT_ENTITY", (Serializable) reports.get(position));
        b.putString("ASSESSMENT_ID", assessmentId);
        b.putString("ASSESSMENT_TITLE", assessmentTitle);
        // True only when there is at most one report: 1 report gives true, and 3 reports give
        // false.
        b.putBoolean("SHOW_MESSAGE_FLAG", !(reports.size() > 1));
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((AssessmentReportEntity) reports.get(position)).getReportTitle();
    }

}
