/*
 * Screen listing trending hashtags with their counts. LoadTrendsTask fetches the first 100 from
 * the trending-hashtags endpoint on a pool thread and parses each entry into a TrendsFeedItem
 * appended to the shared trends list. Back on the main thread it hands that list to the adapter
 * and switches between the list and the empty view. The list is saved in the instance state, so a
 * recreated fragment shows it without a new request; a load runs only when the list is empty or
 * when refreshOnResume is set. An auth-mismatch reply logs the user out and finishes the activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.TrendsFeedItem;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.TrendingHashtagsAdapter;
import api.ApiClient;
import api.ApiResponse;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

public class TrendingHashtagsFragment extends Fragment {

    private RecyclerView recyclerView;
    private Activity activity;
    private ApplicationLevel appLevel;
    private LinearLayout noDataView;
    private ProgressBar progressBar;
    /**
     * Shared by the adapter, the parser and the saved state; parseTrends only appends, so a full
     * reload has to clear it first, as onResume does.
     */
    private ArrayList trends = new ArrayList();
    public LoadTrendsTask loadTask;
    private TrendingHashtagsAdapter adapter;
    /**
     * Static, so every instance shares it; the next onResume that sees it true resets it and
     * reloads.
     */
    public static boolean refreshOnResume = false;

    public TrendingHashtagsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Restores the list that onSaveInstanceState stored under "data".
            trends = (ArrayList) savedInstanceState.getSerializable("data");
        }
        View view = inflater.inflate(LayoutRes.discussion_fragment, container, false);
        progressBar = view.findViewById(IdRes.discussion_progress_bar);
        noDataView = view.findViewById(IdRes.no_data_view);
        recyclerView = view.findViewById(IdRes.discussion_vertical_list);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new TrendingHashtagsAdapter(activity, trends);
        recyclerView.setAdapter(adapter);
        // Only an empty list triggers a fetch, so restored data is not loaded again.
        if(trends.size() == 0) {
            loadTrends("");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appLevel = ApplicationLevel.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            refreshOnResume = false;
            trends.clear();
            loadTrends("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putSerializable("data", trends);
    }

    private void parseTrends(String str) throws JSONException{
        JSONArray trendsList = new JSONArray(str);
        for (int i = 0; i < trendsList.length(); i++) {
            TrendsFeedItem item= new TrendsFeedItem();
            JSONObject trend = trendsList.getJSONObject(i);
            // Each entry needs "count" and "_id"; a missing one throws and the whole load reports
            // "false", but items added before it stay in the list.
            item.setTrendCount(trend.getString("count"));
            item.setTrendLabel(trend.getString("_id"));
            trends.add(item);
        }
    }

    public void showList() {
        noDataView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void showEmpty() {
        noDataView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void loadTrends(String direction) {
        // Only one load runs at a time, because the previous task is cancelled first; the argument
        // is passed to the task unchanged.
        if(loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTrendsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, direction);
    }

    public class LoadTrendsTask extends AsyncTask<String, Void, String> {
        String status = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchTrends(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }

        protected String fetchTrends(String... params) {
            // Starts with an empty body and the default code, so after a failed request the checks
            // below still have a response to read.
            ApiResponse resp = new ApiResponse("", AppUtils.defaultResponseCode);
            Map <String,String> queryParams = new HashMap();
            String queryUrl = appLevel.getBaseUrl() + "/trendinghashtags";
            queryParams.put("limit", "100");
            queryParams.put("skip", "0");
            try {
                resp = ApiClient.getWithSessionCheck(queryUrl, queryParams, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                status = "false";
            }
            // An auth-mismatch body must match exactly and is returned before the status code is
            // looked at.
            if (resp.getBody().equals("Auth token do not match")) {
                status = "Auth token do not match";
                return status;
            }

            // Any other code leaves status empty unless the request threw; either way the result
            // ends in the error toast.
            if (resp.getStatusCode() == 200) {
                try {
                    parseTrends(resp.getBody());
                    status = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = "false";
                }
            }
            return status;
        }

        protected void handleResult(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            // Reads the status field set by fetchTrends, which holds the same value as the
            // argument s.
            if (status.equals("Auth token do not match")) {
                cancel(true);
                SessionUtility.getInstance(activity).logout("");
                getActivity().finish();
            } else if (status.equals("true")) {
                // An empty result shows the no-data view; otherwise the list view is shown.
                adapter.updateItems(trends);
                if(trends.size() == 0) {
                    showEmpty();
                } else {
                    showList();
                }
            } else {
                // The toast is skipped once the fragment is detached.
                if (getActivity()!=null)
                    Toast.makeText(activity, appLevel.getString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }
    }


}
