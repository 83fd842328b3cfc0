/*
 * Holds typed references to every view on the quiz overview screen, so the screen can fill texts,
 * toggle visibility and set click listeners directly. The constructor does all the work: it
 * registers the root with ViewDataBinding, tracking no observable fields, then finds each view
 * once by id. The binding hooks are empty or report nothing pending, so executePendingBindings
 * leaves the views as the caller set them.
 */
package databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;

/**
 * The quiz landing page (activity_quiz_overview): the quiz's totals, attempts, live schedule and
 * status, the post-submit message and the start and results buttons. Data binding with no variables
 * or expressions; DataBinderMapperImpl maps its layout to this class.
 */
public class QuizOverviewBinding extends ViewDataBinding {
    @NonNull public final TextView attemptsText;
    @NonNull public final Button backButton;
    @NonNull public final TextView liveStatusText;
    @NonNull public final TextView maxMarksText;
    @NonNull public final LinearLayout postSubmitLayout;
    @NonNull public final TextView postSubmitText;
    @NonNull public final FrameLayout postSubmitWebContainer;
    @NonNull public final WebView postSubmitWebView;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final TextView scheduleText;
    @NonNull public final Button startButton;
    @NonNull public final TextView statusMessage;
    @NonNull public final TextView titleText;
    @NonNull public final TextView totalQuestionsText;
    @NonNull public final TextView totalTimeText;
    @NonNull public final Button viewResultsButton;
    @NonNull public final TextView warningText;

    public QuizOverviewBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // There are 0 local fields. Nothing is observed, so onFieldChange is never asked to react.
        super(bindingComponent, root, 0);
        // Each lookup searches the tree under this root. An id missing from the layout yields a
        // null field. A view of another class fails with a ClassCastException at its assignment.
        attemptsText = root.findViewById(IdRes.attempts_text);
        backButton = root.findViewById(IdRes.back_button);
        liveStatusText = root.findViewById(IdRes.live_status_text);
        maxMarksText = root.findViewById(IdRes.max_marks_text);
        postSubmitLayout = root.findViewById(IdRes.post_submit_layout);
        postSubmitText = root.findViewById(IdRes.post_submit_text);
        postSubmitWebContainer = root.findViewById(IdRes.post_submit_web_container);
        postSubmitWebView = root.findViewById(IdRes.post_submit_web_view);
        progressBar = root.findViewById(IdRes.progress_bar);
        scheduleText = root.findViewById(IdRes.schedule_text);
        startButton = root.findViewById(IdRes.start_button);
        statusMessage = root.findViewById(IdRes.status_message);
        // The title_text id also appears in the question dialog, the resume sheet and the session
        // card. The search only covers this root's tree, so the ids don't clash.
        titleText = root.findViewById(IdRes.title_text);
        totalQuestionsText = root.findViewById(IdRes.total_questions_text);
        totalTimeText = root.findViewById(IdRes.total_time_text);
        viewResultsButton = root.findViewById(IdRes.view_results_button);
        warningText = root.findViewById(IdRes.warning_text);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // There is nothing to recompute. This only schedules a rebind pass, which ends in the
        // empty executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // The layout declares no variables, so every id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
