/*
 * Holds the mention search list, found by ID when data binding builds this binding from the
 * inflated fragment_mentions root. No variables or observed fields exist, so the binding overrides
 * do no work.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** The @mention suggestions. */
public class FragmentMentionsBinding extends ViewDataBinding {
    public final androidx.recyclerview.widget.RecyclerView recyclerViewMentionSearch;

    /**
     * Zero local fields tells the base there is nothing to observe.
     */
    public FragmentMentionsBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        recyclerViewMentionSearch = root.findViewById(IdRes.recycler_view_mention_search);
    }

    public static FragmentMentionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_mentions, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    /**
     * Always false, since executeBindings has nothing to run.
     */
    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // No variable is accepted; returning false tells the caller the ID is unknown here.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
