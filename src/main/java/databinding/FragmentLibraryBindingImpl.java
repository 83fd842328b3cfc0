/*
 * Looks up the library views by ID in the inflated root and hands them to the base constructor in
 * its parameter order, then tags the root. It has no variables, so its binding overrides do
 * nothing and report nothing pending.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import resources.IdRes;

/**
 * Binding of fragment_library without expressions: it only finds its views.
 */
public class FragmentLibraryBindingImpl extends FragmentLibraryBinding {

    public FragmentLibraryBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The lookups must follow the base constructor's parameter order; two views of the same
        // type placed in swapped positions would still compile.
        super(bindingComponent, root, 0,
                root.findViewById(IdRes.access_code_button), root.findViewById(IdRes.archive_button),
                root.findViewById(IdRes.bookmarks_button), root.findViewById(IdRes.content_layout),
                root.findViewById(IdRes.pager_layout), root.findViewById(IdRes.search_button),
                root.findViewById(IdRes.single_mode_layout), root.findViewById(IdRes.tab_layout),
                root.findViewById(IdRes.tab_mode_layout), root.findViewById(IdRes.title_text),
                root.findViewById(IdRes.view_pager));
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
