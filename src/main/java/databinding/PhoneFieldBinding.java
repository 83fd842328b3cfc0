/*
 * Inflates or wraps the phone field layout and checks that all five of its child views exist
 * before building the binding. Both inflate overloads end in bind, which tries each id in turn and
 * stops at the first missing one, throwing with that id's resource name. Otherwise the constructor
 * just stores the views found.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of a phone field: its label, a card holding the country code picker and the number, and an
 * error line under it (hidden at start).
 */
public final class PhoneFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final CountryCodePicker countryPicker;

  @NonNull
  public final AppCompatEditText edtPhoneNumber;

  @NonNull
  public final AppCompatTextView errorText;

  @NonNull
  public final AppCompatTextView label;

  private PhoneFieldBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView card,
      @NonNull CountryCodePicker countryPicker,
      @NonNull AppCompatEditText edtPhoneNumber,
      @NonNull AppCompatTextView errorText,
      @NonNull AppCompatTextView label) {
    this.rootView = rootView;
    this.card = card;
    this.countryPicker = countryPicker;
    this.edtPhoneNumber = edtPhoneNumber;
    this.errorText = errorText;
    this.label = label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhoneFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the field's own root while a non-null parent supplies layout
    // params. attachToParent true needs a non-null parent for the addView below.
    View root = inflater.inflate(LayoutRes.phone_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneFieldBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order: card, country_picker, edt_phone_number, error_text, label. If
    // card and country_picker are found but edt_phone_number is not, id still holds
    // edt_phone_number at the break. The message then names that view, and error_text and label
    // are never looked up.
    missingId: {
      id = IdRes.card;
      // findChildViewById searches only the children of rootView, so a view carrying this id on
      // the root itself is not matched.
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = IdRes.country_picker;
      CountryCodePicker countryPicker = ViewBindings.findChildViewById(rootView, id);
      if (countryPicker == null) {
        break missingId;
      }

      id = IdRes.edt_phone_number;
      AppCompatEditText edtPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (edtPhoneNumber == null) {
        break missingId;
      }

      id = IdRes.error_text;
      AppCompatTextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = IdRes.label;
      AppCompatTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root must be a LinearLayout. The cast comes after all lookups, so a wrong root type
      // fails only once every child has been found.
      return new PhoneFieldBinding((LinearLayout) rootView, card, countryPicker, edtPhoneNumber, errorText, label);
    }
    // getResourceName gives the package-qualified name of the id, and that name is the text placed
    // in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
