/*
 * Inflates or wraps the progress overlay without looking up any child by id. Both inflate
 * overloads end in bind, which casts the root to RelativeLayout and passes it as both rootView and
 * progressBarContainer. The two fields are therefore the same object, and any change made through
 * one is seen through the other.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import resources.LayoutRes;

/**
 * Binding of the progress overlay layout: a full-size container, blocking touches, with a spinner
 * in its centre; showing or hiding the container shows or hides the progress.
 */
public final class ProgressBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout progressBarContainer;

  private ProgressBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout progressBarContainer) {
    this.rootView = rootView;
    this.progressBarContainer = progressBarContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the overlay's own root while a non-null parent supplies layout
    // params. attachToParent true needs a non-null parent for the addView below.
    View root = inflater.inflate(LayoutRes.progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** The container is the root itself, whatever id an including layout gives it. */
  @NonNull
  public static ProgressBinding bind(@NonNull View rootView) {
    // A root that is not a RelativeLayout fails here with ClassCastException. No id lookup can
    // fail, so bind throws nothing else.
    RelativeLayout progressBarContainer = (RelativeLayout) rootView;
    return new ProgressBinding(progressBarContainer, progressBarContainer);
  }
}
