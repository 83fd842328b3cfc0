/*
 * Wraps one inflated fragment_host view and gives typed access to its text and image views. Each
 * view comes from HomeBinding.find with the root and its ID. inflate and bind both reach the
 * private constructor, which is the only way to build the binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/**
 * View binding of one live-session host.
 */
public final class FragmentHostBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView bio;
    @NonNull
    public final TextView hostContext;
    @NonNull
    public final TextView hostTitle;
    @NonNull
    public final ImageView profilePic;

    /**
     * The root must be the layout's own LinearLayout, because bind casts it before calling here.
     */
    private FragmentHostBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.bio = HomeBinding.find(rootView, IdRes.bio);
        this.hostContext = HomeBinding.find(rootView, IdRes.host_context);
        this.hostTitle = HomeBinding.find(rootView, IdRes.host_title);
        this.profilePic = HomeBinding.find(rootView, IdRes.profile_pic);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHostBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so root is the host view itself. With attachToParent true it
        // is added afterwards, which needs a non-null parent.
        View root = inflater.inflate(LayoutRes.fragment_host, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHostBinding bind(@NonNull View rootView) {
        return new FragmentHostBinding((LinearLayout) rootView);
    }
}
