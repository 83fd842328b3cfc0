/*
 * Inflates one promo code row and keeps its five child views in fields, so a list can fill and
 * wire them without looking them up again. inflate is the only entry point. It inflates the row
 * detached, adds it to the parent when asked, and hands the LinearLayout root to the private
 * constructor, which finds each child once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of one applicable promo code (promo_code_item): code, saving, description, the
 * "recommended" label and the apply button.
 */
public final class PromoCodeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final TextView codeText;
  @NonNull
  public final TextView saveText;
  @NonNull
  public final AppCompatTextView txtDescription;
  @NonNull
  public final TextView recommendedLabel;
  @NonNull
  public final MaterialButton applyButton;

  private PromoCodeItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    // These lookups are unchecked. An id missing from the layout leaves that field null, and this
    // only shows when the field is first used. RadioFieldBinding.bind, by contrast, throws at
    // once.
    codeText = rootView.findViewById(IdRes.code_text);
    saveText = rootView.findViewById(IdRes.save_text);
    txtDescription = rootView.findViewById(IdRes.txt_description);
    recommendedLabel = rootView.findViewById(IdRes.recommended_label);
    applyButton = rootView.findViewById(IdRes.apply_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PromoCodeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root must be a LinearLayout for the cast below. attachToParent true needs a non-null
    // parent, since addView is called on it.
    View root = inflater.inflate(LayoutRes.promo_code_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new PromoCodeItemBinding((LinearLayout) root);
  }
}
