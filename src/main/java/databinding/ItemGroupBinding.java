/*
 * Holds a group row's arrow, name, unread count and unread dot. inflate builds the row and bind
 * wraps an existing one, and each view is found by id in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A group row of the community list. */
public final class ItemGroupBinding implements ViewBinding {
    public final android.widget.ImageView ivArrow;
    public final android.widget.TextView tvEntityName;
    public final android.widget.TextView tvUnreadCount;
    public final android.view.View viewUnreadDot;
    private final View root;

    private ItemGroupBinding(View root) {
        this.root = root;
        ivArrow = root.findViewById(IdRes.iv_arrow);
        tvEntityName = root.findViewById(IdRes.tv_entity_name);
        tvUnreadCount = root.findViewById(IdRes.tv_unread_count);
        viewUnreadDot = root.findViewById(IdRes.view_unread_dot);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemGroupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attached, inflate hands back the parent, so the new row is read back as the
        // parent's last child (index getChildCount() - 1). This needs a non-null parent.
        View root = inflater.inflate(LayoutRes.item_group, parent, attachToParent);
        return new ItemGroupBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemGroupBinding bind(View root) {
        return new ItemGroupBinding(root);
    }
}
