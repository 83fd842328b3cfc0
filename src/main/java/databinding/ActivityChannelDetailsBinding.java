/*
 * Looks up the channel screen's toolbar, text fields, tab strip and pager once, in the
 * constructor, and keeps them as final fields. It extends the data-binding base but binds no
 * variables or expressions, so the overrides below report nothing pending and accept no variable.
 * Callers get instances from inflate, through DataBindingUtil, rather than from the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** Channel details with its Members and Files tabs. */
public class ActivityChannelDetailsBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView channelNameText;
    public final android.widget.TextView channelDescriptionText;
    public final android.widget.TextView courseNameText;
    public final android.widget.TextView createdOnText;
    public final android.widget.TextView courseInfoText;
    public final com.google.android.material.tabs.TabLayout tabLayout;
    public final androidx.viewpager.widget.ViewPager viewPager;

    public ActivityChannelDetailsBinding(Object bindingComponent, View root) {
        // The 0 is the count of observed fields, so nothing here is tracked and onFieldChange
        // never has work to do.
        super(bindingComponent, root, 0);
        // findViewById returns null for an id not present in this layout, and that null is stored
        // in the field.
        toolbar = root.findViewById(IdRes.toolbar);
        channelNameText = root.findViewById(IdRes.channel_name_text);
        channelDescriptionText = root.findViewById(IdRes.channel_description_text);
        courseNameText = root.findViewById(IdRes.course_name_text);
        createdOnText = root.findViewById(IdRes.created_on_text);
        courseInfoText = root.findViewById(IdRes.course_info_text);
        tabLayout = root.findViewById(IdRes.tab_layout);
        viewPager = root.findViewById(IdRes.view_pager);
    }

    /**
     * attachToParent is handed straight to DataBindingUtil.inflate, unlike the ViewBinding classes
     * here that inflate detached and add the root themselves.
     */
    public static ActivityChannelDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.activity_channel_details, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Schedules a rebind, but executeBindings is empty, so the rebind changes no view.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
