/*
 * Wraps a single list field whose root is a TextInputLayout holding a
 * MaterialAutoCompleteTextView. inflate passes the new view to bind. bind checks that the
 * drop-down child exists before building the binding, so every instance holds a non-null
 * autoComplete.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of a list field: a drop-down to pick one value from.
 */
public final class CustomFieldsBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final MaterialAutoCompleteTextView autoComplete;

  private CustomFieldsBinding(@NonNull TextInputLayout rootView,
      @NonNull MaterialAutoCompleteTextView autoComplete) {
    this.rootView = rootView;
    this.autoComplete = autoComplete;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutRes.custom_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomFieldsBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the failure message below can name it.
    int id;
    // Labelled block: a missing child breaks out to the throw, and a found one returns from
    // inside.
    missingId: {
      id = IdRes.auto_complete;
      // Searches only rootView's descendants, not rootView itself, and returns null when nothing
      // matches.
      MaterialAutoCompleteTextView autoComplete = ViewBindings.findChildViewById(rootView, id);
      if (autoComplete == null) {
        break missingId;
      }

      return new CustomFieldsBinding((TextInputLayout) rootView, autoComplete);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
