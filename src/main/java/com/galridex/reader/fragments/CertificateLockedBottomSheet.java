/*
 * Bottom sheet telling the user that a certificate is locked, with a localized title, an optional
 * subtitle taken from the "TITLE" argument and two buttons. Both buttons only close the sheet;
 * nothing is reported back to the caller.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.galridex.applicationlevel.ApplicationLevel;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import resources.StyleResources;

public class CertificateLockedBottomSheet extends BottomSheetDialogFragment {

    @Override
    public int getTheme() {
        // Same bottom-sheet theme and dialog style as AddReviewBottomSheet.
        return StyleResources.CustomBottomSheetDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, StyleResources.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutRes.bottomsheet_certificate_locked, container, false);

        AppCompatTextView txtTitle = v.findViewById(IdRes.txt_title);
        AppCompatTextView txtSubtitle = v.findViewById(IdRes.txt_sub_title);

        MaterialButton btnResume = v.findViewById(IdRes.btn_resume_learning);
        MaterialButton btnLater = v.findViewById(IdRes.btn_cancel);

        ApplicationLevel appLevel = ApplicationLevel.getInstance();

        // Each label comes from the app-level string lookup, with the key name given as the second
        // argument.
        txtTitle.setText(appLevel.getString(StringRes.certificate_is_locked,"certificate_is_locked"));
        btnResume.setText(appLevel.getString(StringRes.resume_learning,"resume_learning"));
        btnLater.setText(appLevel.getString(StringRes.later,"later"));

        // The subtitle shows only when arguments exist and TITLE is non-empty; a missing bundle, a
        // missing key or an empty string hides the view entirely.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("TITLE"))) {
            txtSubtitle.setText(getArguments().getString("TITLE"));
        } else {
            txtSubtitle.setVisibility(View.GONE);
        }

        // Resume and Later behave the same here: each one just dismisses the sheet.
        btnResume.setOnClickListener(view -> dismiss());
        btnLater.setOnClickListener(view -> dismiss());

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
