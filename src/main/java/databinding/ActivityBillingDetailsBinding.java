/*
 * Wraps the inflated checkout host layout. Its root is a FrameLayout and no child views are looked
 * up, so getRoot is the binding's only view. Both inflate overloads end in bind, which casts the
 * view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import android.widget.FrameLayout;

import resources.IdRes;
import resources.LayoutRes;

/**
 * The checkout host's layout: one container that the billing and payment fragments replace.
 */
public final class ActivityBillingDetailsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;


    private ActivityBillingDetailsBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;

    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBillingDetailsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBillingDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with attachToParent false, so inflate returns the new root
        // and not the parent, while parent still supplies its layout params; addView then attaches
        // it. A true attachToParent needs a non-null parent.
        View root = inflater.inflate(LayoutRes.activity_billing_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBillingDetailsBinding bind(@NonNull View rootView) {
        // Throws ClassCastException if the root is not a FrameLayout.
        return new ActivityBillingDetailsBinding((FrameLayout) rootView
);
    }
}
