/*
 * Loads a store package's videos into a grid, adding a country filter when the session enables a
 * default country code. The videos list is static, so every instance shares it: a load starts only
 * while it is empty, and any instance's onDestroyView empties it for all of them. LoadVideosTask
 * parses entries through AppUtils.parseBook on a background thread, and showVideos appends them to
 * the shared list on the main thread. The fragment passes itself to VideoAdapter as the click
 * listener.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.AppUtils;

import adapters.VideoAdapter;

import api.ApiClient;
import api.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.IdRes;
import resources.IntegerRes;
import resources.LayoutRes;

public class StoreVideosFragment extends Fragment implements VideoAdapter.OnVideoClickListener {

    public Activity activity;
    public ProgressBar progressBar;
    /**
     * Static, so it outlives each fragment instance and is shared by all of them; the adapter
     * holds this same list.
     */
    public static ArrayList<BookEntity> videos = new ArrayList<>();
    /**
     * Copied from the activity's static PACKAGE_ID when the fragment is constructed.
     */
    String packageId = StorePackageDetailActivity.PACKAGE_ID;
    LoadVideosTask loadTask;
    private VideoAdapter adapter;
    private RecyclerView recyclerView;
    private SessionUtility session;
    /**
     * Set only when the session enables a default country code; while null, no country parameter
     * is sent and null is passed to parseBook.
     */
    private String country;

    public StoreVideosFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The session is read here, after onAttach has stored the activity.
        session = SessionUtility.getInstance(activity);
        if (session.isDefaultCountryCodeEnabled()) country = session.getCountryCode();
        adapter = new VideoAdapter(activity, videos, this);
        recyclerView.setAdapter(adapter);

        // A non-empty shared list skips the request, even if another instance filled it.
        if (videos.size() == 0) {
            loadTask = new LoadVideosTask();
            loadTask.execute(packageId);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.store_videos_grid_layout, container, false);
        recyclerView = (RecyclerView) v.findViewById(IdRes.videos_gridview);
        progressBar = (ProgressBar) v.findViewById(IdRes.video_progress_bar);

        RecyclerView.LayoutManager grdiLaoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(IntegerRes.video_columns_count_extra));
        recyclerView.setLayoutManager(grdiLaoutManager);
        return v;
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        // Clearing the static list also empties it for any other instance using it.
        videos.clear();
        if (loadTask != null) loadTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onVideoClick(BookEntity video) {

    }

    private class LoadVideosTask extends AsyncTask<String, Void, String> {

        private final ArrayList<BookEntity> parsed = new ArrayList<>();

        /**
         * Always returns null; parsed videos are collected here and appended to the static list on
         * the main thread.
         */
        protected String fetchVideos(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
            Map<String, String> reqParams = new HashMap<String, String>();
            if (country != null) reqParams.put("country", country);
            String API_PATH = "/packages/" + params[0] + "/videos";
            try {
                response = ApiClient.getWithSession(API_PATH, reqParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(response.getBody());
                    JSONArray dataArr = jObj.getJSONArray("data");
                    int docsCount = dataArr.length();
                    for (int i = 0; i < docsCount; i++) {
                        // Every entry is parsed with the "videos" type and the current country
                        // value.
                        BookEntity s = AppUtils.parseBook(dataArr.getJSONObject(i), "videos", country);
                        parsed.add(s);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void showVideos(String result) {
            super.onPostExecute(result);
            // Appending on the main thread keeps the shared list's changes on the same thread as
            // the adapter.
            videos.addAll(parsed);
            progressBar.setVisibility(View.GONE);
            if (videos != null && videos.size() > 0) {
                adapter.setVideos(videos);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchVideos(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showVideos(result);
        }
    }
}
