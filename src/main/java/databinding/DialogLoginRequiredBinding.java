/*
 * Exposes the title, message and both buttons of the login-required sheet, resolved once by id in
 * the constructor. inflate goes through DataBindingUtil. The overrides report no variables, no
 * pending work and no observed fields, so the views change only when callers set them directly.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * The login-required sheet: title, message and the continue and later buttons.
 * Data binding with no variables or expressions: it only finds the views once;
 * DataBinderMapperImpl maps its layout to this class.
 */
public class DialogLoginRequiredBinding extends ViewDataBinding {
    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final MaterialButton continueButton;

    @NonNull
    public final MaterialButton laterButton;

    public DialogLoginRequiredBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // Zero local fields: nothing is observed, so onFieldChange has nothing to handle.
        super(bindingComponent, root, 0);
        titleText = root.findViewById(IdRes.title_text);
        messageText = root.findViewById(IdRes.message_text);
        continueButton = root.findViewById(IdRes.continue_button);
        laterButton = root.findViewById(IdRes.later_button);
    }

    @NonNull
    public static DialogLoginRequiredBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The generic result is cast to this class by inference; DataBindingUtil attaches to root
        // itself when attachToRoot is true.
        return DataBindingUtil.inflate(inflater, LayoutRes.dialog_login_required, root, attachToRoot);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Schedules executeBindings, which is empty, so calling this puts no data into the views.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
