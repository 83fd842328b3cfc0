/*
 * Wraps the inflated language sheet, whose root must be a LinearLayout, and exposes its language
 * list and close button. Both are found once by id when inflate builds the binding, and inflate is
 * the only way to build it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the quiz language sheet (bottom_sheet_language_selection): the list of languages and
 * the close button.
 */
public final class BottomSheetLanguageSelectionBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final RecyclerView languageRecyclerView;
  @NonNull public final Button closeButton;

  private BottomSheetLanguageSelectionBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    languageRecyclerView = rootView.findViewById(IdRes.language_recycler_view);
    closeButton = rootView.findViewById(IdRes.close_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetLanguageSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent so the root gets its layout params, but not attached; attaching
    // happens below only when asked, and then parent must not be null.
    View root = inflater.inflate(LayoutRes.bottom_sheet_language_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The cast throws ClassCastException if the layout's root is not a LinearLayout.
    return new BottomSheetLanguageSelectionBinding((LinearLayout) root);
  }
}
