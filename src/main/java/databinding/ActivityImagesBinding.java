/*
 * Finds the image viewer's views by id in the constructor and keeps them as final fields. No
 * variables or expressions are bound, so the data-binding hooks below are empty or return false.
 * Instances are created by DataBindingUtil from inflate rather than by calling the constructor
 * directly.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** The image viewer: sender, time, pager and next / previous. */
public class ActivityImagesBinding extends ViewDataBinding {
    public final android.widget.Button closeButton;
    public final androidx.appcompat.widget.AppCompatImageView avatarImage;
    public final androidx.appcompat.widget.AppCompatTextView avatarText;
    public final android.widget.TextView nameText;
    public final android.widget.TextView timeText;
    public final androidx.viewpager.widget.ViewPager viewPager;
    public final android.widget.Button previousButton;
    public final android.widget.Button nextButton;

    public ActivityImagesBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Each lookup yields null if the layout has no view with that id.
        closeButton = root.findViewById(IdRes.close_button);
        avatarImage = root.findViewById(IdRes.avatar_image);
        avatarText = root.findViewById(IdRes.avatar_text);
        nameText = root.findViewById(IdRes.name_text);
        timeText = root.findViewById(IdRes.time_text);
        viewPager = root.findViewById(IdRes.view_pager);
        previousButton = root.findViewById(IdRes.previous_button);
        nextButton = root.findViewById(IdRes.next_button);
    }

    public static ActivityImagesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.activity_images, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Only schedules a rebind, and because executeBindings is empty the rebind changes no
        // view.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, so executePendingBindings has nothing to flush for this layout.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false reports that no variable with that id exists here, so the value passed
        // in is dropped.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
