/*
 * Holds a quick reaction cell's text and "more" icon. inflate builds the cell and bind wraps an
 * existing one, and both views are found by id in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A quick reaction cell. */
public final class ItemRecentReactionBinding implements ViewBinding {
    public final android.widget.TextView tvReaction;
    public final android.widget.ImageView ivMore;
    private final View root;

    private ItemRecentReactionBinding(View root) {
        this.root = root;
        tvReaction = root.findViewById(IdRes.tv_reaction);
        ivMore = root.findViewById(IdRes.iv_more);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemRecentReactionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // An attached inflate returns the parent, so the cell is taken as the parent's last child.
        // This needs a non-null parent.
        View root = inflater.inflate(LayoutRes.item_recent_reaction, parent, attachToParent);
        return new ItemRecentReactionBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemRecentReactionBinding bind(View root) {
        return new ItemRecentReactionBinding(root);
    }
}
