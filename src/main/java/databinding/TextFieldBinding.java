/*
 * Inflates or binds a single Material text field. Its TextInputLayout is the root and its
 * TextInputEditText is the only child that is looked up. inflate always goes through bind, which
 * throws when the edit text is missing, so any binding it returns holds a non-null edt. The root
 * is stored twice, as rootView and as layout, and both are the same object.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of a text or number field: the input layout (its hint is the label) and its edit text.
 */
public final class TextFieldBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final TextInputEditText edt;

  @NonNull
  public final TextInputLayout layout;

  private TextFieldBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText edt,
      @NonNull TextInputLayout layout) {
    this.rootView = rootView;
    this.edt = edt;
    this.layout = layout;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutRes.text_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextFieldBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = IdRes.edt;
      // Only the edit text needs a lookup, and the search covers every level below the root.
      TextInputEditText edt = ViewBindings.findChildViewById(rootView, id);
      if (edt == null) {
        break missingId;
      }

      // There is no lookup for the layout because the root is the input layout. A root of another
      // class fails here with a ClassCastException.
      TextInputLayout layout = (TextInputLayout) rootView;
      return new TextFieldBinding((TextInputLayout) rootView, edt, layout);
    }
    // This is reached only when edt is missing. The message carries the resource name of the edt
    // id, so the layout that lacks it can be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
