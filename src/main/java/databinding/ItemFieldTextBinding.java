/*
 * Holds the views of one text field row: title, an edit box inside a card, and an error line.
 * inflate builds the layout and bind finds each view by id under a LinearLayout root. The caller
 * reads input from edt and can restyle card or show errorText to flag that input.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.material.card.MaterialCardView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * One text field of the billing form: title, outlined edit box and error line.
 */
public final class ItemFieldTextBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    /**
     * The input box. Its text is read straight from this field, since the binding keeps no copy of
     * the value.
     */
    @NonNull
    public final AppCompatEditText edt;

    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final AppCompatTextView errorText;

    private ItemFieldTextBinding(@NonNull LinearLayout rootView, TextView title, AppCompatEditText edt, MaterialCardView card, AppCompatTextView errorText) {
        this.rootView = rootView;
        this.title = title;
        this.edt = edt;
        this.card = card;
        this.errorText = errorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFieldTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFieldTextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached and added afterwards, so the return value is always the row and never
        // the parent. parent must be non-null when attachToParent is true.
        View root = inflater.inflate(LayoutRes.item_field_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFieldTextBinding bind(@NonNull View rootView) {
        // The order matches the constructor: title, edt, card, errorText. title and errorText are
        // both TextViews, so swapping those two lookups would compile and run but wire the wrong
        // views.
        return new ItemFieldTextBinding((LinearLayout) rootView,
                rootView.findViewById(IdRes.title),
                rootView.findViewById(IdRes.edt),
                rootView.findViewById(IdRes.card),
                rootView.findViewById(IdRes.error_text));
    }
}
