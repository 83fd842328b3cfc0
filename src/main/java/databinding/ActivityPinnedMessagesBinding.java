/*
 * Finds the back button, the two titles and the message list by id in the constructor. No
 * variables are bound, so the data-binding hooks do nothing, and inflate returns the binding that
 * DataBindingUtil creates.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A channel's pinned messages. */
public class ActivityPinnedMessagesBinding extends ViewDataBinding {
    public final android.widget.Button backButton;
    public final android.widget.TextView titleTextView;
    public final android.widget.TextView channelNameTextView;
    /**
     * No adapter or layout manager is set here, and a RecyclerView shows no items until the caller
     * supplies both.
     */
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    public ActivityPinnedMessagesBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        backButton = root.findViewById(IdRes.back_button);
        titleTextView = root.findViewById(IdRes.title_text_view);
        channelNameTextView = root.findViewById(IdRes.channel_name_text_view);
        recyclerView = root.findViewById(IdRes.recycler_view);
    }

    public static ActivityPinnedMessagesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When given, parent supplies the root's layout params, and attachToParent decides whether
        // the root is also added to it.
        return DataBindingUtil.inflate(inflater, LayoutRes.activity_pinned_messages, parent, attachToParent);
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
