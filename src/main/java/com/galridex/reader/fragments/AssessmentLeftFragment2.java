/*
 * Keeps the drawer's data in static state so the quiz player can update it without holding the
 * fragment. The player fills the question list through showQuestions and calls refreshSummary
 * after changes, and only the instance whose view is showing redraws. Counts come from the
 * activity-scoped quiz view model's selected summary, and the cells are rebuilt from scratch on
 * every render. A tap on a cell passes its index within the current page list to the player, which
 * moves there and closes the drawer.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.models.QuizSummaryDataModel;
import com.galridex.reader.utility.ExamSession;

import java.util.ArrayList;
import java.util.List;

import app.chat2.QuizViewModel;
import resources.ColorRes;
import resources.StringRes;

/**
 * The quiz player's question summary drawer: the counts of the attempt (answered, not answered,
 * marked for review, answered and marked, not visited) and one numbered cell per question of the
 * player's pages, coloured by its status; a tap on a cell goes to that question.
 */
public class AssessmentLeftFragment2 extends Fragment {

    /** The status of each question the player pages through, in page order. */
    public static List<ReviseQuestionsEntity> reviseQuestions = new ArrayList<>();
    /**
     * The instance whose view is on screen: set when a view is created and cleared when that same
     * instance's view is destroyed; the static helpers render through it.
     */
    private static AssessmentLeftFragment2 shown;
    private TextView counts;
    private GridLayout grid;

    /** Lists questions [offset] to [offset] + [count] - 1 of the quiz, none visited yet. */
    public static void showQuestions(int offset, int count) {
        List<ReviseQuestionsEntity> list = new ArrayList<>();
        ExamSession session = ExamSession.getInstance();
        // Stops at whichever comes first, the requested count or the end of the quiz: with offset
        // 10, count 10 and 15 questions, only questions 10 to 14 are listed, five entries.
        for (int i = offset; i < offset + count && i < session.getQuestionCount(); i++) {
            list.add(new ReviseQuestionsEntity(session.getQuestion(i).getQuestionId()));
        }
        // The list is replaced, not edited, so the statuses of the previous page are dropped and
        // every entry starts with the status its entity is constructed with.
        reviseQuestions = list;
        refreshSummary();
    }

    /** The position of the question with [questionId] in the summary, or -1. */
    public static int indexOfQuestion(String questionId) {
        for (int i = 0; i < reviseQuestions.size(); i++) {
            // Returns the first match, so if ids repeat, the earlier position wins.
            if (reviseQuestions.get(i).getQuestionId().equals(questionId)) return i;
        }
        return -1;
    }

    /** Shows the current counts and statuses in the drawer, when it is on screen. */
    public static void refreshSummary() {
        // With no shown instance or no view, nothing happens; the next onCreateView renders the
        // current data anyway.
        if (shown != null && shown.getView() != null) shown.render();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        counts = new TextView(context);
        grid = new GridLayout(context);
        grid.setColumnCount(5);
        layout.addView(counts);
        layout.addView(grid);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        // Registered before the first render, so refreshSummary calls reach this instance from now
        // on.
        shown = this;
        render();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        // Clears only its own registration, so a newer instance that has already taken over stays
        // reachable.
        if (shown == this) shown = null;
        super.onDestroyView();
    }

    private void render() {
        QuizSummaryDataModel summary = new ViewModelProvider(requireActivity()).get(QuizViewModel.class).getSelectedSummary().getValue();
        // With no summary published yet, the counts text keeps what it showed before, which is
        // empty on a fresh view.
        if (summary != null) {
            counts.setText(getString(StringRes.answered) + ": " + summary.getAnsweredQuestions()
                    + "\n" + getString(StringRes.not_answered) + ": " + summary.getUnAnsweredQuestions()
                    + "\n" + getString(StringRes.marked_for_review) + ": " + summary.getMarkedForReview()
                    + "\n" + getString(StringRes.answered_and_marked) + ": " + summary.getAnsweredAndMarkedForReview()
                    + "\n" + getString(StringRes.not_visited) + ": " + summary.getNotVisited());
        }
        grid.removeAllViews();
        for (int i = 0; i < reviseQuestions.size(); i++) {
            int position = i;
            TextView cell = new TextView(requireContext());
            // Cells show quiz-wide numbers: with a question offset of 10, the first cell reads 11,
            // while its click still uses the page-local position 0.
            cell.setText(String.valueOf(AssessmentPlayerActivity2.questionOffset + i + 1));
            // Padding here is in raw pixels, not scaled by density.
            cell.setPadding(24, 16, 24, 16);
            cell.setBackgroundColor(ContextCompat.getColor(requireContext(), colourOf(reviseQuestions.get(i).getQuestionStatus())));
            cell.setOnClickListener(v -> {
                AssessmentPlayerActivity2 player = (AssessmentPlayerActivity2) requireActivity();
                player.goToPage(position, false);
                player.toggleDrawer();
            });
            grid.addView(cell);
        }
    }

    private static int colourOf(String status) {
        switch (status) {
            case "answered":
                return ColorRes.colorCheckGreen;
            case "skipped":
                return ColorRes.red;
            case "markReview":
                return ColorRes.colorPrimary40;
            case "answeredMarkReview":
                return ColorRes.colorPrimary90;
            // Any other status, including a question not yet visited, gets the neutral colour.
            default:
                return ColorRes.colorNeutral90;
        }
    }
}
