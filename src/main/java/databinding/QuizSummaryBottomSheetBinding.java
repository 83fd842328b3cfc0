/*
 * Inflates the quiz summary sheet and holds its views, so the quiz screen can fill the four status
 * counts, show the time left and the submit threshold, and wire the submit button. inflate is the
 * only way in. It inflates the sheet detached, adds it to the parent when asked, and passes the
 * LinearLayout root to the private constructor, which finds every child once. There is no bind
 * method for a view inflated elsewhere.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the quiz summary sheet (quiz_summary_bottom_sheet): the heading, the time left, the
 * submit threshold, the counts and the submit button.
 */
public final class QuizSummaryBottomSheetBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final Button btnSubmit;
  @NonNull public final LinearLayout remainingTimeView;
  @NonNull public final TextView tvAnsweredCount;
  @NonNull public final TextView tvAnsweredMarkedCount;
  @NonNull public final TextView tvMarkedForReviewCount;
  @NonNull public final TextView tvNotVisitedCount;
  @NonNull public final TextView tvRemainingTime;
  @NonNull public final TextView tvSubmitThreshold;
  @NonNull public final TextView tvSummaryHeading;
  @NonNull public final TextView tvUnansweredCount;

  private QuizSummaryBottomSheetBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    // These lookups are unchecked. An id absent from the layout leaves that field null, and this
    // is only discovered when the field is first used.
    btnSubmit = rootView.findViewById(IdRes.btn_submit);
    remainingTimeView = rootView.findViewById(IdRes.remaining_time_view);
    tvAnsweredCount = rootView.findViewById(IdRes.tv_answered_count);
    tvAnsweredMarkedCount = rootView.findViewById(IdRes.tv_answered_marked_count);
    tvMarkedForReviewCount = rootView.findViewById(IdRes.tv_marked_for_review_count);
    tvNotVisitedCount = rootView.findViewById(IdRes.tv_not_visited_count);
    tvRemainingTime = rootView.findViewById(IdRes.tv_remaining_time);
    tvSubmitThreshold = rootView.findViewById(IdRes.tv_submit_threshold);
    tvSummaryHeading = rootView.findViewById(IdRes.tv_summary_heading);
    tvUnansweredCount = rootView.findViewById(IdRes.tv_unanswered_count);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuizSummaryBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent. The root must be a LinearLayout for the cast
    // below.
    View root = inflater.inflate(LayoutRes.quiz_summary_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new QuizSummaryBottomSheetBinding((LinearLayout) root);
  }
}
