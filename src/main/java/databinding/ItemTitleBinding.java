/*
 * Holds a title row's single text view. inflate builds the row and bind wraps an existing one, and
 * the view is found by id in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A title row. */
public final class ItemTitleBinding implements ViewBinding {
    public final android.widget.TextView txtTitle;
    private final View root;

    private ItemTitleBinding(View root) {
        this.root = root;
        txtTitle = root.findViewById(IdRes.txt_title);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemTitleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true the inflater returns the parent, so the row is read back as
        // its last child. The parent must be non-null.
        View root = inflater.inflate(LayoutRes.item_title, parent, attachToParent);
        return new ItemTitleBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemTitleBinding bind(View root) {
        return new ItemTitleBinding(root);
    }
}
