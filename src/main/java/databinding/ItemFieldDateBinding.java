/*
 * Holds the views of one date field row: inflate builds the layout and bind finds the title, card,
 * date text and error line by id under a LinearLayout root. The binding keeps them in final
 * fields, and the caller fills and reads them.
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
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.material.card.MaterialCardView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * One date field of the billing form: title, the picked date and its error line.
 */
public final class ItemFieldDateBinding implements ViewBinding {
    /**
     * Root of the inflated layout, handed out by getRoot. bind casts to LinearLayout, so a root of
     * any other type fails with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final TextView dateText;

    @NonNull
    public final AppCompatTextView errorText;

    private ItemFieldDateBinding(@NonNull LinearLayout rootView, TextView title, MaterialCardView card, TextView dateText, AppCompatTextView errorText) {
        this.rootView = rootView;
        this.title = title;
        this.card = card;
        this.dateText = dateText;
        this.errorText = errorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFieldDateBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflate: with no parent, the layout attributes on the row's root are not
        // resolved against a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFieldDateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false so the call returns the row's own root rather than the
        // parent, then adds it by hand. parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(LayoutRes.item_field_date, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFieldDateBinding bind(@NonNull View rootView) {
        return new ItemFieldDateBinding((LinearLayout) rootView,
                rootView.findViewById(IdRes.title),
                rootView.findViewById(IdRes.card),
                rootView.findViewById(IdRes.date_text),
                rootView.findViewById(IdRes.error_text));
    }
}
