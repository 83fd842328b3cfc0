/*
 * Holds the two views of a member avatar chip, an image and an initials text. inflate builds the
 * chip and bind wraps an existing one, and both views are found by id in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A member's avatar chip. */
public final class ItemMemberAvatarBinding implements ViewBinding {
    public final androidx.appcompat.widget.AppCompatImageView avatarImage;
    public final androidx.appcompat.widget.AppCompatTextView initialsText;
    private final View root;

    private ItemMemberAvatarBinding(View root) {
        this.root = root;
        avatarImage = root.findViewById(IdRes.avatar_image);
        initialsText = root.findViewById(IdRes.initials_text);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemMemberAvatarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // An attached inflate returns the parent, so the chip is read back as the parent's last
        // child. This requires a non-null parent.
        View root = inflater.inflate(LayoutRes.item_member_avatar, parent, attachToParent);
        return new ItemMemberAvatarBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemMemberAvatarBinding bind(View root) {
        return new ItemMemberAvatarBinding(root);
    }
}
