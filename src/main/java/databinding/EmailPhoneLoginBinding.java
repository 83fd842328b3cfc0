/*
 * Wraps the email and phone login layout, whose root must be a FrameLayout, and holds every child
 * the login flow touches. That includes a nested LayoutProgressBinding for the included progress
 * layout. inflate creates the view and calls bind, which looks up the twenty-seven children one by
 * one in a fixed order and stops at the first one missing. Only when all are present does it call
 * the constructor, which just stores them. So a built binding never has a null field, and a layout
 * lacking any of these ids fails at bind time with an exception naming that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the email and phone login screen (layout email_phone_login): the name, email,
 * password and phone fields, the OTP entry, the resend/forgot link and the submit button.
 */
public final class EmailPhoneLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;
  @NonNull
  public final TextView actionLinkText;
  @NonNull
  public final LinearLayout alternateLoginLayout;
  @NonNull
  public final ImageView backButton;
  @NonNull
  public final MaterialButton btnSubmit;
  /**
   * Only the host view is held here; this class sets no composable content on it.
   */
  @NonNull
  public final ComposeView composeView;
  @NonNull
  public final TextView continuewithoutemailverify;
  @NonNull
  public final CountryCodePicker countryCodePicker;
  @NonNull
  public final LinearLayout countryPickerContainer;
  @NonNull
  public final LinearLayout detailsContainer;
  @NonNull
  public final TextInputEditText edtEmail;
  @NonNull
  public final TextInputEditText edtPassword;
  /**
   * Typed as a plain EditText, unlike the other text inputs, so code using this field sees only
   * EditText methods.
   */
  @NonNull
  public final EditText edtPhoneNumber;
  @NonNull
  public final TextInputLayout emailotplyt;
  @NonNull
  public final LinearLayout formContainer;
  @NonNull
  public final TextView goodjobtext;
  @NonNull
  public final LinearLayout loginOptionsLayout;
  @NonNull
  public final TextInputEditText nameInput;
  @NonNull
  public final TextInputLayout namelyt;
  @NonNull
  public final OtpView otpView;
  @NonNull
  public final TextInputLayout passwordlyt;
  @NonNull
  public final LinearLayout phoneContainer;
  /**
   * A binding, not a view: its own fields give access to the included layout's children, and its
   * root is the view found by the progress_layout id.
   */
  @NonNull
  public final LayoutProgressBinding progressLayout;
  @NonNull
  public final LinearLayout resendContainer;
  @NonNull
  public final TextView subtitletext;
  @NonNull
  public final TextView titleText;
  @NonNull
  public final TextView tvOtpMessage;
  @NonNull
  public final TextView tvSkip;
  /**
   * Only stores its arguments; the null checks happen in bind, which is the only caller.
   */
  private EmailPhoneLoginBinding(@NonNull FrameLayout rootView,
      @NonNull TextView actionLinkText,
      @NonNull LinearLayout alternateLoginLayout,
      @NonNull ImageView backButton,
      @NonNull MaterialButton btnSubmit,
      @NonNull ComposeView composeView,
      @NonNull TextView continuewithoutemailverify,
      @NonNull CountryCodePicker countryCodePicker,
      @NonNull LinearLayout countryPickerContainer,
      @NonNull LinearLayout detailsContainer,
      @NonNull TextInputEditText edtEmail,
      @NonNull TextInputEditText edtPassword,
      @NonNull EditText edtPhoneNumber,
      @NonNull TextInputLayout emailotplyt,
      @NonNull LinearLayout formContainer,
      @NonNull TextView goodjobtext,
      @NonNull LinearLayout loginOptionsLayout,
      @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout namelyt,
      @NonNull OtpView otpView,
      @NonNull TextInputLayout passwordlyt,
      @NonNull LinearLayout phoneContainer,
      @NonNull LayoutProgressBinding progressLayout,
      @NonNull LinearLayout resendContainer,
      @NonNull TextView subtitletext,
      @NonNull TextView titleText,
      @NonNull TextView tvOtpMessage,
      @NonNull TextView tvSkip) {
    this.rootView = rootView;
    this.actionLinkText = actionLinkText;
    this.alternateLoginLayout = alternateLoginLayout;
    this.backButton = backButton;
    this.btnSubmit = btnSubmit;
    this.composeView = composeView;
    this.continuewithoutemailverify = continuewithoutemailverify;
    this.countryCodePicker = countryCodePicker;
    this.countryPickerContainer = countryPickerContainer;
    this.detailsContainer = detailsContainer;
    this.edtEmail = edtEmail;
    this.edtPassword = edtPassword;
    this.edtPhoneNumber = edtPhoneNumber;
    this.emailotplyt = emailotplyt;
    this.formContainer = formContainer;
    this.goodjobtext = goodjobtext;
    this.loginOptionsLayout = loginOptionsLayout;
    this.nameInput = nameInput;
    this.namelyt = namelyt;
    this.otpView = otpView;
    this.passwordlyt = passwordlyt;
    this.phoneContainer = phoneContainer;
    this.progressLayout = progressLayout;
    this.resendContainer = resendContainer;
    this.subtitletext = subtitletext;
    this.titleText = titleText;
    this.tvOtpMessage = tvOtpMessage;
    this.tvSkip = tvSkip;
  }
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmailPhoneLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached root; its layout_ attributes have no parent to interpret them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmailPhoneLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for layout params but attached only below, so attachToParent true
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(LayoutRes.email_phone_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also wrap an email_phone_login root inflated elsewhere; rootView must be a FrameLayout,
   * and it is cast only after all children are found.
   */
  @NonNull
  public static EmailPhoneLoginBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup; when a lookup fails, break leaves it on the missing id,
    // which the message then names.
    int id;
    missingId: {
      // Lookup order only matters for which id gets reported when several are missing, because the
      // earliest in this sequence wins. For example, if both back_button and tv_skip are absent,
      // back_button is reported.
      id = IdRes.action_link_text;
      // findChildViewById's generic result is checked against TextView at this assignment, so a
      // view of another class under this id throws ClassCastException instead of breaking out.
      TextView actionLinkText = ViewBindings.findChildViewById(rootView, id);
      if (actionLinkText == null) {
        break missingId;
      }

      id = IdRes.alternate_login_layout;
      LinearLayout alternateLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (alternateLoginLayout == null) {
        break missingId;
      }

      id = IdRes.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = IdRes.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = IdRes.compose_view;
      // A missing ComposeView is treated like any other missing view, and the binding cannot be
      // built without it.
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = IdRes.continuewithoutemailverify;
      TextView continuewithoutemailverify = ViewBindings.findChildViewById(rootView, id);
      if (continuewithoutemailverify == null) {
        break missingId;
      }

      id = IdRes.country_code_picker;
      CountryCodePicker countryCodePicker = ViewBindings.findChildViewById(rootView, id);
      if (countryCodePicker == null) {
        break missingId;
      }

      id = IdRes.country_picker_container;
      LinearLayout countryPickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (countryPickerContainer == null) {
        break missingId;
      }

      id = IdRes.details_container;
      LinearLayout detailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailsContainer == null) {
        break missingId;
      }

      id = IdRes.edt_email;
      TextInputEditText edtEmail = ViewBindings.findChildViewById(rootView, id);
      if (edtEmail == null) {
        break missingId;
      }

      id = IdRes.edt_password;
      TextInputEditText edtPassword = ViewBindings.findChildViewById(rootView, id);
      if (edtPassword == null) {
        break missingId;
      }

      id = IdRes.edt_phone_number;
      // Cast to EditText here, so any EditText subclass under edt_phone_number is accepted.
      EditText edtPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (edtPhoneNumber == null) {
        break missingId;
      }

      id = IdRes.emailotplyt;
      TextInputLayout emailotplyt = ViewBindings.findChildViewById(rootView, id);
      if (emailotplyt == null) {
        break missingId;
      }

      id = IdRes.form_container;
      LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = IdRes.goodjobtext;
      TextView goodjobtext = ViewBindings.findChildViewById(rootView, id);
      if (goodjobtext == null) {
        break missingId;
      }

      id = IdRes.login_options_layout;
      LinearLayout loginOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginOptionsLayout == null) {
        break missingId;
      }

      id = IdRes.name_input;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = IdRes.namelyt;
      TextInputLayout namelyt = ViewBindings.findChildViewById(rootView, id);
      if (namelyt == null) {
        break missingId;
      }

      id = IdRes.otp_view;
      // Library views are located the same way; only the declared class is checked, by the
      // assignment.
      OtpView otpView = ViewBindings.findChildViewById(rootView, id);
      if (otpView == null) {
        break missingId;
      }

      id = IdRes.passwordlyt;
      TextInputLayout passwordlyt = ViewBindings.findChildViewById(rootView, id);
      if (passwordlyt == null) {
        break missingId;
      }

      id = IdRes.phone_container;
      LinearLayout phoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = IdRes.progress_layout;
      // Found as a plain View, since what is needed here is the included layout's root rather than
      // a specific widget.
      View progressLayoutView = ViewBindings.findChildViewById(rootView, id);
      if (progressLayoutView == null) {
        break missingId;
      }
      // The nested binding is built before the later lookups, so an exception from
      // LayoutProgressBinding.bind propagates out of this method and the remaining ids are never
      // checked.
      LayoutProgressBinding progressLayout = LayoutProgressBinding.bind(progressLayoutView);

      id = IdRes.resend_container;
      LinearLayout resendContainer = ViewBindings.findChildViewById(rootView, id);
      if (resendContainer == null) {
        break missingId;
      }

      id = IdRes.subtitletext;
      TextView subtitletext = ViewBindings.findChildViewById(rootView, id);
      if (subtitletext == null) {
        break missingId;
      }

      // title_text is searched for only under this rootView, so the same id in other layouts does
      // not interfere.
      id = IdRes.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = IdRes.tv_otp_message;
      TextView tvOtpMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpMessage == null) {
        break missingId;
      }

      id = IdRes.tv_skip;
      TextView tvSkip = ViewBindings.findChildViewById(rootView, id);
      if (tvSkip == null) {
        break missingId;
      }

      // Arguments must stay in the constructor's parameter order; many share a type, so a swap
      // would compile and bind the wrong views.
      return new EmailPhoneLoginBinding((FrameLayout) rootView, actionLinkText, alternateLoginLayout, backButton, btnSubmit, composeView, continuewithoutemailverify, countryCodePicker, countryPickerContainer, detailsContainer, edtEmail, edtPassword, edtPhoneNumber, emailotplyt, formContainer, goodjobtext, loginOptionsLayout, nameInput, namelyt, otpView, passwordlyt, phoneContainer, progressLayout, resendContainer, subtitletext, titleText, tvOtpMessage, tvSkip);
    }
    // Reached only through a break; getResourceName gives the id's full package:id/name form for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching only other exception types will not see
    // a missing-view failure.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
