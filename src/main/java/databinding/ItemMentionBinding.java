/*
 * Holds the views of a mention suggestion: avatar image, initials, name, role label and a notify
 * icon with its text. inflate builds the row and bind wraps an existing one. Every view is found
 * by id when the binding is constructed.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A mention suggestion. */
public final class ItemMentionBinding implements ViewBinding {
    public final androidx.appcompat.widget.AppCompatImageView avatarImage;
    public final androidx.appcompat.widget.AppCompatTextView initialsText;
    public final android.widget.TextView nameText;
    public final android.widget.TextView roleLabel;
    public final android.widget.ImageView notifyIcon;
    public final android.widget.TextView notifyText;
    private final View root;

    /**
     * Lookups run once here, so later changes to the row's view tree are not reflected in these
     * fields.
     */
    private ItemMentionBinding(View root) {
        this.root = root;
        avatarImage = root.findViewById(IdRes.avatar_image);
        initialsText = root.findViewById(IdRes.initials_text);
        nameText = root.findViewById(IdRes.name_text);
        roleLabel = root.findViewById(IdRes.role_label);
        notifyIcon = root.findViewById(IdRes.notify_icon);
        notifyText = root.findViewById(IdRes.notify_text);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemMentionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // An attached inflate returns the parent rather than the row, so the row is taken as the
        // parent's last child. With a parent holding 4 children after the add, that is index 3.
        View root = inflater.inflate(LayoutRes.item_mention, parent, attachToParent);
        return new ItemMentionBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemMentionBinding bind(View root) {
        return new ItemMentionBinding(root);
    }
}
