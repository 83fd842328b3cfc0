/*
 * Concrete binding for the personal-details form. Its constructor has mapBindings collect the root
 * LinearLayoutCompat plus nineteen views by ID into a 20-slot array, casts each slot and passes it
 * to PersonalDetailsBinding, then requests a first pass. With no variables or observed fields, a
 * binding pass only clears the dirty flags, and hasPendingBindings reports whether any remain.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import resources.IdRes;

public class PersonalDetailsBindingImpl extends PersonalDetailsBinding {


    /**
     * IDs map to slots 1 to 19, with slot 0 being the root. Some fields take a differently named
     * ID: clDob becomes dobLayout, txt_dob becomes dobEdit, ccp becomes countryCodePicker and
     * ll_state becomes stateLayout.
     */
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayoutCompat mboundView0;
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(IdRes.edt_name, 1);
        sViewsWithIds.put(IdRes.tv_pan, 2);
        sViewsWithIds.put(IdRes.edt_pan, 3);
        sViewsWithIds.put(IdRes.tv_pan_error, 4);
        sViewsWithIds.put(IdRes.tv_dob, 5);
        sViewsWithIds.put(IdRes.card_dob, 6);
        sViewsWithIds.put(IdRes.clDob, 7);
        sViewsWithIds.put(IdRes.txt_dob, 8);
        sViewsWithIds.put(IdRes.icon_date, 9);
        sViewsWithIds.put(IdRes.tvEmail, 10);
        sViewsWithIds.put(IdRes.edt_email, 11);
        sViewsWithIds.put(IdRes.tvPhone, 12);
        sViewsWithIds.put(IdRes.mcvPhone, 13);
        sViewsWithIds.put(IdRes.ccp, 14);
        sViewsWithIds.put(IdRes.edt_phone_number, 15);
        sViewsWithIds.put(IdRes.tv_phone_error, 16);
        sViewsWithIds.put(IdRes.ll_state, 17);
        sViewsWithIds.put(IdRes.textInputLayout, 18);
        sViewsWithIds.put(IdRes.state_actv, 19);
    }

    public PersonalDetailsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 20 slots: the root plus the nineteen mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, null, sViewsWithIds));
    }

    private PersonalDetailsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields, since nothing is observed. Each cast throws ClassCastException at
        // construction if the layout's view at that ID has another type.
        super(bindingComponent, root, 0
                , (MaterialCardView) bindings[6]
                , (CountryCodePicker) bindings[14]
                , (ConstraintLayout) bindings[7]
                , (AppCompatEditText) bindings[11]
                , (AppCompatEditText) bindings[1]
                , (AppCompatEditText) bindings[3]
                , (AppCompatEditText) bindings[15]
                , (AppCompatImageView) bindings[9]
                , (LinearLayoutCompat) bindings[17]
                , (MaterialCardView) bindings[13]
                , (AppCompatAutoCompleteTextView) bindings[19]
                , (TextInputLayout) bindings[18]
                , (AppCompatTextView) bindings[5]
                , (AppCompatTextView) bindings[10]
                , (AppCompatTextView) bindings[2]
                , (TextView) bindings[4]
                , (AppCompatTextView) bindings[12]
                , (TextView) bindings[16]
                , (AppCompatTextView) bindings[8]
        );
        this.mboundView0 = (LinearLayoutCompat) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view so the data-binding library can find it from that
        // view later.
        setRootTag(root);
        // Replaces the all-bits -1L with 0x1 and requests a rebind, whose pass clears it.
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because no field is ever registered for observation.
        return false;
    }


    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Force to update all observable fields
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected void executeBindings() {
        // After this, hasPendingBindings is false until invalidateAll runs again.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

}
