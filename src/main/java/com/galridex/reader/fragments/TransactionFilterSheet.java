/*
 * Shows a bottom sheet for choosing transaction filters: a status spinner, a channel spinner and
 * an item title box with server suggestions. Starting values come from the arguments, spinner
 * picks and picked suggestions update the fields, and Apply passes the four values to the
 * FilterListener while Clear calls clearFilters; both then dismiss. Typing is debounced through a
 * Handler that starts a SuggestionTask, which fetches matching courses on a pool thread and
 * refills the dropdown on the main thread. setListener must be called before either button is
 * pressed.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AutoSuggestEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONObject;

import resources.IdRes;
import resources.LayoutRes;
import resources.ResourceArrays;
import resources.StringRes;

import api.ApiClient;
import api.ApiResponse;

public class TransactionFilterSheet extends BottomSheetDialogFragment {

    /**
     * Filled on the background thread and copied into the adapter in handleSuggestions; cleared
     * before each parse.
     */
    private final List suggestions = new ArrayList();
    private AutoCompleteTextView itemTitleInput;
    private SuggestionTask suggestionTask;
    private ArrayAdapter suggestionAdapter;
    /**
     * requestParams and suggestionResponse are shared by every SuggestionTask; a request that
     * throws leaves the previous response in place.
     */
    Map requestParams = new HashMap();
    private FilterListener listener;
    ApiResponse suggestionResponse = new ApiResponse("", AppUtils.defaultResponseCode);
    /**
     * With arguments each value is replaced by its argument, which is null for a missing key.
     */
    private String statusFilter = "All", channelFilter = "All", itemId = "", itemTitle = "";

    /**
     * Keeps the picked entry's id and title so Apply sends them; typing alone does not change
     * itemId or itemTitle.
     */
    private void onSuggestionSelected(AdapterView<?> adapterView, View view, int i, long l) {
        AutoSuggestEntity autoSuggestEntity = (AutoSuggestEntity) adapterView.getItemAtPosition(i);
        itemId = autoSuggestEntity.getId();
        itemTitle = autoSuggestEntity.getFname();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered for every layout pass, so the sheet is set to expanded each time the layout
        // changes, not only once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandSheet);
    }

    private void expandSheet() {
        // Reaches the behavior through the Material bottom sheet container inside the dialog; a
        // peek height of 0 means a collapse hides the sheet instead of leaving part of it visible.
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(com.google.android.material.R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
    }

    // Looks up suggestions once typing has paused (message 100 is posted 300 ms after each change).
    Handler debounceHandler = new Handler(msg -> {
        // Skips the lookup when the box is empty, for example after all text is deleted.
        if (msg.what == 100 && !TextUtils.isEmpty(itemTitleInput.getText())) {
            fetchSuggestions(itemTitleInput.getText().toString());
        }
        return false;
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.transactions_bottom_sheet, container, false);
        itemTitleInput = v.findViewById(IdRes.item_title);
        Spinner status = v.findViewById(IdRes.status_spinner);
        Spinner channels = v.findViewById(IdRes.channel_spinner);
        MaterialButton clear = v.findViewById(IdRes.clear_filter_button), apply = v.findViewById(IdRes.apply_filter_button);
        TextView filters = v.findViewById(IdRes.filters), statusText = v.findViewById(IdRes.status), channelText = v.findViewById(IdRes.channel);
        ApplicationLevel instance = ApplicationLevel.getInstance();
        // Labels come from the ApplicationLevel lookup, given both the resource id and a key.
        itemTitleInput.setHint(instance.getLocalizedString(StringRes.item_title, "item_title"));
        clear.setText(instance.getLocalizedString(StringRes.clear_filters, "clear_filters"));
        apply.setText(instance.getLocalizedString(StringRes.apply_filters, "apply_filters"));
        filters.setText(instance.getLocalizedString(StringRes.filters, "filters"));
        statusText.setText(instance.getLocalizedString(StringRes.status, "status"));
        channelText.setText(instance.getLocalizedString(StringRes.channel, "channel"));
        Bundle args = getArguments();
        if (args != null) {
            itemId = args.getString("ITEM_ID");
            statusFilter = args.getString("STATUS");
            channelFilter = args.getString("CHANNEL");
            itemTitle = args.getString("ITEM_TITLE");
        }
        // Sends the current values, which start as the arguments and change with spinner and
        // suggestion picks.
        apply.setOnClickListener(en -> {
            listener.applyFilters(statusFilter, channelFilter, itemId, itemTitle);
            dismiss();
        });
        clear.setOnClickListener(en -> {
            listener.clearFilters();
            dismiss();
        });
        ArrayAdapter<CharSequence> channelAdapter = ArrayAdapter.createFromResource(getContext(), ResourceArrays.transaction_channel_list, android.R.layout.simple_spinner_item);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channels.setAdapter(channelAdapter);
        // getPosition returns -1 when the value, or null, is not in the list, and the spinner then
        // stays at position 0.
        int channelPosition = channelAdapter.getPosition(channelFilter);
        if (channelPosition >= 0) {
            channels.setSelection(channelPosition);
        }
        // Spinners report their selected item when the adapter is attached; the restored argument
        // is selected first when it is in the list, otherwise the first item is reported.
        channels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Overwrites the argument value, so a null or unknown CHANNEL becomes the first
                // list entry.
                channelFilter = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(getContext(), ResourceArrays.transaction_status_list, android.R.layout.simple_spinner_item);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        status.setAdapter(statusAdapter);
        int statusPosition = statusAdapter.getPosition(statusFilter);
        if (statusPosition >= 0) {
            status.setSelection(statusPosition);
        }
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with channels, a null or unknown STATUS becomes the first list entry.
                statusFilter = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts empty; its contents are replaced after each successful suggestion load.
        suggestionAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList());
        // The dropdown filters only from two characters, but the debounce fetches for any
        // non-empty text.
        itemTitleInput.setThreshold(2);
        itemTitleInput.setAdapter(suggestionAdapter);
        itemTitleInput.setOnItemClickListener((adapterView, view, i, l) -> onSuggestionSelected(adapterView, view, i, l));
        itemTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the pending message restarts the 300 ms wait, so five quick keystrokes
                // lead to one fetch 300 ms after the last.
                debounceHandler.removeMessages(100);
                debounceHandler.sendEmptyMessageDelayed(100, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return v;
    }

    /**
     * The overrides forward to loadSuggestions on the background thread and to handleSuggestions
     * on the main thread.
     */
    private class SuggestionTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            return loadSuggestions(strings);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            handleSuggestions(aBoolean);
        }

        protected Boolean loadSuggestions(String... filterParams) {
            // Clears and refills the shared parameters so only this query's values are sent, with
            // the name lowercased.
            requestParams.clear();
            requestParams.put("name", filterParams[0].toLowerCase());
            requestParams.put("onlyPublished", "true");
            requestParams.put("packages", "true");
            try {
                suggestionResponse = ApiClient.getWithSession("courses/suggestions", requestParams);
            } catch (IllegalStateException | IOException e1) {
                e1.printStackTrace();
            }
            // A non-200 status returns true without touching suggestions, so the dropdown is
            // refilled with the previous results; a parse failure returns false.
            if (suggestionResponse.getStatusCode() == 200) {
                try {
                    JSONArray suggestionsJSON = new JSONObject(suggestionResponse.getBody()).getJSONArray("data");
                    suggestions.clear();
                    for (int i = 0; i < suggestionsJSON.length(); i++) {
                        AutoSuggestEntity suggestion = new AutoSuggestEntity();
                        // Each element needs an _id and a galridex:resource object with a
                        // galridex:title; a missing one aborts the whole parse.
                        suggestion.setFname(suggestionsJSON.getJSONObject(i).getJSONObject("galridex:resource").getString("galridex:title"));
                        suggestion.setId(suggestionsJSON.getJSONObject(i).getString("_id"));
                        suggestions.add(suggestion);
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        protected void handleSuggestions(Boolean result) {
            super.onPostExecute(result);
            // When result is false the dropdown keeps its current entries.
            if (result && suggestionAdapter != null) {
                // A plain ArrayAdapter shows each entry by its toString.
                suggestionAdapter.clear();
                suggestionAdapter.addAll(suggestions);
                suggestionAdapter.notifyDataSetChanged();
                itemTitleInput.showDropDown();
            }
        }
    }

    private void fetchSuggestions(String searchText) {
        // Cancels the older lookup before starting a new one; the thread pool lets tasks run
        // alongside others rather than waiting on the serial default executor.
        if (suggestionTask != null) {
            suggestionTask.cancel(true);
        }
        suggestionTask = new SuggestionTask();
        suggestionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchText);
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the chosen values on Apply, or a clear request on Clear.
     */
    public interface FilterListener {
        void applyFilters(String status, String channel, String itemId, String itemTitle);

        void clearFilters();
    }
}
