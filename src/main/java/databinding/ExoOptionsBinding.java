/*
 * Wraps the inflated exo_options layout and exposes its three buttons, each found once by ID when
 * the binding is made. inflate is the only way to build it: it inflates the layout, optionally
 * attaches it, then hands the root to the private constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** Binding of the player's options sheet (exo_options): speed, quality and captions. */
public final class ExoOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final Button firstActionButton;
  @NonNull
  public final Button secondActionButton;
  @NonNull
  public final Button thirdActionButton;

  /**
   * The root must already hold the buttons, because findViewById searches only the subtree below
   * it.
   */
  private ExoOptionsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    firstActionButton = rootView.findViewById(IdRes.first_action_button);
    secondActionButton = rootView.findViewById(IdRes.second_action_button);
    thirdActionButton = rootView.findViewById(IdRes.third_action_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExoOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params from the
    // parent without attaching, so root is the layout's own view. Attaching then happens
    // separately, and a true attachToParent requires a non-null parent.
    View root = inflater.inflate(LayoutRes.exo_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ExoOptionsBinding((LinearLayout) root);
  }
}
