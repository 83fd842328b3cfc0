/*
 * Holds the avatar image and name text of a member row. inflate builds the row and bind wraps an
 * existing one, and the views are found by id in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A channel member row. */
public final class ItemMemberBinding implements ViewBinding {
    public final androidx.appcompat.widget.AppCompatImageView avatarImage;
    public final android.widget.TextView nameText;
    private final View root;

    private ItemMemberBinding(View root) {
        this.root = root;
        avatarImage = root.findViewById(IdRes.avatar_image);
        nameText = root.findViewById(IdRes.name_text);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemMemberBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true the inflater returns the parent, so the row is read back as its
        // last child. parent must be non-null in that case.
        View root = inflater.inflate(LayoutRes.item_member, parent, attachToParent);
        return new ItemMemberBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemMemberBinding bind(View root) {
        return new ItemMemberBinding(root);
    }
}
