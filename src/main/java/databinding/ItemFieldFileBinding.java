/*
 * Holds the views of one file field row: a tappable card, its icon, title, image preview and error
 * line. inflate builds the layout and bind finds each view by id under a LinearLayout root. The
 * caller sets the preview and error text through the public fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.material.card.MaterialCardView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * One file field of the billing form: a tappable card with an icon and the uploaded image's preview.
 */
public final class ItemFieldFileBinding implements ViewBinding {
    /**
     * Row root returned by getRoot. It must be a LinearLayout, because bind casts to that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final AppCompatImageView icon;

    @NonNull
    public final TextView title;

    @NonNull
    public final AppCompatImageView preview;

    @NonNull
    public final AppCompatTextView errorText;

    private ItemFieldFileBinding(@NonNull LinearLayout rootView, MaterialCardView card, AppCompatImageView icon, TextView title, AppCompatImageView preview, AppCompatTextView errorText) {
        this.rootView = rootView;
        this.card = card;
        this.icon = icon;
        this.title = title;
        this.preview = preview;
        this.errorText = errorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFieldFileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFieldFileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false still lets the inflater size the row's root for
        // that container. The row is then added by hand, so parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(LayoutRes.item_field_file, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFieldFileBinding bind(@NonNull View rootView) {
        // The lookups follow the constructor's parameter order. icon and preview share a type, so
        // swapping their lookups would compile and run yet wire the wrong image view. A lookup of
        // the wrong type fails with ClassCastException.
        return new ItemFieldFileBinding((LinearLayout) rootView,
                rootView.findViewById(IdRes.card),
                rootView.findViewById(IdRes.icon),
                rootView.findViewById(IdRes.title),
                rootView.findViewById(IdRes.preview),
                rootView.findViewById(IdRes.error_text));
    }
}
