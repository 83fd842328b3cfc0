package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.utility.ExamSession;

import app.chat2.QuizViewModel;
import databinding.QuestionViewDialogFragmentBinding;
import resources.StringRes;

/**
 * The question paper: every question of the section "name" (of the whole quiz when the quiz has
 * no sections), numbered, in the player's language.
 */
public class QuestionViewDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_NoActionBar);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        QuestionViewDialogFragmentBinding binding = QuestionViewDialogFragmentBinding.inflate(inflater, container, false);
        QuizViewModel viewModel = new ViewModelProvider(requireActivity()).get(QuizViewModel.class);
        binding.setViewModel(viewModel);
        String section = requireArguments().getString("name");
        ExamSession session = ExamSession.getInstance();
        String language = ((AssessmentPlayerActivity2) requireActivity()).getLanguageKey();
        StringBuilder html = new StringBuilder("<html><body>");
        int shown = 0;
        for (int i = 0; i < session.getQuestionCount(); i++) {
            QuestionEntity question = session.getQuestion(i);
            if (session.isSectionWise() && section != null && !section.equalsIgnoreCase(question.getSection())) continue;
            String text = question.getContent().get(language);
            html.append("<p><b>").append(i + 1).append(".</b> ").append(text != null ? text : question.getContent().get("def")).append("</p>");
            shown++;
        }
        binding.titleText.setText(session.isSectionWise() && section != null ? section : session.getUserId());
        binding.subtitleText.setText(viewModel.getHeaderName().getValue());
        binding.descriptionText.setText(getString(StringRes.question_count, shown));
        binding.webView.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "UTF-8", null);
        return binding.getRoot();
    }
}
