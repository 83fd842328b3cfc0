/*
 * Declares the library tab's binding: a subclass finds the views and passes them to the
 * constructor, which only stores them in public final fields. inflate asks DataBindingUtil for the
 * binding of fragment_library. Because this class is abstract, the object returned is always a
 * subclass instance, such as FragmentLibraryBindingImpl.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import resources.LayoutRes;

/**
 * Binding of the library tab: title and action buttons, then either the tabs with their pager or
 * a single content frame.
 */
public abstract class FragmentLibraryBinding extends ViewDataBinding {

    public final AppCompatImageButton accessCodeButton;
    public final AppCompatImageButton archiveButton;
    public final AppCompatImageButton bookmarksButton;
    public final FrameLayout contentLayout;
    public final FrameLayout pagerLayout;
    public final AppCompatImageButton searchButton;
    public final LinearLayout singleModeLayout;
    public final TabLayout tabLayout;
    public final LinearLayout tabModeLayout;
    public final TextView titleText;
    public final ViewPager viewPager;

    /**
     * Arguments are stored as given, with no lookup or check, so the subclass decides which views
     * they are. localFieldCount goes to the data binding base as the number of observed fields.
     */
    protected FragmentLibraryBinding(Object bindingComponent, View root, int localFieldCount,
            AppCompatImageButton accessCodeButton, AppCompatImageButton archiveButton,
            AppCompatImageButton bookmarksButton, FrameLayout contentLayout, FrameLayout pagerLayout,
            AppCompatImageButton searchButton, LinearLayout singleModeLayout, TabLayout tabLayout,
            LinearLayout tabModeLayout, TextView titleText, ViewPager viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.accessCodeButton = accessCodeButton;
        this.archiveButton = archiveButton;
        this.bookmarksButton = bookmarksButton;
        this.contentLayout = contentLayout;
        this.pagerLayout = pagerLayout;
        this.searchButton = searchButton;
        this.singleModeLayout = singleModeLayout;
        this.tabLayout = tabLayout;
        this.tabModeLayout = tabModeLayout;
        this.titleText = titleText;
        this.viewPager = viewPager;
    }

    /**
     * With attachToRoot true the layout is added to root, and the returned binding still wraps the
     * layout's own view.
     */
    public static FragmentLibraryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_library, root, attachToRoot);
    }
}
