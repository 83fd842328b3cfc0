/*
 * Inflates the store-offer layout, or wraps an existing view, and keeps the image view found
 * inside it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A store offer: its image, which opens the offer. */
public final class FragmentStoreOfferBinding implements ViewBinding {
    public final android.widget.ImageView image;
    private final View root;

    private FragmentStoreOfferBinding(View root) {
        this.root = root;
        // findViewById gives null, with no error, if the view has no such id.
        image = root.findViewById(IdRes.image);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static FragmentStoreOfferBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.fragment_store_offer, parent, attachToParent);
        // When attaching, LayoutInflater.inflate returns parent rather than the new view, so the
        // new view is read back as parent's last child: with 3 children before, it sits at index
        // 3.
        return new FragmentStoreOfferBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static FragmentStoreOfferBinding bind(View root) {
        return new FragmentStoreOfferBinding(root);
    }
}
