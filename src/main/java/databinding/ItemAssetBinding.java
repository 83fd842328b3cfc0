/*
 * Holds a media grid cell's image, count label and overlay, taken from a freshly inflated view or
 * from an existing one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A media grid cell. */
public final class ItemAssetBinding implements ViewBinding {
    public final androidx.appcompat.widget.AppCompatImageView ivAsset;
    public final android.widget.TextView tvMoreCount;
    public final android.view.View viewOverlay;
    private final View root;

    private ItemAssetBinding(View root) {
        this.root = root;
        // findViewById returns null for any of these ids that the view lacks.
        ivAsset = root.findViewById(IdRes.iv_asset);
        tvMoreCount = root.findViewById(IdRes.tv_more_count);
        viewOverlay = root.findViewById(IdRes.view_overlay);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemAssetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.item_asset, parent, attachToParent);
        // Attaching makes inflate return parent, so the new cell is read back as parent's last
        // child: if parent held 5 children before, the cell is child 5.
        return new ItemAssetBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemAssetBinding bind(View root) {
        return new ItemAssetBinding(root);
    }
}
