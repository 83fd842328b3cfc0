/*
 * Holds the views of one list field row: a dropdown and the error line under it. inflate builds
 * the layout and bind finds both by id under a LinearLayout root, so the caller can set the
 * dropdown's adapter and the error text.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatTextView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * One list field of the billing form: a dropdown and its error line.
 */
public final class ItemFieldListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AutoCompleteTextView dropdown;

    @NonNull
    public final AppCompatTextView errorText;

    private ItemFieldListBinding(@NonNull LinearLayout rootView, AutoCompleteTextView dropdown, AppCompatTextView errorText) {
        this.rootView = rootView;
        this.dropdown = dropdown;
        this.errorText = errorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFieldListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFieldListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates detached so the result is the row itself, then attaches it only on request.
        // With attachToParent true, a null parent throws NullPointerException.
        View root = inflater.inflate(LayoutRes.item_field_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFieldListBinding bind(@NonNull View rootView) {
        // The dropdown must be an AutoCompleteTextView and the error line an AppCompatTextView, or
        // the implicit casts of the lookups fail.
        return new ItemFieldListBinding((LinearLayout) rootView,
                rootView.findViewById(IdRes.dropdown),
                rootView.findViewById(IdRes.error_text));
    }
}
