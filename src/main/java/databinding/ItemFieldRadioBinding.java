/*
 * Holds the views of one radio field row: title, an initially plain RadioGroup and an error line.
 * inflate builds the layout and bind finds the views by id under a LinearLayout root. The caller
 * then adds option buttons to radioGroup and shows errors in errorText.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * One radio field of the billing form: title, the group the option buttons go into and its error line.
 */
public final class ItemFieldRadioBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    /**
     * The container the option buttons go into. RadioGroup keeps at most one of its direct
     * RadioButton children checked.
     */
    @NonNull
    public final RadioGroup radioGroup;

    @NonNull
    public final AppCompatTextView errorText;

    private ItemFieldRadioBinding(@NonNull LinearLayout rootView, TextView title, RadioGroup radioGroup, AppCompatTextView errorText) {
        this.rootView = rootView;
        this.title = title;
        this.radioGroup = radioGroup;
        this.errorText = errorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFieldRadioBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFieldRadioBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Same pattern as the other field rows: detached inflate, then an explicit addView, which
        // needs a non-null parent.
        View root = inflater.inflate(LayoutRes.item_field_radio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFieldRadioBinding bind(@NonNull View rootView) {
        // Each lookup is cast to its constructor parameter's type. A view of another type under
        // one of these ids throws ClassCastException here rather than later.
        return new ItemFieldRadioBinding((LinearLayout) rootView,
                rootView.findViewById(IdRes.title),
                rootView.findViewById(IdRes.radio_group),
                rootView.findViewById(IdRes.error_text));
    }
}
