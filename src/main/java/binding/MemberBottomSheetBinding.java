/*
 * A hand-written data binding for the dialog_channel_member layout. The constructor looks up its
 * five views by id once, and inflate goes through DataBindingUtil, whose result is cast to this
 * class. It binds no variables and watches no observable fields, so every binding hook is a no-op.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A member's profile sheet. */
public class MemberBottomSheetBinding extends ViewDataBinding {
    public final android.widget.Button closeButton;
    public final androidx.appcompat.widget.AppCompatImageView profileImage;
    public final android.widget.TextView nameText;
    public final android.widget.TextView aboutText;
    public final android.widget.TextView joinedText;

    public MemberBottomSheetBinding(Object bindingComponent, View root) {
        // Zero observable fields, which matches onFieldChange never reporting a change.
        super(bindingComponent, root, 0);
        // findViewById returns null when the layout lacks an id, so a final field can still be
        // null.
        closeButton = root.findViewById(IdRes.close_button);
        profileImage = root.findViewById(IdRes.profile_image);
        nameText = root.findViewById(IdRes.name_text);
        aboutText = root.findViewById(IdRes.about_text);
        joinedText = root.findViewById(IdRes.joined_text);
    }

    public static MemberBottomSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.dialog_channel_member, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // With nothing to bind, this only schedules the base class's rebind pass, which runs the
        // empty executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false tells the caller that this binding has no variable with that id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
