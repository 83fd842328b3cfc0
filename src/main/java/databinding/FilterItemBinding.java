/*
 * Wraps one filter_item view and finds its text view by ID; inflate and bind both end in the
 * private constructor with the item's own root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** An applied store filter, as a chip that removes it. */
public final class FilterItemBinding implements ViewBinding {
    public final android.widget.TextView filterText;
    private final View root;

    private FilterItemBinding(View root) {
        this.root = root;
        filterText = root.findViewById(IdRes.filter_text);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static FilterItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.filter_item, parent, attachToParent);
        // When attaching, inflate returns the parent rather than the new item, so the item is
        // taken as the parent's last child, where the attached view was just added.
        return new FilterItemBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static FilterItemBinding bind(View root) {
        return new FilterItemBinding(root);
    }
}
