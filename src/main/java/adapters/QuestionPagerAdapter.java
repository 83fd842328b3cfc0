/*
 * Backs the quiz player's pager: page i is built for question
 * AssessmentPlayerActivity2.questionOffset + i of the ExamSession singleton, so that static offset
 * must be set before pages are made or the count changes. Each page made is recorded under its
 * question id, which lets refreshPages, checkAnswer and autoShowSolution reach a live
 * QuestionPageFragment without tracking positions. Every count change also tells
 * AssessmentLeftFragment2 which range of questions to list. getItemPosition makes
 * notifyDataSetChanged rebuild every page.
 */
package adapters;

import android.content.Context;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.fragments.QuestionPageFragment;
import com.galridex.reader.utility.ExamSession;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * The quiz player's question pages: page i shows question questionOffset + i of ExamSession (the
 * player pages one section at a time in a course quiz). The pages made are kept by question id in
 * {@link #fragments}; the question summary drawer lists the same questions.
 */
public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

    /** What the question pages ask of the player. */
    public interface Callback {
        void chooseFile(String questionId);

        void deleteUploadedFile(String questionId);

        void addBookmark(String questionId);

        void removeBookmark(String questionId);

        String getCourseId();

        void showDisabledQuestion(int questionNumber, String message);

        void hideDisabledQuestion();

        boolean isDownloadAllowed();

        void onQuestionViewed(String questionId);

        String getLanguageKey();

        boolean isSolutionVisible();

        String getContentPath();

        WebResourceResponse interceptRequest(String url);

        String getAssessmentId();

        boolean isReviewMode();
    }

    /**
     * Keyed by question id, not page position, so a whole-quiz index and a section-relative
     * position both resolve to the same page. Entries are only added or replaced here, so callers
     * check getView() to skip pages whose view is gone.
     */
    public final Map<String, Fragment> fragments = new HashMap<>();
    private int pageCount;

    public QuestionPagerAdapter(FragmentManager fragmentManager, Context context, Callback callback, int pageCount) {
        // Only the page on screen reaches RESUMED; its neighbours stay STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
        // With offset 20 and pageCount 10, the drawer lists questions 20 to 29, the same ones the
        // pages show.
        AssessmentLeftFragment2.showQuestions(AssessmentPlayerActivity2.questionOffset, pageCount);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return QuestionPageFragment.newInstance(AssessmentPlayerActivity2.questionOffset + position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull android.view.ViewGroup container, int position) {
        // The super call returns an existing or restored fragment when it has one and calls
        // getItem otherwise, so the map is refreshed even for reused pages.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(getQuestionId(AssessmentPlayerActivity2.questionOffset + position), fragment);
        return fragment;
    }

    /** Pages are made again on every change: after a section change page i shows another question. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * The pager only sees the new count once the caller calls notifyDataSetChanged; the drawer is
     * updated at once.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        AssessmentLeftFragment2.showQuestions(AssessmentPlayerActivity2.questionOffset, pageCount);
    }

    /** The id of question [index] of the whole quiz. */
    public String getQuestionId(int index) {
        return ExamSession.getInstance().getQuestion(index).getQuestionId();
    }

    /** Shows the pages again: in another language, or with an uploaded file added or removed. */
    public void refreshPages(boolean languageChanged) {
        for (Fragment fragment : fragments.values()) {
            // The cast holds because getItem only makes QuestionPageFragment pages.
            if (fragment.getView() != null) ((QuestionPageFragment) fragment).render();
        }
    }

    /** Shows the answer and solution of the question on page [position]. */
    public void checkAnswer(int position) {
        // position is relative to the current section: with offset 20, position 3 looks up
        // question 23.
        Fragment fragment = fragments.get(getQuestionId(AssessmentPlayerActivity2.questionOffset + position));
        if (fragment != null && fragment.getView() != null) ((QuestionPageFragment) fragment).showSolution();
    }

    /** Shows the solution of question [index] once it is answered, when the question shows its solution at once. */
    public void autoShowSolution(int index) {
        QuestionEntity question = ExamSession.getInstance().getQuestion(index);
        Fragment fragment = fragments.get(question.getQuestionId());
        try {
            // All three must hold: the question shows its solution at once, its page still has a
            // view, and at least one answer is recorded for it.
            if (question.isShowInstantSolution() && fragment != null && fragment.getView() != null
                    && ExamSession.getInstance().getAnswerArray(question.getQuestionId()).length() > 0) {
                ((QuestionPageFragment) fragment).showSolution();
            }
        } catch (JSONException ignored) {
            // a question without an answer entry has no answer to show
        }
    }
}
