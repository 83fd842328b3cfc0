package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.galridex.applicationlevel.ApplicationLevel;

import app.chat2.QuizViewModel;
import resources.StringRes;

/**
 * Asks before leaving a quiz (MESSAGE); "yes" asks the player to save the answers and close
 * (QuizViewModel.requestSubmit), "no" stays.
 */
public class QuitQuizDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        QuizViewModel viewModel = new ViewModelProvider(requireActivity()).get(QuizViewModel.class);
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString("MESSAGE"))
                .setPositiveButton(app.getLocalizedString(StringRes.yes, "yes"), (dialog, which) -> viewModel.requestSubmit())
                .setNegativeButton(app.getLocalizedString(StringRes.no, "no"), null)
                .create();
    }
}
