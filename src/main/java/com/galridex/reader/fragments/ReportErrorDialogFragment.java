/*
 * Builds an alert with a text field for the user to describe the error. Its title uses the
 * question number shown to the user, which is one more than the QUESTION_NUM argument. Submit
 * passes the trimmed text to the activity's QuizViewModel through setDescriptionText, and cancel
 * only closes the dialog.
 */
package com.galridex.reader.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.galridex.applicationlevel.ApplicationLevel;

import app.chat2.QuizViewModel;
import resources.StringRes;

/**
 * Reports an error in a quiz question (QUESTION_NUM, the question's index; QUESTION_ID): the
 * user describes it, and "submit" hands the description to the player (QuizViewModel), which sends
 * it with the quiz's title.
 */
public class ReportErrorDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The ViewModel is scoped to the activity, so the activity and its other fragments see the
        // same description.
        QuizViewModel viewModel = new ViewModelProvider(requireActivity()).get(QuizViewModel.class);
        EditText description = new EditText(requireActivity());
        description.setHint(app.getLocalizedString(StringRes.describe_error, "describe_error"));
        // QUESTION_NUM is a string holding the index. For example, "4" shows as question 5, and a
        // missing value shows as 1. A value that is not a number throws NumberFormatException.
        int number = Integer.parseInt(requireArguments().getString("QUESTION_NUM", "0")) + 1;
        return new AlertDialog.Builder(requireActivity())
                .setTitle(app.getLocalizedString(StringRes.report_error_title, "report_error_title", number))
                .setView(description)
                .setPositiveButton(app.getLocalizedString(StringRes.submit, "submit"),
                        (dialog, which) -> viewModel.setDescriptionText(description.getText().toString().trim()))
                .setNegativeButton(app.getLocalizedString(StringRes.cancel, "cancel"), null)
                .create();
    }
}
