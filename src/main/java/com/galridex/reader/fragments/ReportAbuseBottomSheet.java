/*
 * Bottom sheet where the user types an abuse report and submits it. The hosting context receives
 * the text if it implements ReportListener; the sheet does not send the report itself. After a
 * submit the button stays disabled until the host calls enableSubmit. A text watcher ties the
 * button's enabled state to whether the field holds any characters, and a layout listener keeps
 * the sheet fully expanded.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;

import resources.ColorRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import resources.StyleResources;

public class ReportAbuseBottomSheet extends BottomSheetDialogFragment{

    private EditText reportEditText;
    private Button submitButton;
    /**
     * The screen that shows the sheet (onAttach), which sends the report.
     */
    private ReportListener listener;

    //Receives the report text when the user submits it.
    public interface ReportListener {
        void onReportSubmitted(String s);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement ReportListener leaves the listener null.
        if (context instanceof ReportListener) listener = (ReportListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, StyleResources.DialogStyle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ApplicationLevel appLevel = ApplicationLevel.getInstance();

        View view = inflater.inflate(LayoutRes.report_abuse_bottom_sheet, container, false);
        reportEditText = (EditText) view.findViewById(IdRes.report_abuse_edit_text);
        submitButton = view.findViewById(IdRes.submit_error_button);

        submitButton.setText(appLevel.getString(StringRes.submit,"submit"));
        reportEditText.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                // Any character, even a single space, enables the button; clearing the field greys
                // it out again.
                if (reportEditText.length() > 0) {
                    submitButton.setTextColor(getResources().getColor(ColorRes.colorPrimary));
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(ColorRes.imgColorGray));
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        submitButton.setOnClickListener(view1 -> onSubmitClicked(appLevel,view1));

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ViewTreeObserver vto = view.getViewTreeObserver();
        // The listener is never removed, so expandSheet runs on every global layout pass and sets
        // the sheet back to expanded each time.
        vto.addOnGlobalLayoutListener(() -> expandSheet());
    }

    private void onSubmitClicked(ApplicationLevel appLevel,View view){

        // Empty text only shows the alert toast; a report made only of spaces passes this check.
        if (reportEditText.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), appLevel.getString(StringRes.report_error_alert,"report_error_alert"), Toast.LENGTH_SHORT).show();
        } else {
            // Stays locked in the lighter colour until the host calls enableSubmit.
            submitButton.setTextColor(getResources().getColor(ColorRes.colorPrimaryLight));
            submitButton.setEnabled(false);
            listener.onReportSubmitted(reportEditText.getText().toString());
        }
    }

    //This method sets the state of the dialog to expand fully.
    private void expandSheet(){
        BottomSheetDialog d = (BottomSheetDialog) getDialog();
        // The Material dialog hosts the sheet content in the design_bottom_sheet frame, whose
        // behavior controls expansion.
        FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // With a peek height of zero, a collapse hides the sheet completely instead of leaving a
        // strip visible.
        behavior.setPeekHeight(0);
    }

    //Re-enables the submit button.
    public void enableSubmit() {
        submitButton.setTextColor(getResources().getColor(ColorRes.colorPrimary));
        submitButton.setEnabled(true);
    }

}
