/*
 * Holds the list and the empty-state text of the recent files screen; the caller decides which one
 * to show. inflate passes fragment_recent_files to DataBindingUtil, and the result is cast to this
 * class. The constructor finds both views once. No data is bound, so every binding hook is empty
 * or returns false.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A channel's recent files, or a note that there are none. */
public class RecentFilesBinding extends ViewDataBinding {
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    public final android.widget.TextView emptyView;

    public RecentFilesBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        recyclerView = root.findViewById(IdRes.recycler_view);
        emptyView = root.findViewById(IdRes.empty_view);
    }

    public static RecentFilesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout must be mapped to RecentFilesBinding, or this cast fails. A true
        // attachToParent adds the root to the parent inside DataBindingUtil.
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_recent_files, parent, attachToParent);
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
