/*
 * Binds one testimonial card. bind casts the inflated root to a MaterialCardView, and the
 * constructor resolves the name, context, picture, stars and text through HomeBinding.find, which
 * throws at once if any of them is missing. The card itself is the root, so card and getRoot
 * return the same object.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * View binding of one testimonial card.
 */
public final class FragmentTestimonialBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;
    @NonNull
    public final MaterialCardView card;
    @NonNull
    public final TextView personContext;
    @NonNull
    public final TextView personName;
    @NonNull
    public final ImageView profilePic;
    @NonNull
    public final RatingBar stars;
    @NonNull
    public final TextView testimonial;

    private FragmentTestimonialBinding(@NonNull MaterialCardView rootView) {
        this.rootView = rootView;
        // Assigned directly because find searches only the root's children, so the root would
        // never be found as a view of its own.
        this.card = rootView;
        this.personContext = HomeBinding.find(rootView, IdRes.person_context);
        this.personName = HomeBinding.find(rootView, IdRes.person_name);
        this.profilePic = HomeBinding.find(rootView, IdRes.profile_pic);
        this.stars = HomeBinding.find(rootView, IdRes.stars);
        this.testimonial = HomeBinding.find(rootView, IdRes.testimonial);
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTestimonialBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent without attaching gives the card layout params from parent. The addView
        // below then attaches it, so bind always gets the card rather than parent.
        View root = inflater.inflate(LayoutRes.fragment_testimonial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTestimonialBinding bind(@NonNull View rootView) {
        // A layout whose root is not a MaterialCardView fails here with ClassCastException.
        return new FragmentTestimonialBinding((MaterialCardView) rootView);
    }
}
