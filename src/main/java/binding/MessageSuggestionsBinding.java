/*
 * A minimal hand-written data binding for dialog_message_suggestions that holds its suggestions
 * RecyclerView. The view is found by id in the constructor, and the binding has no variables or
 * observable fields to bind.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** The message suggestions sheet. */
public class MessageSuggestionsBinding extends ViewDataBinding {
    public final androidx.recyclerview.widget.RecyclerView suggestionsRecycler;

    public MessageSuggestionsBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // This is null if the inflated layout has no suggestions_recycler.
        suggestionsRecycler = root.findViewById(IdRes.suggestions_recycler);
    }

    public static MessageSuggestionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The generic return type casts the inflated binding to this class.
        return DataBindingUtil.inflate(inflater, LayoutRes.dialog_message_suggestions, parent, attachToParent);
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
