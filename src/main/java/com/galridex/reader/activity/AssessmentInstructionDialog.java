/*
 * Builds an alert whose message joins the default quiz instructions and the quiz's own HTML
 * instructions from the fragment arguments. Its single button either starts the quiz or just
 * closes. Starting hands every argument it needs to AssessmentLoadTask, run on the shared thread
 * pool, so the arguments must carry the quiz and course fields the task reads.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.AssessmentLoadTask;

import resources.StringRes;

/**
 * A quiz's instructions: the app's default ones (SHOW_DEFAULT_INSTRUCTIONS) and the quiz's own
 * (ASSESSMENT_INSTRUCTION, ASSESSMENT_OTHER_INSTRUCTION, HTML). From the landing page its button
 * starts the quiz (AssessmentLoadTask with the quiz and course the arguments name); opened from
 * the player (IS_VIEW_INSTRUCTIONS) it only closes.
 */
public class AssessmentInstructionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Defaults to false, so without this argument the button starts the quiz.
        boolean viewOnly = args.getBoolean("IS_VIEW_INSTRUCTIONS", false);
        StringBuilder text = new StringBuilder();
        // The default instructions come first and show unless this argument is explicitly false.
        if (args.getBoolean("SHOW_DEFAULT_INSTRUCTIONS", true)) {
            text.append(app.getLocalizedString(StringRes.default_quiz_instructions, "default_quiz_instructions"));
        }
        for (String key : new String[]{"ASSESSMENT_INSTRUCTION", "ASSESSMENT_OTHER_INSTRUCTION"}) {
            String html = args.getString(key);
            // Two line breaks separate the blocks only when something already comes before them.
            // For example, with defaults off and only ASSESSMENT_OTHER_INSTRUCTION set, the
            // message is that HTML alone. Null or empty values are skipped.
            if (html != null && !html.isEmpty()) text.append(text.length() > 0 ? "<br><br>" : "").append(html);
        }
        String title = args.getString("TITLE");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title != null ? title : app.getLocalizedString(StringRes.instructions, "instructions"))
                .setMessage(Html.fromHtml(text.toString()))
                .setPositiveButton(viewOnly ? app.getLocalizedString(StringRes.close, "close")
                        : app.getLocalizedString(StringRes.start_quiz, "start_quiz"), (dialog, which) -> {
                    // In view-only mode nothing runs here, and the alert dismisses itself after
                    // the listener.
                    if (!viewOnly) start(args);
                })
                .create();
    }

    /**
     * Missing string arguments reach the task as null and missing booleans as false; the last task
     * argument is always null here.
     */
    private void start(Bundle args) {
        new AssessmentLoadTask(requireActivity(), args.getString("TITLE"), args.getString("ITEM_ID"),
                args.getString("COURSE_ID"), args.getString("COURSE_TYPE"), args.getBoolean("SOLUTION_MODE"),
                args.getBoolean("BOOKMARK_SUPPORT"), args.getBoolean("IS_DOWNLOADED"), args.getBoolean("IS_CONTROLLED_FLOW"),
                args.getString("INDEX"), args.getBoolean("IS_SAMPLE"), args.getBoolean("IS_COMPLETED"),
                args.getString("TEMPLATE_TYPE"), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
