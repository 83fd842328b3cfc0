/*
 * Renders one quiz question from ExamSession's question list at the INDEX position. The question
 * HTML goes in a WebView and the answer controls go in a LinearLayout below it. render rebuilds
 * the whole page from the current session state, and it runs on create, when the page is cleared
 * through its WebView, and again whenever it is called from outside. The host activity must
 * implement QuestionPagerAdapter.Callback; it supplies the language, review mode, file picking and
 * request interception. Answer changes pass through choose, which also updates
 * AssessmentPlayerActivity2's static counters and AssessmentLeftFragment2's revise list, so those
 * statics must be set up before a page is used.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.utility.ExamSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.QuestionPagerAdapter;
import resources.ColorRes;
import resources.IdRes;
import resources.StringRes;

/**
 * One question page of the quiz player: the question in its WebView (the page that the player
 * drives with javascript:handleQuiz(...) and javascript:clearCurrentQuestion()), its options (one
 * choice, several, a number, or an answer file for a subjective question) in the player's language,
 * and its answer and solution once shown. A choice goes into ExamSession's answer sheet and moves
 * the player's counts and the question summary from the question's old status to answered.
 */
public class QuestionPageFragment extends Fragment {

    /**
     * Every page that render loads includes this script. handleQuiz takes twelve arguments but
     * only uses answerLabel, correct and solution, which it writes into the div with id
     * "solution". clearCurrentQuestion empties that div.
     */
    private static final String PAGE_SCRIPT = "<script>function handleQuiz(video, partialMark, userAnswer, stats, correct,"
            + " options, mark, solution, penalty, answerLabel, notAttemptedLabel, optionContents) {"
            + " document.getElementById('solution').innerHTML = '<p>' + answerLabel + ': ' + correct + '</p>' + solution; }"
            + " function clearCurrentQuestion() { document.getElementById('solution').innerHTML = ''; }</script>";

    /**
     * The position in ExamSession's question list, read again from the arguments in every
     * onCreateView.
     */
    private int index;
    private QuestionPagerAdapter.Callback callback;
    private WebView webView;
    private LinearLayout options;
    private TextView solution;
    /**
     * This flag is set by showSolution. render removes all option views, so it checks this flag to
     * show the solution again after rebuilding them.
     */
    private boolean solutionShown;

    public static QuestionPageFragment newInstance(int index) {
        QuestionPageFragment fragment = new QuestionPageFragment();
        Bundle args = new Bundle();
        args.putInt("INDEX", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement Callback, or this cast throws ClassCastException when
        // the fragment is attached.
        callback = (QuestionPagerAdapter.Callback) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        index = requireArguments().getInt("INDEX");
        Context context = requireContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        // render is passed in as the clear action, so a javascript:clearCurrentQuestion load
        // reloads the page and rebuilds the options from the answer sheet.
        webView = new QuestionWebView(context, this::render);
        webView.setId(IdRes.webview);
        // The callback can serve resource requests only when downloads are allowed; otherwise no
        // WebViewClient is set here.
        if (callback.isDownloadAllowed()) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return callback.interceptRequest(request.getUrl().toString());
                }
            });
        }
        options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        solution = new TextView(context);
        solution.setVisibility(View.GONE);
        page.addView(webView);
        page.addView(options);
        page.addView(solution);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(page);
        // The page is filled before the view is returned, so it never shows empty.
        render();
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shown page is the one a "mark for review" applies to when it is answered.
        AssessmentPlayerActivity2.pendingReviewIndex = isAnswered() ? index : -1;
        callback.onQuestionViewed(question().getQuestionId());
    }

    /**
     * Looked up fresh on every call instead of cached, so each render sees the current session
     * data.
     */
    private QuestionEntity question() {
        return ExamSession.getInstance().getQuestion(index);
    }

    /**
     * Falls back to the "def" entry when the player's language has no text. It returns null when
     * neither key exists.
     */
    private String text(java.util.Map<String, String> content) {
        String text = content.get(callback.getLanguageKey());
        return text != null ? text : content.get("def");
    }

    /**
     * Any JSONException or NullPointerException gives an empty array, so a question with no saved
     * answer counts as unanswered.
     */
    private JSONArray answer() {
        try {
            return ExamSession.getInstance().getAnswerArray(question().getQuestionId());
        } catch (JSONException | NullPointerException e) {
            return new JSONArray();
        }
    }

    private boolean isAnswered() {
        return answer().length() > 0;
    }

    /** Shows the question, its options as answered so far and, once shown, its solution. */
    public void render() {
        QuestionEntity question = question();
        // The question HTML goes into div#question, and div#solution starts empty for PAGE_SCRIPT
        // to fill.
        webView.loadDataWithBaseURL(null, "<html><body><div id=\"question\">" + text(question.getContent())
                + "</div><div id=\"solution\"></div>" + PAGE_SCRIPT + "</body></html>", "text/html", "UTF-8", null);
        // The old controls are cleared first, so calling render again does not duplicate them.
        options.removeAllViews();
        // In review mode the controls show the answer stored on the QuestionEntity and are
        // disabled. Otherwise they show the ExamSession answer sheet.
        boolean review = callback.isReviewMode();
        String type = question.getQuestionType();
        JSONArray answer = answer();
        // Types are matched ignoring case. Any type other than numerical or subjective gets option
        // buttons: checkboxes for "multiple", radio buttons for all others.
        if (type.equalsIgnoreCase("numerical")) {
            EditText value = new EditText(requireContext());
            value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // A numerical answer is kept as the first element of the answer array.
            value.setText(review ? question.getUserAnswer() : answer.optString(0, ""));
            value.setEnabled(!review);
            // The watcher is added after setText, so putting the saved value in the field does not
            // save it again. Every edit then saves, and text that is blank after trimming saves an
            // empty array, which choose treats as clearing the answer.
            value.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    JSONArray chosen = new JSONArray();
                    if (s.toString().trim().length() > 0) chosen.put(s.toString().trim());
                    choose(chosen);
                }
            });
            options.addView(value);
        } else if (type.equalsIgnoreCase("subjective")) {
            renderUpload(question, review);
        } else {
            boolean multiple = type.equalsIgnoreCase("multiple");
            for (OptionsEntity option : question.getOptions()) {
                // The radio buttons are not in a RadioGroup, so onOptionClicked unchecks the other
                // options itself.
                CompoundButton button = multiple ? new CheckBox(requireContext()) : new RadioButton(requireContext());
                // String.valueOf turns a missing option text into the string "null" instead of
                // passing null to Html.fromHtml.
                button.setText(Html.fromHtml(String.valueOf(text(option.getContent()))));
                button.setChecked(review ? option.isUserAnswer : contains(answer, option.optionId));
                // A colour of 0 means none was set. onOptionClicked sets colours on the entities,
                // and they appear only when render runs next.
                if (option.getColor() != 0) button.setTextColor(option.getColor());
                button.setEnabled(!review);
                // The tag carries the option id. onOptionClicked collects it as the answer, and
                // showSolution matches it against the correct option.
                button.setTag(option.optionId);
                button.setOnClickListener(v -> onOptionClicked(multiple, (CompoundButton) v));
                options.addView(button);
            }
        }
        if (solutionShown) showSolution();
    }

    /**
     * A JSONException from getExtraJson is taken to mean no file is stored. The file name shows
     * whenever a file exists. In review mode nothing else is added; otherwise the button offers
     * upload or delete, depending on whether a file exists.
     */
    private void renderUpload(QuestionEntity question, boolean review) {
        JSONObject file = null;
        try {
            file = ExamSession.getInstance().getExtraJson(question.getQuestionId());
        } catch (JSONException ignored) {
            // no file uploaded
        }
        if (file != null) {
            TextView name = new TextView(requireContext());
            name.setText(file.optString("name"));
            options.addView(name);
        }
        if (review) return;
        Button button = new Button(requireContext());
        if (file == null) {
            button.setText(StringRes.upload_file);
            button.setOnClickListener(v -> callback.chooseFile(question.getQuestionId()));
        } else {
            button.setText(StringRes.delete_file);
            button.setOnClickListener(v -> callback.deleteUploadedFile(question.getQuestionId()));
        }
        options.addView(button);
    }

    /**
     * Compares by optString, so an id stored as a number matches its string form.
     */
    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    /**
     * By the time the listener runs, the click has already toggled the button. In single mode
     * every other button is unchecked. For example, clicking C among A, B and C leaves the answer
     * as ["C"]. A radio button stays checked when clicked again, so a single choice cannot be
     * cleared this way.
     */
    private void onOptionClicked(boolean multiple, CompoundButton clicked) {
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < options.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) options.getChildAt(i);
            if (!multiple && button != clicked) button.setChecked(false);
            if (button.isChecked()) chosen.put(button.getTag());
        }
        // The answer is saved before the colours change. The new colours are stored on the
        // entities only and show when render runs next.
        choose(chosen);
        int chosenColor = ContextCompat.getColor(requireContext(), ColorRes.colorPrimary);
        int otherColor = ContextCompat.getColor(requireContext(), ColorRes.dark_grey);
        for (OptionsEntity option : question().getOptions()) {
            option.setColor(contains(chosen, option.optionId) ? chosenColor : otherColor);
        }
    }

    /**
     * Records [chosen] as the question's answer; a first answer moves the question from its old
     * status to answered (or answered and marked, when it was marked), and an empty one back to
     * not answered, in the player's counts and the question summary.
     */
    private void choose(JSONArray chosen) {
        ExamSession session = ExamSession.getInstance();
        QuestionEntity question = question();
        // Read before saving, so the change from unanswered to answered, or back, can be detected.
        boolean wasAnswered = isAnswered();
        try {
            session.putAnswerArray(question.getQuestionId(), chosen);
        } catch (JSONException e) {
            // If the save fails, the counters and status are left unchanged.
            return;
        }
        // A question missing from the revise list gives status "". It then matches no old status
        // and is counted as plain answered.
        int reviseIndex = AssessmentLeftFragment2.indexOfQuestion(question.getQuestionId());
        ReviseQuestionsEntity revise = reviseIndex == -1 ? null : AssessmentLeftFragment2.reviseQuestions.get(reviseIndex);
        String status = revise == null ? "" : revise.getQuestionStatus();
        // Only moving from empty to non-empty, or the reverse, changes the counts. Changing one
        // choice to another, for example from ["A"] to ["B"], changes nothing here.
        if (!wasAnswered && chosen.length() > 0) {
            session.updateSectionAttempt(question.getSection(), true);
            if (status.equals("not_visited")) {
                AssessmentPlayerActivity2.notVisitedCount--;
                // A question being visited for the first time lowers both notVisitedCount and
                // notVisitedTotal.
                AssessmentPlayerActivity2.notVisitedTotal--;
            } else if (status.equals("skipped")) {
                AssessmentPlayerActivity2.unansweredCount--;
            } else if (status.equals("markReview")) {
                AssessmentPlayerActivity2.markedForReviewCount--;
            }
            if (status.equals("markReview")) {
                AssessmentPlayerActivity2.answeredAndMarkedCount++;
                if (revise != null) revise.setQuestionStatus("answeredMarkReview");
            } else {
                AssessmentPlayerActivity2.answeredCount++;
                if (revise != null) revise.setQuestionStatus("answered");
            }
            // A later "mark for review" is then applied to this page.
            AssessmentPlayerActivity2.pendingReviewIndex = index;
        } else if (wasAnswered && chosen.length() == 0) {
            session.updateSectionAttempt(question.getSection(), false);
            if (status.equals("answeredMarkReview")) {
                AssessmentPlayerActivity2.answeredAndMarkedCount--;
            } else {
                AssessmentPlayerActivity2.answeredCount--;
            }
            // A cleared answer always counts as unanswered and gets the status "skipped", even if
            // it was marked before.
            AssessmentPlayerActivity2.unansweredCount++;
            if (revise != null) revise.setQuestionStatus("skipped");
            AssessmentPlayerActivity2.pendingReviewIndex = -1;
        }
    }

    /** Shows the correct answer (green), a wrong choice (red) and the solution in the page's language. */
    public void showSolution() {
        solutionShown = true;
        QuestionEntity question = question();
        // An option counts as correct when this text contains its tag in double quotes. For
        // example, the tag 15 matches ["12","15"] but not [15].
        String correct = String.valueOf(question.getCorrectOption());
        StringBuilder answerText = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            View child = options.getChildAt(i);
            // Skips the file name, the upload button and similar controls, which are not
            // CompoundButtons; only CompoundButtons are compared with the correct answer.
            if (!(child instanceof CompoundButton)) continue;
            CompoundButton button = (CompoundButton) child;
            boolean right = correct.contains("\"" + button.getTag() + "\"");
            if (right) {
                button.setTextColor(Color.rgb(0x1B, 0x7F, 0x3A));
                // The texts of all correct options are joined with ", ", so a multiple-answer
                // question lists each one.
                answerText.append(answerText.length() > 0 ? ", " : "").append(button.getText());
            } else if (button.isChecked()) {
                button.setTextColor(Color.rgb(0xC6, 0x28, 0x28));
            }
        }
        // A numerical question has no buttons, so the correct value itself is shown as the answer.
        if (answerText.length() == 0 && question.getQuestionType().equalsIgnoreCase("numerical")) answerText.append(correct);
        String solutionText = text(question.getSolutionText());
        String remark = question.getSolutionRemark();
        // Each of the solution and remark lines is added only when it is not null. The fromHtml
        // result is joined into a String, so only its plain text is kept.
        solution.setText(getString(StringRes.quiz_answer_label) + ": " + answerText
                + (solutionText == null ? "" : "\n" + Html.fromHtml(solutionText))
                + (remark == null ? "" : "\n" + remark));
        solution.setVisibility(View.VISIBLE);
    }

    /** The question's WebView; clearing the question in the page also clears its choices here. */
    private static final class QuestionWebView extends WebView {
        private final Runnable onClear;

        QuestionWebView(Context context, Runnable onClear) {
            super(context);
            this.onClear = onClear;
        }

        @Override
        public void loadUrl(@NonNull String url) {
            super.loadUrl(url);
            // The clear action runs after super.loadUrl, so the page has already started clearing
            // when render reloads it.
            if (url.startsWith("javascript:clearCurrentQuestion")) onClear.run();
        }
    }
}
