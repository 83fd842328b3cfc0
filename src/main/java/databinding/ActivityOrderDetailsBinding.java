/*
 * Finds the one-item checkout layout's views by id in the private constructor, and the only entry
 * is inflate, which inflates with no parent and casts the root to FrameLayout. Nothing is filled
 * in here. The texts, the listeners and the content of fragmentContainer and composeView are all
 * set by the code that inflates the layout and reads these fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the one-item checkout (activity_order_details): the header, the item with its total and
 * promo code, the personal details' container, the checkout button and the email chooser's view.
 */
public final class ActivityOrderDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;
  @NonNull
  public final LinearLayout headerLayout;
  @NonNull
  public final TextView itemTitle;
  @NonNull
  public final TextView totalText;
  @NonNull
  public final TextView promoText;
  @NonNull
  public final EditText promoCodeInput;
  @NonNull
  public final MaterialButton applyPromoButton;
  @NonNull
  public final FrameLayout fragmentContainer;
  @NonNull
  public final MaterialButton checkoutButton;
  @NonNull
  public final ComposeView composeView;

  private ActivityOrderDetailsBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    // No lookup is checked, so a view missing from the layout leaves its field null.
    headerLayout = rootView.findViewById(IdRes.header_layout);
    itemTitle = rootView.findViewById(IdRes.item_title);
    totalText = rootView.findViewById(IdRes.total_text);
    promoText = rootView.findViewById(IdRes.promo_text);
    promoCodeInput = rootView.findViewById(IdRes.promo_code_input);
    applyPromoButton = rootView.findViewById(IdRes.apply_promo_button);
    // An empty FrameLayout whose children come only from the caller; this binding adds nothing to
    // it.
    fragmentContainer = rootView.findViewById(IdRes.fragment_container);
    checkoutButton = rootView.findViewById(IdRes.checkout_button);
    composeView = rootView.findViewById(IdRes.compose_view);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrderDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(LayoutRes.activity_order_details, null, false);
    // Without a parent the root's layout params are not applied. The cast throws
    // ClassCastException if the layout's root is not a FrameLayout.
    return new ActivityOrderDetailsBinding((FrameLayout) root);
  }
}
