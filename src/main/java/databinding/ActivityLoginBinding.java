/*
 * Binds the login screen's inflated layout to typed, non-null fields, so callers reach each child
 * view without doing their own id lookups. Both static inflate methods inflate the activity_login
 * layout and pass its root to bind. bind finds every required child by id in a fixed order, wraps
 * the rl_progress child in its own ProgressBinding, and hands everything to the private
 * constructor. If any lookup finds nothing, bind stops there and throws a NullPointerException
 * that names the missing id, so a returned binding has every field set. Several fields have names
 * that differ from the ids they are bound to.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Only bind creates instances, because the constructor is private. Every public field is final and
 * is assigned once from a view that bind has already checked for null.
 */
public final class ActivityLoginBinding implements ViewBinding {
   /**
    * Holds the root view given to bind, cast to RelativeLayout there. A root of any other class
    * fails that cast after all the lookups have passed.
    */
   @NonNull
   private final RelativeLayout rootView;

   /**
    * Holds the view with id btn_login_email_big.
    */
   @NonNull
   public final MaterialButton btnLoginWithEmail;

   @NonNull
   public final MaterialButton btnLoginEmailSmall;

   /**
    * Holds the view with id btn_login_facebook_big.
    */
   @NonNull
   public final MaterialButton btnLoginWithFacebook;

   /**
    * Holds the small Facebook button, id btn_login_facebook_small.
    */
   @NonNull
   public final MaterialButton btnFacebook;

   /**
    * Holds the view with id btn_login_google_big.
    */
   @NonNull
   public final MaterialButton btnLoginWithGoogle;

   /**
    * Holds the small Google button, id btn_login_google_small.
    */
   @NonNull
   public final MaterialButton btnGoogle;

   /**
    * Holds the view with id btn_login_kakao_big.
    */
   @NonNull
   public final MaterialButton btnLoginWithKakao;

   /**
    * Holds the view with id btn_login_phone_number.
    */
   @NonNull
   public final MaterialButton btnLoginWithPhone;

   @NonNull
   public final MaterialButton btnLoginPhoneNumberNext;

   /**
    * Holds the view with id btn_login_suggestion.
    */
   @NonNull
   public final MaterialButton btnSuggestedLogin;

   /**
    * Typed as a text view, not a button, because bind looks up btn_skip as an AppCompatTextView.
    */
   @NonNull
   public final AppCompatTextView btnSkip;

   /**
    * Holds the view with id ccp.
    */
   @NonNull
   public final CountryCodePicker countryCodePicker;

   @NonNull
   public final ComposeView cvSignUpButtons;

   @NonNull
   public final LinearLayoutCompat divider;

   @NonNull
   public final EditText editProfilePhone;

   /**
    * Holds the view with id et_email_phone.
    */
   @NonNull
   public final EditText editEmailPhone;

   /**
    * Typed only as View, so callers must cast it to use anything beyond View methods.
    */
   @NonNull
   public final View ivPostPayment;

   @NonNull
   public final LinearLayoutCompat llBottom;

   /**
    * Holds the container with id ll_bottom_old_view, not the one with id ll_bottom.
    */
   @NonNull
   public final LinearLayoutCompat layoutSocialLogin;

   @NonNull
   public final LinearLayoutCompat llEmailNotVerified;

   @NonNull
   public final LinearLayout llGoogleLogin;

   /**
    * Holds the view with id ll_login_signup_label.
    */
   @NonNull
   public final LinearLayoutCompat llLoginSignup;

   @NonNull
   public final LinearLayoutCompat llLoginSignupLabelMobileLogin;

   /**
    * Holds the view with id ll_mobile_login.
    */
   @NonNull
   public final LinearLayoutCompat layoutMobileLogin;

   /**
    * Holds the view with id ll_or_continue_with.
    */
   @NonNull
   public final LinearLayoutCompat layoutSocialIcons;

   @NonNull
   public final LinearLayout llPhoneEmailContainer;

   /**
    * Holds the view with id ll_sign_up_or_skip.
    */
   @NonNull
   public final LinearLayoutCompat layoutSkip;

   @NonNull
   public final LinearLayoutCompat llSignUpOrSkipMobileLogin;

   /**
    * Holds the view with id ll_suggest_login.
    */
   @NonNull
   public final LinearLayoutCompat layoutSuggestLogin;

   @NonNull
   public final LinearLayoutCompat llTop;

   @NonNull
   public final LinearLayoutCompat mobileLoginDivider;

   @NonNull
   public final LinearLayout phoneNumberContainer;

   /**
    * Holds a nested binding, not a view. bind builds it with ProgressBinding.bind over the view
    * with id rl_progress.
    */
   @NonNull
   public final ProgressBinding layoutProgress;

   @NonNull
   public final TextView tvMobileLoginTitle;

   @NonNull
   public final TextView tvMobileLoginTitleError;

   @NonNull
   public final TextView tvMobileLoginTitleOld;

   @NonNull
   public final AppCompatTextView txtContinueWith;

   @NonNull
   public final AppCompatTextView txtDescEmailVerify;

   @NonNull
   public final AppCompatTextView txtLoginSignup;

   @NonNull
   public final AppCompatTextView txtLoginSignupLabel;

   @NonNull
   public final AppCompatTextView txtLoginSignupLabelMobileLogin;

   @NonNull
   public final AppCompatTextView txtLoginSignupMobileLogin;

   @NonNull
   public final AppCompatTextView txtMessageSuggestion;

   @NonNull
   public final AppCompatTextView txtSignUp;

   @NonNull
   public final AppCompatTextView txtSignUpMobileLogin;

   @NonNull
   public final AppCompatTextView txtSkipLogin;

   @NonNull
   public final AppCompatTextView txtSkipLoginMobileLogin;

   /**
    * Holds the view with id txt_terms_and_privacy.
    */
   @NonNull
   public final AppCompatTextView tvTermsPolicy;

   /**
    * Holds the view with id txt_terms_and_privacy_mobile_login.
    */
   @NonNull
   public final AppCompatTextView tvTermsPolicyLogin;

   @NonNull
   public final AppCompatTextView txtTitle;

   @NonNull
   public final AppCompatTextView txtTitleEmailVerify;

   /**
    * Only bind calls this, and it passes the views by position. Many parameters share a type, so
    * reordering the arguments would still compile but store views in the wrong fields.
    */
   private ActivityLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnLoginWithEmail, @NonNull MaterialButton btnLoginEmailSmall,
      @NonNull MaterialButton btnLoginWithFacebook, @NonNull MaterialButton btnFacebook,
      @NonNull MaterialButton btnLoginWithGoogle, @NonNull MaterialButton btnGoogle,
      @NonNull MaterialButton btnLoginWithKakao, @NonNull MaterialButton btnLoginWithPhone,
      @NonNull MaterialButton btnLoginPhoneNumberNext,
      @NonNull MaterialButton btnSuggestedLogin, @NonNull AppCompatTextView btnSkip,
      @NonNull CountryCodePicker countryCodePicker, @NonNull ComposeView cvSignUpButtons,
      @NonNull LinearLayoutCompat divider, @NonNull EditText editProfilePhone,
      @NonNull EditText editEmailPhone, @NonNull View ivPostPayment,
      @NonNull LinearLayoutCompat llBottom, @NonNull LinearLayoutCompat layoutSocialLogin,
      @NonNull LinearLayoutCompat llEmailNotVerified, @NonNull LinearLayout llGoogleLogin,
      @NonNull LinearLayoutCompat llLoginSignup,
      @NonNull LinearLayoutCompat llLoginSignupLabelMobileLogin,
      @NonNull LinearLayoutCompat layoutMobileLogin, @NonNull LinearLayoutCompat layoutSocialIcons,
      @NonNull LinearLayout llPhoneEmailContainer, @NonNull LinearLayoutCompat layoutSkip,
      @NonNull LinearLayoutCompat llSignUpOrSkipMobileLogin,
      @NonNull LinearLayoutCompat layoutSuggestLogin, @NonNull LinearLayoutCompat llTop,
      @NonNull LinearLayoutCompat mobileLoginDivider, @NonNull LinearLayout phoneNumberContainer,
      @NonNull ProgressBinding layoutProgress, @NonNull TextView tvMobileLoginTitle,
      @NonNull TextView tvMobileLoginTitleError, @NonNull TextView tvMobileLoginTitleOld,
      @NonNull AppCompatTextView txtContinueWith, @NonNull AppCompatTextView txtDescEmailVerify,
      @NonNull AppCompatTextView txtLoginSignup, @NonNull AppCompatTextView txtLoginSignupLabel,
      @NonNull AppCompatTextView txtLoginSignupLabelMobileLogin,
      @NonNull AppCompatTextView txtLoginSignupMobileLogin,
      @NonNull AppCompatTextView txtMessageSuggestion, @NonNull AppCompatTextView txtSignUp,
      @NonNull AppCompatTextView txtSignUpMobileLogin, @NonNull AppCompatTextView txtSkipLogin,
      @NonNull AppCompatTextView txtSkipLoginMobileLogin,
      @NonNull AppCompatTextView tvTermsPolicy,
      @NonNull AppCompatTextView tvTermsPolicyLogin,
      @NonNull AppCompatTextView txtTitle, @NonNull AppCompatTextView txtTitleEmailVerify) {
    // These are plain assignments with no null checks. The @NonNull promise depends on bind having
    // checked every view before this call.
    this.rootView = rootView;
    this.btnLoginWithEmail = btnLoginWithEmail;
    this.btnLoginEmailSmall = btnLoginEmailSmall;
    this.btnLoginWithFacebook = btnLoginWithFacebook;
    this.btnFacebook = btnFacebook;
    this.btnLoginWithGoogle = btnLoginWithGoogle;
    this.btnGoogle = btnGoogle;
    this.btnLoginWithKakao = btnLoginWithKakao;
    this.btnLoginWithPhone = btnLoginWithPhone;
    this.btnLoginPhoneNumberNext = btnLoginPhoneNumberNext;
    this.btnSuggestedLogin = btnSuggestedLogin;
    this.btnSkip = btnSkip;
    this.countryCodePicker = countryCodePicker;
    this.cvSignUpButtons = cvSignUpButtons;
    this.divider = divider;
    this.editProfilePhone = editProfilePhone;
    this.editEmailPhone = editEmailPhone;
    this.ivPostPayment = ivPostPayment;
    this.llBottom = llBottom;
    this.layoutSocialLogin = layoutSocialLogin;
    this.llEmailNotVerified = llEmailNotVerified;
    this.llGoogleLogin = llGoogleLogin;
    this.llLoginSignup = llLoginSignup;
    this.llLoginSignupLabelMobileLogin = llLoginSignupLabelMobileLogin;
    this.layoutMobileLogin = layoutMobileLogin;
    this.layoutSocialIcons = layoutSocialIcons;
    this.llPhoneEmailContainer = llPhoneEmailContainer;
    this.layoutSkip = layoutSkip;
    this.llSignUpOrSkipMobileLogin = llSignUpOrSkipMobileLogin;
    this.layoutSuggestLogin = layoutSuggestLogin;
    this.llTop = llTop;
    this.mobileLoginDivider = mobileLoginDivider;
    this.phoneNumberContainer = phoneNumberContainer;
    // Stores the nested binding that bind built from the rl_progress view.
    this.layoutProgress = layoutProgress;
    this.tvMobileLoginTitle = tvMobileLoginTitle;
    this.tvMobileLoginTitleError = tvMobileLoginTitleError;
    this.tvMobileLoginTitleOld = tvMobileLoginTitleOld;
    this.txtContinueWith = txtContinueWith;
    this.txtDescEmailVerify = txtDescEmailVerify;
    this.txtLoginSignup = txtLoginSignup;
    this.txtLoginSignupLabel = txtLoginSignupLabel;
    this.txtLoginSignupLabelMobileLogin = txtLoginSignupLabelMobileLogin;
    this.txtLoginSignupMobileLogin = txtLoginSignupMobileLogin;
    this.txtMessageSuggestion = txtMessageSuggestion;
    this.txtSignUp = txtSignUp;
    this.txtSignUpMobileLogin = txtSignUpMobileLogin;
    this.txtSkipLogin = txtSkipLogin;
    this.txtSkipLoginMobileLogin = txtSkipLoginMobileLogin;
    this.tvTermsPolicy = tvTermsPolicy;
    this.tvTermsPolicyLogin = tvTermsPolicyLogin;
    this.txtTitle = txtTitle;
    this.txtTitleEmailVerify = txtTitleEmailVerify;
  }

  /**
   * Returns the RelativeLayout that bind received, which is the top of the inflated layout rather
   * than any child.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no container to build params
   * from and the root stays detached. The caller must attach it.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets parent supply the root's layout params, and LayoutInflater then
    // returns the inflated root itself. With true it would return parent, and bind would search
    // from the wrong view.
    View root = inflater.inflate(LayoutRes.activity_login, parent, false);
    if (attachToParent) {
      // Attaching happens before bind. If bind throws for a missing view, the root has already
      // been added to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Calls ViewBindings.findChildViewById for each required id. It returns null when no child under
   * rootView has that id. Any null jumps out of the missingId block to the throw at the end, so
   * only a complete set of views reaches the constructor.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so that a missing view can be named in the exception.
    int id;
    // break missingId skips the constructor call and lands on the throw, with id left at the
    // lookup that failed. For example, if btn_login_email_big is found but btn_login_email_small
    // is not, id keeps btn_login_email_small's value, no later lookup runs, and the message names
    // only that id.
    missingId: {
      id = IdRes.btn_login_email_big;
      // findChildViewById is generic, so the local's declared type is the class checked at this
      // assignment. A view of another class under the id fails with ClassCastException, not the
      // missing-view exception.
      MaterialButton btnLoginEmailBig = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginEmailBig == null) {
        break missingId;
      }

      id = IdRes.btn_login_email_small;
      MaterialButton btnLoginEmailSmall = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginEmailSmall == null) {
        break missingId;
      }

      id = IdRes.btn_login_facebook_big;
      MaterialButton btnLoginFacebookBig = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginFacebookBig == null) {
        break missingId;
      }

      id = IdRes.btn_login_facebook_small;
      MaterialButton btnLoginFacebookSmall = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginFacebookSmall == null) {
        break missingId;
      }

      id = IdRes.btn_login_google_big;
      MaterialButton btnLoginGoogleBig = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginGoogleBig == null) {
        break missingId;
      }

      id = IdRes.btn_login_google_small;
      MaterialButton btnLoginGoogleSmall = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginGoogleSmall == null) {
        break missingId;
      }

      id = IdRes.btn_login_kakao_big;
      MaterialButton btnLoginKakaoBig = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginKakaoBig == null) {
        break missingId;
      }

      id = IdRes.btn_login_phone_number;
      MaterialButton btnLoginPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPhoneNumber == null) {
        break missingId;
      }

      id = IdRes.btn_login_phone_number_next;
      MaterialButton btnLoginPhoneNumberNext = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPhoneNumberNext == null) {
        break missingId;
      }

      id = IdRes.btn_login_suggestion;
      MaterialButton btnLoginSuggestion = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginSuggestion == null) {
        break missingId;
      }

      id = IdRes.btn_skip;
      AppCompatTextView btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = IdRes.ccp;
      CountryCodePicker countryCodePicker = ViewBindings.findChildViewById(rootView, id);
      if (countryCodePicker == null) {
        break missingId;
      }

      id = IdRes.cv_sign_up_buttons;
      ComposeView cvSignUpButtons = ViewBindings.findChildViewById(rootView, id);
      if (cvSignUpButtons == null) {
        break missingId;
      }

      id = IdRes.divider;
      LinearLayoutCompat divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = IdRes.edit_profile_phone;
      EditText editProfilePhone = ViewBindings.findChildViewById(rootView, id);
      if (editProfilePhone == null) {
        break missingId;
      }

      id = IdRes.et_email_phone;
      EditText etEmailPhone = ViewBindings.findChildViewById(rootView, id);
      if (etEmailPhone == null) {
        break missingId;
      }

      id = IdRes.iv_post_payment;
      // Declared as View, so any view class under iv_post_payment passes this lookup.
      View ivPostPayment = ViewBindings.findChildViewById(rootView, id);
      if (ivPostPayment == null) {
        break missingId;
      }

      id = IdRes.ll_bottom;
      LinearLayoutCompat llBottom = ViewBindings.findChildViewById(rootView, id);
      if (llBottom == null) {
        break missingId;
      }

      // This container is passed to the constructor slot that fills layoutSocialLogin, while
      // ll_bottom above fills llBottom.
      id = IdRes.ll_bottom_old_view;
      LinearLayoutCompat llBottomOldView = ViewBindings.findChildViewById(rootView, id);
      if (llBottomOldView == null) {
        break missingId;
      }

      id = IdRes.ll_email_not_verified;
      LinearLayoutCompat llEmailNotVerified = ViewBindings.findChildViewById(rootView, id);
      if (llEmailNotVerified == null) {
        break missingId;
      }

      id = IdRes.ll_google_login;
      LinearLayout llGoogleLogin = ViewBindings.findChildViewById(rootView, id);
      if (llGoogleLogin == null) {
        break missingId;
      }

      id = IdRes.ll_login_signup_label;
      LinearLayoutCompat llLoginSignupLabel = ViewBindings.findChildViewById(rootView, id);
      if (llLoginSignupLabel == null) {
        break missingId;
      }

      id = IdRes.ll_login_signup_label_mobile_login;
      LinearLayoutCompat llLoginSignupLabelMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (llLoginSignupLabelMobileLogin == null) {
        break missingId;
      }

      id = IdRes.ll_mobile_login;
      LinearLayoutCompat llMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (llMobileLogin == null) {
        break missingId;
      }

      id = IdRes.ll_or_continue_with;
      LinearLayoutCompat llOrContinueWith = ViewBindings.findChildViewById(rootView, id);
      if (llOrContinueWith == null) {
        break missingId;
      }

      id = IdRes.ll_phone_email_container;
      LinearLayout llPhoneEmailContainer = ViewBindings.findChildViewById(rootView, id);
      if (llPhoneEmailContainer == null) {
        break missingId;
      }

      id = IdRes.ll_sign_up_or_skip;
      LinearLayoutCompat llSignUpOrSkip = ViewBindings.findChildViewById(rootView, id);
      if (llSignUpOrSkip == null) {
        break missingId;
      }

      id = IdRes.ll_sign_up_or_skip_mobile_login;
      LinearLayoutCompat llSignUpOrSkipMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (llSignUpOrSkipMobileLogin == null) {
        break missingId;
      }

      id = IdRes.ll_suggest_login;
      LinearLayoutCompat llSuggestLogin = ViewBindings.findChildViewById(rootView, id);
      if (llSuggestLogin == null) {
        break missingId;
      }

      id = IdRes.ll_top;
      LinearLayoutCompat llTop = ViewBindings.findChildViewById(rootView, id);
      if (llTop == null) {
        break missingId;
      }

      id = IdRes.mobile_login_divider;
      LinearLayoutCompat mobileLoginDivider = ViewBindings.findChildViewById(rootView, id);
      if (mobileLoginDivider == null) {
        break missingId;
      }

      id = IdRes.phone_number_container;
      LinearLayout phoneNumberContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberContainer == null) {
        break missingId;
      }

      id = IdRes.rl_progress;
      // Fetched as a plain View because it is only handed to ProgressBinding.bind and is not
      // stored itself.
      View rlProgress = ViewBindings.findChildViewById(rootView, id);
      if (rlProgress == null) {
        break missingId;
      }
      // Runs as soon as rl_progress is found, before the lookups that follow it. Anything
      // ProgressBinding.bind throws ends this bind with that exception instead of the missing-view
      // one.
      ProgressBinding binding_rlProgress = ProgressBinding.bind(rlProgress);

      id = IdRes.tv_mobile_login_title;
      TextView tvMobileLoginTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMobileLoginTitle == null) {
        break missingId;
      }

      id = IdRes.tv_mobile_login_title_error;
      TextView tvMobileLoginTitleError = ViewBindings.findChildViewById(rootView, id);
      if (tvMobileLoginTitleError == null) {
        break missingId;
      }

      id = IdRes.tv_mobile_login_title_old;
      TextView tvMobileLoginTitleOld = ViewBindings.findChildViewById(rootView, id);
      if (tvMobileLoginTitleOld == null) {
        break missingId;
      }

      id = IdRes.txt_continue_with;
      AppCompatTextView txtContinueWith = ViewBindings.findChildViewById(rootView, id);
      if (txtContinueWith == null) {
        break missingId;
      }

      id = IdRes.txt_desc_email_verify;
      AppCompatTextView txtDescEmailVerify = ViewBindings.findChildViewById(rootView, id);
      if (txtDescEmailVerify == null) {
        break missingId;
      }

      id = IdRes.txt_login_signup;
      AppCompatTextView txtLoginSignup = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginSignup == null) {
        break missingId;
      }

      id = IdRes.txt_login_signup_label;
      AppCompatTextView txtLoginSignupLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginSignupLabel == null) {
        break missingId;
      }

      id = IdRes.txt_login_signup_label_mobile_login;
      AppCompatTextView txtLoginSignupLabelMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginSignupLabelMobileLogin == null) {
        break missingId;
      }

      id = IdRes.txt_login_signup_mobile_login;
      AppCompatTextView txtLoginSignupMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginSignupMobileLogin == null) {
        break missingId;
      }

      id = IdRes.txt_message_suggestion;
      AppCompatTextView txtMessageSuggestion = ViewBindings.findChildViewById(rootView, id);
      if (txtMessageSuggestion == null) {
        break missingId;
      }

      id = IdRes.txt_sign_up;
      AppCompatTextView txtSignUp = ViewBindings.findChildViewById(rootView, id);
      if (txtSignUp == null) {
        break missingId;
      }

      id = IdRes.txt_sign_up_mobile_login;
      AppCompatTextView txtSignUpMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtSignUpMobileLogin == null) {
        break missingId;
      }

      id = IdRes.txt_skip_login;
      AppCompatTextView txtSkipLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtSkipLogin == null) {
        break missingId;
      }

      id = IdRes.txt_skip_login_mobile_login;
      AppCompatTextView txtSkipLoginMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtSkipLoginMobileLogin == null) {
        break missingId;
      }

      id = IdRes.txt_terms_and_privacy;
      AppCompatTextView txtTermsAndPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (txtTermsAndPrivacy == null) {
        break missingId;
      }

      id = IdRes.txt_terms_and_privacy_mobile_login;
      AppCompatTextView txtTermsAndPrivacyMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtTermsAndPrivacyMobileLogin == null) {
        break missingId;
      }

      id = IdRes.txt_title;
      AppCompatTextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = IdRes.txt_title_email_verify;
      AppCompatTextView txtTitleEmailVerify = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleEmailVerify == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which is how locals land in fields
      // with other names. For example, llBottomOldView fills layoutSocialLogin and
      // llOrContinueWith fills layoutSocialIcons. The RelativeLayout cast runs only after every
      // lookup has passed.
      return new ActivityLoginBinding((RelativeLayout) rootView, btnLoginEmailBig,
          btnLoginEmailSmall, btnLoginFacebookBig, btnLoginFacebookSmall, btnLoginGoogleBig,
          btnLoginGoogleSmall, btnLoginKakaoBig, btnLoginPhoneNumber, btnLoginPhoneNumberNext,
          btnLoginSuggestion, btnSkip, countryCodePicker, cvSignUpButtons, divider,
          editProfilePhone, etEmailPhone, ivPostPayment, llBottom, llBottomOldView,
          llEmailNotVerified, llGoogleLogin, llLoginSignupLabel, llLoginSignupLabelMobileLogin,
          llMobileLogin, llOrContinueWith, llPhoneEmailContainer, llSignUpOrSkip,
          llSignUpOrSkipMobileLogin, llSuggestLogin, llTop, mobileLoginDivider,
          phoneNumberContainer, binding_rlProgress, tvMobileLoginTitle, tvMobileLoginTitleError,
          tvMobileLoginTitleOld, txtContinueWith, txtDescEmailVerify, txtLoginSignup,
          txtLoginSignupLabel, txtLoginSignupLabelMobileLogin, txtLoginSignupMobileLogin,
          txtMessageSuggestion, txtSignUp, txtSignUpMobileLogin, txtSkipLogin,
          txtSkipLoginMobileLogin, txtTermsAndPrivacy, txtTermsAndPrivacyMobileLogin, txtTitle,
          txtTitleEmailVerify);
    }
    // getResourceName turns the stored int back into a package:type/entry name for the message. An
    // id these resources do not know makes it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path. Callers that want to handle an incomplete layout must
    // catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
