/*
 * Wraps the inflated report layout, whose root must be a LinearLayout, and exposes its back
 * button, title, description, reason list and submit button as fields. Callers build it through
 * either inflate overload. The constructor looks every child up once by id, so the fields keep
 * pointing at the same view objects for the binding's lifetime. getRoot hands back the root to
 * place on screen.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the report screen (activity_report_block): back button, title, description, the list
 * of reasons and the submit button.
 */
public final class AppPreferences implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final ImageView backButton;
  @NonNull
  public final TextView titleText;
  @NonNull
  public final TextView descriptionText;
  @NonNull
  public final RecyclerView reasonList;
  @NonNull
  public final MaterialButton submitButton;

  private AppPreferences(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    backButton = rootView.findViewById(IdRes.back_button);
    titleText = rootView.findViewById(IdRes.title_text);
    descriptionText = rootView.findViewById(IdRes.description_text);
    reasonList = rootView.findViewById(IdRes.reason_list);
    submitButton = rootView.findViewById(IdRes.submit_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppPreferences inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, and the
    // root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppPreferences inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent so the root gets layout params from it, but never attaches here;
    // attaching is left to the flag below, which needs a non-null parent when true.
    View root = inflater.inflate(LayoutRes.activity_report_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new AppPreferences((LinearLayout) root);
  }
}
