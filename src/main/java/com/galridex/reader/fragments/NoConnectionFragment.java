/*
 * Shows a no-connection layout, sets the activity title from the TAB_TITLE argument and attaches a
 * handler to a retry button in the activity. The instance is retained across configuration
 * changes, and the host activity is held from attach until the view is destroyed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import resources.IdRes;
import resources.LayoutRes;

public class NoConnectionFragment extends Fragment {

    private Activity host;
    String tabTitle;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            tabTitle = args.getString("TAB_TITLE");
        }
        // With no arguments tabTitle is null and the title is set to null.
        getActivity().setTitle(tabTitle);
        // The button is looked up in the activity's views, not this fragment's layout, so it must
        // exist there once the activity is created.
        Button retryButton = getActivity().findViewById(IdRes.retry_button);
        retryButton.setOnClickListener(NoConnectionFragment::onRetryClicked);
    }

    // The retry button takes no action here.
    private static void onRetryClicked(View view) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the fragment object and its fields survive an activity recreation.
        this.setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.no_connection_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        host = null;
        super.onDestroyView();
    }

}
