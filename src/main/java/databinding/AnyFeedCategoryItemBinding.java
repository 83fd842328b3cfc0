/*
 * Wraps one store category card. The constructor finds the card's views by id under the root it is
 * given, and both inflate and bind build the binding that way.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A store category card: cover, name and course count. */
public final class AnyFeedCategoryItemBinding implements ViewBinding {
    public final android.view.View container;
    public final android.widget.ImageView image;
    public final android.widget.TextView title;
    public final android.widget.TextView count;
    private final View root;

    private AnyFeedCategoryItemBinding(View root) {
        this.root = root;
        container = root.findViewById(IdRes.container);
        image = root.findViewById(IdRes.image);
        title = root.findViewById(IdRes.title);
        count = root.findViewById(IdRes.count);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static AnyFeedCategoryItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.any_feed_category_item, parent, attachToParent);
        // With attachToParent true, LayoutInflater.inflate returns the parent rather than the
        // card, so the card is taken as the parent's last child, where the inflater has just added
        // it; otherwise root is the card itself. Example: a parent holding 3 children gets the
        // card at index 3, which is getChildCount() - 1 = 3.
        return new AnyFeedCategoryItemBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static AnyFeedCategoryItemBinding bind(View root) {
        return new AnyFeedCategoryItemBinding(root);
    }
}
