/*
 * Inflates the resume sheet and keeps its title and two buttons, so the caller can set their texts
 * and click actions. Both inflate overloads end in the private constructor, which finds the three
 * children once. The one-argument form inflates without a parent, leaving the caller to attach the
 * view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the resume sheet (resume_dialog): a title and the primary and secondary buttons.
 */
public final class ResumeDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final TextView titleText;
  @NonNull
  public final MaterialButton primaryButton;
  @NonNull
  public final MaterialButton secondaryButton;

  private ResumeDialogBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    // These lookups are unchecked. An id missing from the layout gives a null field.
    titleText = rootView.findViewById(IdRes.title_text);
    primaryButton = rootView.findViewById(IdRes.primary_button);
    secondaryButton = rootView.findViewById(IdRes.secondary_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResumeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResumeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here. attachToParent true requires one, since
    // addView is called on it.
    View root = inflater.inflate(LayoutRes.resume_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ResumeDialogBinding((LinearLayout) root);
  }
}
