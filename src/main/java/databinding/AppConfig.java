/*
 * Binds the sign-up layout strictly: bind finds each required child in a fixed order, stops at the
 * first one missing and throws with that view's resource name, or else passes all sixteen results
 * to the private constructor. Both inflate overloads inflate the layout, attach it when asked, and
 * end in bind, so every instance holds non-null views. The progress spinner is an included layout,
 * kept as a nested LayoutProgressBinding rather than a view. The name, email, password and
 * referral entries each come as a TextInputLayout paired with its TextInputEditText, while the
 * phone number is a plain AppCompatEditText beside the country picker.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the sign-up form (activity_create_new_account): name, email, password, phone with country,
 * referral code and marketing consent, with the progress spinner over it.
 */
public final class AppConfig implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnGetStarted;

  @NonNull
  public final CountryCodePicker countryPicker;

  @NonNull
  public final AppCompatEditText edtPhoneNumber;

  @NonNull
  public final TextInputEditText emailEditText;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final AppCompatCheckBox marketingCheckBox;

  @NonNull
  public final TextInputEditText nameEditText;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputEditText passwordEditText;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final LinearLayout phoneLayout;

  /**
   * A nested binding of the included spinner layout, so its inner views are reached through this
   * field, not through the class.
   */
  @NonNull
  public final LayoutProgressBinding progressLayout;

  @NonNull
  public final TextInputEditText referralEditText;

  @NonNull
  public final TextInputLayout referralLayout;

  @NonNull
  public final AppCompatTextView skipButton;

  @NonNull
  public final AppCompatTextView titleText;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is non-null.
   */
  private AppConfig(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnGetStarted,
      @NonNull CountryCodePicker countryPicker,
      @NonNull AppCompatEditText edtPhoneNumber,
      @NonNull TextInputEditText emailEditText,
      @NonNull TextInputLayout emailLayout,
      @NonNull AppCompatCheckBox marketingCheckBox,
      @NonNull TextInputEditText nameEditText,
      @NonNull TextInputLayout nameLayout,
      @NonNull TextInputEditText passwordEditText,
      @NonNull TextInputLayout passwordLayout,
      @NonNull LinearLayout phoneLayout,
      @NonNull LayoutProgressBinding progressLayout,
      @NonNull TextInputEditText referralEditText,
      @NonNull TextInputLayout referralLayout,
      @NonNull AppCompatTextView skipButton,
      @NonNull AppCompatTextView titleText) {
    this.rootView = rootView;
    this.btnGetStarted = btnGetStarted;
    this.countryPicker = countryPicker;
    this.edtPhoneNumber = edtPhoneNumber;
    this.emailEditText = emailEditText;
    this.emailLayout = emailLayout;
    this.marketingCheckBox = marketingCheckBox;
    this.nameEditText = nameEditText;
    this.nameLayout = nameLayout;
    this.passwordEditText = passwordEditText;
    this.passwordLayout = passwordLayout;
    this.phoneLayout = phoneLayout;
    this.progressLayout = progressLayout;
    this.referralEditText = referralEditText;
    this.referralLayout = referralLayout;
    this.skipButton = skipButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppConfig inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppConfig inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the new root instead of the parent,
    // while parent still supplies its layout params.
    View root = inflater.inflate(LayoutRes.activity_create_new_account, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is then called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppConfig bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it names exactly the view that was not found.
    int id;
    // Any missing view breaks out of this labelled block, and reaching the return at its end means
    // all sixteen lookups succeeded. Example: if the layout lacks password_layout, the first nine
    // lookups succeed, id is IdRes.password_layout when the break happens, the message names that
    // view, and phoneLayout and the later views are never looked for. The order below is therefore
    // also the order in which missing views are reported.
    missingId: {
      id = IdRes.btn_get_started;
      MaterialButton btnGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (btnGetStarted == null) {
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

      id = IdRes.email_edit_text;
      TextInputEditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = IdRes.email_layout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = IdRes.marketing_check_box;
      AppCompatCheckBox marketingCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (marketingCheckBox == null) {
        break missingId;
      }

      id = IdRes.name_edit_text;
      TextInputEditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = IdRes.name_layout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = IdRes.password_edit_text;
      TextInputEditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = IdRes.password_layout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = IdRes.phone_layout;
      LinearLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = IdRes.progress_layout;
      // The included layout is found as a plain View and then wrapped by
      // LayoutProgressBinding.bind, so the constructor receives its binding and not the view.
      View progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }
      LayoutProgressBinding binding_progressLayout = LayoutProgressBinding.bind(progressLayout);

      id = IdRes.referral_edit_text;
      TextInputEditText referralEditText = ViewBindings.findChildViewById(rootView, id);
      if (referralEditText == null) {
        break missingId;
      }

      id = IdRes.referral_layout;
      TextInputLayout referralLayout = ViewBindings.findChildViewById(rootView, id);
      if (referralLayout == null) {
        break missingId;
      }

      id = IdRes.skip_button;
      AppCompatTextView skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = IdRes.title_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout and throws ClassCastException
      // otherwise.
      return new AppConfig((FrameLayout) rootView, btnGetStarted, countryPicker, edtPhoneNumber, emailEditText, emailLayout, marketingCheckBox, nameEditText, nameLayout, passwordEditText, passwordLayout, phoneLayout, binding_progressLayout, referralEditText, referralLayout, skipButton, titleText);
    }
    // getResourceName maps the numeric id to its full package:type/entry name for the message. It
    // throws Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException whose message carries the view's resource
    // name, so a caller that catches it can tell which view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
