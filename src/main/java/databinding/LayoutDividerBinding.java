/*
 * Wraps a divider view that was inflated elsewhere, for example through an include, because this
 * class has no inflate method of its own.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of a thin divider line (layout layout_divider); the line is the root itself, whatever id
 * an including layout gives it.
 */
public final class LayoutDividerBinding implements ViewBinding {
  @NonNull
  public final View divider;

  private LayoutDividerBinding(@NonNull View divider) {
    this.divider = divider;
  }

  @Override
  @NonNull
  public View getRoot() {
    return divider;
  }

  @NonNull
  public static LayoutDividerBinding bind(@NonNull View rootView) {
    // No id lookup and no cast happen here, so any View type is accepted and binding never fails.
    return new LayoutDividerBinding(rootView);
  }
}
