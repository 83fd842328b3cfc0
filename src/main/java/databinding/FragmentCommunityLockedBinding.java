/*
 * Holds the non-member community tab's text views and member button, each found by ID when data
 * binding constructs the binding from the inflated root. Because it has no variables, it never
 * runs bindings.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** The community tab of a non-member. */
public class FragmentCommunityLockedBinding extends ViewDataBinding {
    public final android.widget.TextView titleText;
    public final android.widget.TextView subtitleText;
    public final android.widget.Button becomeMemberButton;

    /**
     * Zero local fields means nothing is observed, so onFieldChange never has work.
     */
    public FragmentCommunityLockedBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        titleText = root.findViewById(IdRes.title_text);
        subtitleText = root.findViewById(IdRes.subtitle_text);
        becomeMemberButton = root.findViewById(IdRes.become_member_button);
    }

    /**
     * DataBindingUtil inflates fragment_community_locked and returns the binding built for it;
     * with attachToParent true, the view is added to parent.
     */
    public static FragmentCommunityLockedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_community_locked, parent, attachToParent);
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
        // Returns false for every variable ID, so no value is ever stored.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
