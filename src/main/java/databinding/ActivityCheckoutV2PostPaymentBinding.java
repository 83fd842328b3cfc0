/*
 * Finds every view of the post-payment layout by id once, in the private constructor, so the only
 * way to get an instance is inflate. inflate inflates with no parent and casts the root to
 * FrameLayout. The progress overlay is an included layout, so its root view is handed to
 * ProgressLayoutBinding.bind and kept as that nested binding in lav. Callers then reach the screen
 * through these fields and getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the post-payment screen of the checkout (activity_checkout_v2_post_payment): the
 * order's id and amount, the phone entry with its country and error, the continue buttons and the
 * progress overlay.
 */
public final class ActivityCheckoutV2PostPaymentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;
  @NonNull
  public final TextView tvLessOn3;
  @NonNull
  public final TextView tvCompletePayment;
  @NonNull
  public final TextView orderId;
  @NonNull
  public final TextView tvTotalAmnt;
  @NonNull
  public final LinearLayout layoutNumberEntry;
  @NonNull
  public final CountryCodePicker ccp;
  @NonNull
  public final TextInputLayout tilPhoneNumber;
  @NonNull
  public final EditText editText;
  @NonNull
  public final TextView tvPhoneError;
  @NonNull
  public final MaterialButton btnLoginPhoneNumberNext;
  @NonNull
  public final MaterialButton btnLogin;
  @NonNull
  public final ProgressLayoutBinding lav;

  private ActivityCheckoutV2PostPaymentBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    // None of these lookups is checked: an id the layout lacks gives null, and the null is stored
    // as is.
    tvLessOn3 = rootView.findViewById(IdRes.tv_less_on3);
    tvCompletePayment = rootView.findViewById(IdRes.tv_complete_payment);
    orderId = rootView.findViewById(IdRes.order_id);
    tvTotalAmnt = rootView.findViewById(IdRes.tv_total_amnt);
    layoutNumberEntry = rootView.findViewById(IdRes.layout_number_entry);
    ccp = rootView.findViewById(IdRes.ccp);
    tilPhoneNumber = rootView.findViewById(IdRes.til_phone_number);
    editText = rootView.findViewById(IdRes.edit_text);
    tvPhoneError = rootView.findViewById(IdRes.tv_phone_error);
    btnLoginPhoneNumberNext = rootView.findViewById(IdRes.btn_login_phone_number_next);
    btnLogin = rootView.findViewById(IdRes.btn_login);
    // Wrapping the overlay in its own binding means its inner views are reached as fields of lav,
    // not of this class.
    lav = ProgressLayoutBinding.bind(rootView.findViewById(IdRes.lav));
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCheckoutV2PostPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_width and layout_height have nothing to resolve
    // against, so the caller supplies layout params when it adds the view. Setting it as an
    // activity's content view also supplies them.
    View root = inflater.inflate(LayoutRes.activity_checkout_v2_post_payment, null, false);
    return new ActivityCheckoutV2PostPaymentBinding((FrameLayout) root);
  }
}
