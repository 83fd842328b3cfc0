/*
 * Finds the title by ID in the inflated root and passes it up. Because there are no variables, the
 * remaining overrides do no work and report nothing pending.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import resources.IdRes;

/**
 * Binding of fragment_community without expressions: it only finds its views.
 */
public class FragmentCommunityBindingImpl extends FragmentCommunityBinding {

    public FragmentCommunityBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0, root.findViewById(IdRes.title_text));
        // Tags the root with this binding so the binding can later be looked up from the view.
        setRootTag(root);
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
