/*
 * Holds a reactor row's avatar frame, avatar image, initials, emoji and name. inflate builds the
 * row and bind wraps an existing one, and each view is found by id in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A reactor row. */
public final class ItemReactionBinding implements ViewBinding {
    /**
     * Frame that holds the avatar image and the initials view.
     */
    public final android.widget.FrameLayout layoutAvatar;
    public final androidx.appcompat.widget.AppCompatImageView imgAvatar;
    public final androidx.appcompat.widget.AppCompatTextView txtInitials;
    public final android.widget.TextView txtEmoji;
    public final android.widget.TextView txtName;
    private final View root;

    private ItemReactionBinding(View root) {
        this.root = root;
        layoutAvatar = root.findViewById(IdRes.layout_avatar);
        imgAvatar = root.findViewById(IdRes.img_avatar);
        txtInitials = root.findViewById(IdRes.txt_initials);
        txtEmoji = root.findViewById(IdRes.txt_emoji);
        txtName = root.findViewById(IdRes.txt_name);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemReactionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater returns the parent on an attached inflate, so the row is read back as the
        // parent's last child. A parent that had 5 children now has 6, and index 5 is the row.
        // parent must be non-null when attaching.
        View root = inflater.inflate(LayoutRes.item_reaction, parent, attachToParent);
        return new ItemReactionBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemReactionBinding bind(View root) {
        return new ItemReactionBinding(root);
    }
}
