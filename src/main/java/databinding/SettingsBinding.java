/*
 * Inflates the settings screen and exposes each row, so the settings activity can show the
 * version, open the password, blocked-accounts, policy and terms entries, start account deletion
 * (confirmed through DeleteTagDialog) and switch language. inflate hands the LinearLayout root to
 * the private constructor, which finds each view once. The two included dividers are wrapped in
 * their own LayoutDividerBinding instead of being kept as plain views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/**
 * The settings screen (layout settings): version, change password, blocked accounts, privacy
 * policy, terms of use, account deletion and the language picker.
 */
public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final TextView versionText;
  @NonNull
  public final TextView changePasswordText;
  /**
   * This field is a nested binding for the included divider layout, not a view itself.
   */
  @NonNull
  public final LayoutDividerBinding changePasswordDivider;
  @NonNull
  public final TextView blockedAccountsText;
  @NonNull
  public final TextView privacyPolicyText;
  @NonNull
  public final TextView termsOfUseText;
  @NonNull
  public final LinearLayout deleteAccountLayout;
  @NonNull
  public final TextView deleteAccountText;
  @NonNull
  public final LayoutDividerBinding deleteAccountDivider;
  @NonNull
  public final LinearLayout languageLayout;
  @NonNull
  public final AppCompatSpinner languageSpinner;
  @NonNull
  public final ProgressBar loadingView;

  private SettingsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    versionText = rootView.findViewById(IdRes.version_text);
    changePasswordText = rootView.findViewById(IdRes.change_password_text);
    // The include's id is looked up on this root and the result passed to
    // LayoutDividerBinding.bind. The include must therefore keep that id; what happens when it is
    // missing depends on that bind.
    changePasswordDivider = LayoutDividerBinding.bind(rootView.findViewById(IdRes.change_password_divider));
    blockedAccountsText = rootView.findViewById(IdRes.blocked_accounts_text);
    privacyPolicyText = rootView.findViewById(IdRes.privacy_policy_text);
    termsOfUseText = rootView.findViewById(IdRes.terms_of_use_text);
    deleteAccountLayout = rootView.findViewById(IdRes.delete_account_layout);
    deleteAccountText = rootView.findViewById(IdRes.delete_account_text);
    deleteAccountDivider = LayoutDividerBinding.bind(rootView.findViewById(IdRes.delete_account_divider));
    languageLayout = rootView.findViewById(IdRes.language_layout);
    languageSpinner = rootView.findViewById(IdRes.language_spinner);
    loadingView = rootView.findViewById(IdRes.loading_view);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutRes.settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root cast requires a LinearLayout. All lookups run after inflation, so the includes are
    // already expanded when the constructor searches for them.
    return new SettingsBinding((LinearLayout) root);
  }
}
