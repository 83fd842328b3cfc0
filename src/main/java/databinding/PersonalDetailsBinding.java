/*
 * Abstract binding that holds the nineteen views of a personal-details form as public final
 * fields. These are the name, PAN, email and phone inputs with their labels and error texts, a
 * date-of-birth card, a CountryCodePicker, and a state auto-complete field inside a
 * TextInputLayout. It declares no variables and no inflate methods. Its only behaviour is the
 * constructor, which stores the views that PersonalDetailsBindingImpl finds and passes in.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

public abstract class PersonalDetailsBinding extends ViewDataBinding {

    public final MaterialCardView cardDob;
    public final CountryCodePicker countryCodePicker;
    public final ConstraintLayout dobLayout;
    public final AppCompatEditText edtEmail;
    public final AppCompatEditText edtName;
    public final AppCompatEditText edtPan;
    public final AppCompatEditText edtPhoneNumber;
    public final AppCompatImageView iconDate;
    public final LinearLayoutCompat stateLayout;
    public final MaterialCardView mcvPhone;
    public final AppCompatAutoCompleteTextView stateActv;
    public final TextInputLayout textInputLayout;
    public final AppCompatTextView tvDob;
    public final AppCompatTextView tvEmail;
    public final AppCompatTextView tvPan;
    /**
     * tvPanError and tvPhoneError are plain TextView while the other labels are AppCompatTextView,
     * so the casts in PersonalDetailsBindingImpl must keep these same types.
     */
    public final TextView tvPanError;
    public final AppCompatTextView tvPhone;
    public final TextView tvPhoneError;
    /**
     * PersonalDetailsBindingImpl fills this from the view with ID txt_dob.
     */
    public final AppCompatTextView dobEdit;

    /**
     * Parameters are matched by position to the cast slots in PersonalDetailsBindingImpl. Swapping
     * two of the same type, such as edtEmail and edtName, still compiles but stores the wrong
     * views.
     */
    protected PersonalDetailsBinding(Object bindingComponent, View root, int localFieldCount
            , MaterialCardView cardDob, CountryCodePicker countryCodePicker, ConstraintLayout dobLayout
            , AppCompatEditText edtEmail, AppCompatEditText edtName, AppCompatEditText edtPan
            , AppCompatEditText edtPhoneNumber, AppCompatImageView iconDate, LinearLayoutCompat stateLayout
            , MaterialCardView mcvPhone, AppCompatAutoCompleteTextView stateActv, TextInputLayout textInputLayout
            , AppCompatTextView tvDob, AppCompatTextView tvEmail, AppCompatTextView tvPan
            , TextView tvPanError, AppCompatTextView tvPhone, TextView tvPhoneError
            , AppCompatTextView dobEdit
    ) {
        super(bindingComponent, root, localFieldCount);
        this.cardDob = cardDob;
        this.countryCodePicker = countryCodePicker;
        this.dobLayout = dobLayout;
        this.edtEmail = edtEmail;
        this.edtName = edtName;
        this.edtPan = edtPan;
        this.edtPhoneNumber = edtPhoneNumber;
        this.iconDate = iconDate;
        this.stateLayout = stateLayout;
        this.mcvPhone = mcvPhone;
        this.stateActv = stateActv;
        this.textInputLayout = textInputLayout;
        this.tvDob = tvDob;
        this.tvEmail = tvEmail;
        this.tvPan = tvPan;
        this.tvPanError = tvPanError;
        this.tvPhone = tvPhone;
        this.tvPhoneError = tvPhoneError;
        this.dobEdit = dobEdit;
    }

}
