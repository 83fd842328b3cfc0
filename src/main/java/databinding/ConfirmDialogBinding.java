/*
 * Wraps the confirm dialog's LinearLayout root and its confirm and cancel buttons. Both buttons
 * are found once by id when either inflate overload builds the binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the confirm dialog (confirm_dialog): the confirm and cancel buttons.
 */
public final class ConfirmDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final MaterialButton confirmButton;
  @NonNull
  public final MaterialButton cancelButton;

  private ConfirmDialogBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    confirmButton = rootView.findViewById(IdRes.confirm_button);
    cancelButton = rootView.findViewById(IdRes.cancel_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the root comes back detached, with no layout params made by a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfirmDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so one path serves both flag values; with the flag set,
    // parent must be non-null.
    View root = inflater.inflate(LayoutRes.confirm_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ConfirmDialogBinding((LinearLayout) root);
  }
}
