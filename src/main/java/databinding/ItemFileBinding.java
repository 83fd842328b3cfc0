/*
 * Holds a file row's icon, preview, name and size views. inflate builds the row and bind wraps one
 * that already exists. Both find the views by id in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A file row. */
public final class ItemFileBinding implements ViewBinding {
    public final android.widget.ImageView imgFileIcon;
    public final androidx.appcompat.widget.AppCompatImageView imgPreview;
    public final android.widget.TextView txtFileName;
    public final android.widget.TextView txtFileSize;
    /**
     * Row root. Any View is accepted, since no cast is made.
     */
    private final View root;

    private ItemFileBinding(View root) {
        this.root = root;
        imgFileIcon = root.findViewById(IdRes.img_file_icon);
        imgPreview = root.findViewById(IdRes.img_preview);
        txtFileName = root.findViewById(IdRes.txt_file_name);
        txtFileSize = root.findViewById(IdRes.txt_file_size);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemFileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot true, LayoutInflater returns the parent, not the row. The row is then
        // taken as the parent's last child: a parent that held 2 children now has 3, and index 3 -
        // 1 = 2 is the new row. parent must be non-null when attaching.
        View root = inflater.inflate(LayoutRes.item_file, parent, attachToParent);
        return new ItemFileBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemFileBinding bind(View root) {
        return new ItemFileBinding(root);
    }
}
