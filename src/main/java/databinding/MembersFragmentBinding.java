/*
 * Data binding class for fragment_members that exposes only its RecyclerView. It declares no
 * variables and observes no fields, so every binding hook is empty or returns false.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A list of channel members or of who reacted. */
public class MembersFragmentBinding extends ViewDataBinding {
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    public MembersFragmentBinding(Object bindingComponent, View root) {
        // A local field count of zero tells the data binding base class there are no observable
        // fields to track. That is why onFieldChange has nothing to handle.
        super(bindingComponent, root, 0);
        recyclerView = root.findViewById(IdRes.recycler_view);
    }

    public static MembersFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The data binding library picks the binding for fragment_members through its mapper, and
        // the result is typed by this method's return type.
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_members, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // requestRebind schedules executeBindings, which is empty, so no view changes.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false tells callers of setVariable that no variable id is accepted.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
