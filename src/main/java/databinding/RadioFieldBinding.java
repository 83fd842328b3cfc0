/*
 * Inflates or binds a labelled radio group whose option buttons are added at run time. inflate
 * always goes through bind, which checks that both children exist before building the binding. So
 * any RadioFieldBinding that exists holds a non-null label and options. The one-argument inflate
 * returns a detached view for the caller to add.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of a radio field: its label and the group its options are added to.
 */
public final class RadioFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView label;

  @NonNull
  public final RadioGroup options;

  private RadioFieldBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView label,
      @NonNull RadioGroup options) {
    this.rootView = rootView;
    this.label = label;
    this.options = options;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadioFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadioFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutRes.radio_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadioFieldBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block is left at the first missing child. id still holds that child's id, which
    // the error message below uses.
    missingId: {
      id = IdRes.label;
      AppCompatTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = IdRes.options;
      RadioGroup options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      // This is reached only when both lookups succeed. The root cast requires a LinearLayout.
      return new RadioFieldBinding((LinearLayout) rootView, label, options);
    }
    // getResourceName turns the failing id into its full resource name, so a missing options view
    // produces an error naming the options id rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
