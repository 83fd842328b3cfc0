/*
 * Wraps the progress overlay layout so callers can inflate it, or bind a copy that is already
 * inflated, and reach the overlay through a typed field. Both inflate overloads inflate the view
 * detached and then go through bind. bind casts the root to FrameLayout and stores it twice, as
 * rootView and as progressLayout, so both fields are always the same view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import resources.LayoutRes;

/**
 * Binding of a full-size overlay, blocking touches, with a spinner in its centre; the overlay is the
 * root itself, whatever id an including layout gives it.
 */
public final class ProgressLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout progressLayout;

  private ProgressLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout progressLayout) {
    this.rootView = rootView;
    this.progressLayout = progressLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. The view is added by hand below,
    // so attachToParent true needs a non-null parent.
    View root = inflater.inflate(LayoutRes.progress_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressLayoutBinding bind(@NonNull View rootView) {
    // There is no child lookup. A root that isn't a FrameLayout fails here with a
    // ClassCastException.
    FrameLayout progressLayout = (FrameLayout) rootView;
    return new ProgressLayoutBinding((FrameLayout) rootView, progressLayout);
  }
}
