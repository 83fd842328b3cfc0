/*
 * Binds the file_field layout. inflate builds the view tree, and bind checks that the button,
 * image and label exist before constructing the binding, so every public field is non-null. A
 * missing view stops construction with a NullPointerException that names the missing ID.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of a file field: its label, the chosen image and the button that picks one.
 */
public final class FileFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton button;

  @NonNull
  public final AppCompatImageView image;

  @NonNull
  public final AppCompatTextView label;

  private FileFieldBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton button,
      @NonNull AppCompatImageView image,
      @NonNull AppCompatTextView label) {
    this.rootView = rootView;
    this.button = button;
    this.image = image;
    this.label = label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the caller places the root itself.
   */
  @NonNull
  public static FileFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root as the layout's own view; when attachToParent
    // is true, the parent must be non-null for addView.
    View root = inflater.inflate(LayoutRes.file_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileFieldBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when a lookup fails and the block is left, id still names
    // the view that was not found; for example, a missing image leaves id at IdRes.image.
    int id;
    missingId: {
      id = IdRes.button;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = IdRes.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = IdRes.label;
      AppCompatTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // Reached only when all three views were found; the root must be a LinearLayout, or the cast
      // throws.
      return new FileFieldBinding((LinearLayout) rootView, button, image, label);
    }
    // getResourceName turns the numeric ID into its resource name, so the message shows which view
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
