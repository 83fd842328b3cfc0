/*
 * View binding for a list's loading footer, which only exposes its FrameLayout root. inflate
 * builds it and bind wraps one that already exists.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import resources.LayoutRes;

/**
 * View binding of a list's loading footer (item_loading): a spinner.
 */
public final class ItemLoadingBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * No child views are found, so the binding is just the root.
     */
    private ItemLoadingBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLoadingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached and added by hand, so the return is the footer itself. parent must be
        // non-null when attachToParent is true. A root that is not a FrameLayout fails the cast in
        // bind.
        View root = inflater.inflate(LayoutRes.item_loading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLoadingBinding bind(@NonNull View rootView) {
        return new ItemLoadingBinding((FrameLayout) rootView);
    }
}
