/*
 * Holds the tab strip and the pager of the reactions dialog, so the dialog can pair one tab with
 * each page. inflate hands the layout to DataBindingUtil, and the result is cast to this class, so
 * dialog_all_reactions must be mapped to it. The constructor finds both views once, and the
 * binding hooks do nothing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** Who reacted, a tab per emoji. */
public class ReactionsDialogBinding extends ViewDataBinding {
    public final com.google.android.material.tabs.TabLayout tabLayout;
    public final androidx.viewpager.widget.ViewPager viewPager;

    public ReactionsDialogBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        tabLayout = root.findViewById(IdRes.tab_layout);
        viewPager = root.findViewById(IdRes.view_pager);
    }

    public static ReactionsDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attachment is delegated here: DataBindingUtil adds the root to the parent itself when
        // attachToParent is true, unlike the view-binding classes, which call addView by hand.
        return DataBindingUtil.inflate(inflater, LayoutRes.dialog_all_reactions, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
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
