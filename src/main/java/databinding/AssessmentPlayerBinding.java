/*
 * Holds direct references to every view of the quiz player root, plus the quiz view model the
 * screen stores on it. The constructor resolves all ids once against root. There is no inflate
 * method, so instances come from callers of the public constructor. Every data-binding hook is
 * empty or returns a constant, so the only state is the view fields and mViewModel, and nothing
 * the binding does changes the views.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.customviews.UnScrollableViewPager;

import app.chat2.QuizViewModel;
import resources.IdRes;

/**
 * The quiz player (activity_assessment_player2): the header with timer and tools, the section
 * list, the question pager, the answer buttons, the summary overlay and the question summary
 * drawer. Its view model variable is kept for the screen; the layout binds no expression to it.
 */
public class AssessmentPlayerBinding extends ViewDataBinding {
    @NonNull public final LinearLayout bottomBar;
    @NonNull public final TextView bottomBarReport;
    @NonNull public final Button btnCheckAnswer;
    @NonNull public final Button btnClearAnswer;
    @NonNull public final Button btnMarkOrSubmit;
    @NonNull public final Button btnNext;
    @NonNull public final Button btnTestCompleted;
    @NonNull public final TextView checkListGotIt;
    @NonNull public final ImageView checkListIcon;
    @NonNull public final LinearLayout disabledQuestionLayout;
    @NonNull public final TextView disabledQuestionText;
    @NonNull public final DrawerLayout drawerLayout;
    @NonNull public final FrameLayout fragmentContainer;
    @NonNull public final TextView headerBack;
    @NonNull public final TextView headerMenu;
    @NonNull public final TextView headerTitle;
    @NonNull public final TextView instructions;
    @NonNull public final ImageView languageBar;
    @NonNull public final TextView languageBottomsheet;
    @NonNull public final TextView okGotIt;
    @NonNull public final Button prev;
    @NonNull public final TextView reportIcon;
    @NonNull public final LinearLayout reviewBottomBar;
    @NonNull public final RecyclerView sectionList;
    @NonNull public final TextView timerText;
    @NonNull public final TextView txtReportBookmark;
    @NonNull public final UnScrollableViewPager viewPager;
    /**
     * Set only through setViewModel, since setVariable does not reach it; null until that is
     * called.
     */
    @Nullable protected QuizViewModel mViewModel;

    public AssessmentPlayerBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // Zero local fields means the base class observes nothing, so there are no observed fields
        // whose changes could reach onFieldChange.
        super(bindingComponent, root, 0);
        // findViewById searches the whole tree under root, root itself included.
        bottomBar = root.findViewById(IdRes.bottom_bar);
        bottomBarReport = root.findViewById(IdRes.bottom_bar_report);
        btnCheckAnswer = root.findViewById(IdRes.btn_check_answer);
        btnClearAnswer = root.findViewById(IdRes.btn_clear_answer);
        btnMarkOrSubmit = root.findViewById(IdRes.btn_mark_or_submit);
        btnNext = root.findViewById(IdRes.btn_next);
        btnTestCompleted = root.findViewById(IdRes.btn_test_completed);
        checkListGotIt = root.findViewById(IdRes.check_list_got_it);
        checkListIcon = root.findViewById(IdRes.check_list_icon);
        disabledQuestionLayout = root.findViewById(IdRes.disabled_question_layout);
        disabledQuestionText = root.findViewById(IdRes.disabled_question_text);
        drawerLayout = root.findViewById(IdRes.drawer_layout);
        fragmentContainer = root.findViewById(IdRes.fragment_container);
        headerBack = root.findViewById(IdRes.header_back);
        headerMenu = root.findViewById(IdRes.header_menu);
        headerTitle = root.findViewById(IdRes.header_title);
        instructions = root.findViewById(IdRes.instructions);
        languageBar = root.findViewById(IdRes.language_bar);
        languageBottomsheet = root.findViewById(IdRes.language_bottomsheet);
        okGotIt = root.findViewById(IdRes.ok_got_it);
        prev = root.findViewById(IdRes.prev);
        reportIcon = root.findViewById(IdRes.report_icon);
        reviewBottomBar = root.findViewById(IdRes.review_bottom_bar);
        sectionList = root.findViewById(IdRes.section_list);
        timerText = root.findViewById(IdRes.timer_text);
        txtReportBookmark = root.findViewById(IdRes.txt_report_bookmark);
        viewPager = root.findViewById(IdRes.view_pager);
    }

    /**
     * Stores the model without requesting a rebind; because executeBindings is empty, a rebind
     * would change nothing anyway.
     */
    public void setViewModel(@Nullable QuizViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Nullable
    public QuizViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Empty: nothing in the layout reads the view model, so a scheduled rebind runs and has no
     * effect.
     */
    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Schedules a pass of executeBindings through the base class, which here does nothing.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports no pending work, which matches the empty executeBindings.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Returns false for every id, telling callers the variable was not accepted; setViewModel
        // is the only way to store the model.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no registered observables there is nothing to react to, and false asks for no
        // rebind.
        return false;
    }
}
