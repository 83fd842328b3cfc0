/*
 * Loads a book's annotations from the server, lists them, and lets the user open or delete one.
 * onActivityCreated reads the book id from the arguments and starts LoadAnnotationsTask only while
 * the list is empty. The task parses the response into pendingAnnotations on a background thread,
 * and its main-thread step swaps that list into annotations before refreshing the adapter.
 * Deleting posts to the server through DeleteAnnotationTask and, on success, removes the row at
 * its bound position and notifies the hosting activity. Opening an annotation returns its section
 * id and segments to the caller as the activity result and finishes the activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import api.ApiClient;
import api.ApiResponse;

/**
 * Shows all annotations
 * for the current book.
 */
public class AnnotationsFragment extends Fragment {

    /**
     * Set from the "BOOK_ID_EXIST" argument in onActivityCreated and appended to the load request
     * path.
     */
    private String bookId;
    private TextView emptyMessage;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Context context;
    /**
     * The list the adapter reads directly; a successful load replaces the whole reference, and a
     * delete removes one entry by position.
     */
    private ArrayList<AnnotationEntity> annotations = new ArrayList<>();
    /**
     * Written by parseAnnotations on the background thread and read in showResult on the main
     * thread; volatile makes the new reference visible across threads. It stays null when the
     * response has no entries or parsing fails.
     */
    private volatile ArrayList<AnnotationEntity> pendingAnnotations;


    /**
     * Kept so that a new load or onDestroyView can cancel the running one.
     */
    private LoadAnnotationsTask loadTask;
    private DeleteAnnotationTask deleteTask;
    private AnnotationsAdapter adapter;

    public AnnotationsFragment(){
        super();
    }

    /**
     * Cancels any earlier load before starting a new one, so loadTask always refers to the latest
     * task.
     */
    private void startLoading() {
        if(loadTask != null) loadTask.cancel(true);
        loadTask = new LoadAnnotationsTask();
        loadTask.execute();
    }

    /**
     * Builds every entity into a local list and publishes it with one assignment after the loop. A
     * JSONException on any entry, or an empty "data" array, therefore leaves pendingAnnotations
     * unchanged.
     */
    private void parseAnnotations(String body) throws JSONException {
        JSONObject resp = new JSONObject(body);
        JSONArray data = resp.getJSONArray("data");
        if(data != null && data.length() > 0){
            ArrayList<AnnotationEntity> parsed = new ArrayList<>();

            // Parses UTC timestamps with literal 'T' and 'Z' and three-digit milliseconds.
            // Locale.US keeps parsing independent of the device locale, and one formatter is
            // reused for all entries in this call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            int l = data.length();
            for(int i = 0; i<l; i++){
                AnnotationEntity ae = new AnnotationEntity();
                JSONObject o = data.getJSONObject(i);
                // Every annotation gets the same fixed color value.
                ae.setColor("fee087");
                // The creation time is nested in an object whose "$date" field holds the timestamp
                // string.
                JSONObject cd = o.getJSONObject("createdDate");
                String spTs = cd.getString("$date");
                ae.setCreatedDate(AppUtils.parseDate(spTs, sdf));
                ae.setId(o.getString("_id"));
                ae.setSectionId(o.getString("documentId"));
                // Segments are kept as raw JSON text; openAnnotation later passes them on
                // unchanged as the SEGMENTS extra.
                ae.setSegments(o.getJSONArray("segments").toString());
                ae.setSelectedText(o.getString("selected-text"));
                // Only the presence of "post-text" decides whether the entry is a note. bind shows
                // the post text for notes and the selected text otherwise.
                if(o.has("post-text")){
                    ae.setIsNote(true);
                    ae.setPostText(o.getString("post-text"));
                } else {
                    ae.setIsNote(false);
                }

                parsed.add(ae);
            }
            pendingAnnotations = parsed;
        }
    }

    /**
     * Returns a status string that showResult maps to the UI: "true", "no_data", "no_internet",
     * "false", or the auth-mismatch body text.
     */
    private class LoadAnnotationsTask extends AsyncTask<Void, Void, String>{
        String result = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            // With no network the request is skipped and the result is "no_internet".
            if (AppUtils.isNetworkAvailable(context)) {
                // The default response has an empty body, so the body and status checks below
                // still run when the request throws.
                ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
                Map<String, String> params = new HashMap<>();
                // Asks for the first page of at most 200 annotations; nothing here requests later
                // pages.
                params.put("limit", "200");
                params.put("skip", "0");
                try {
                    response = ApiClient.getWithSession("activities/books/" + bookId, params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // Execution continues past the catch, so the checks below run against the
                    // default response and set result again.
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }


                // The body is checked before the status code, so this text triggers logout
                // whatever the status is.
                if(response.getBody().equals("Auth token do not match")){

                    result = "Auth token do not match";
                    return result;
                }

                if (response.getStatusCode() == 200) {

                    try {
                        parseAnnotations(response.getBody());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A failed or empty parse still reports "true" when annotations are already
                    // listed. Example: 3 items shown and an empty "data" array give
                    // pendingAnnotations null and size 3, so the result is "true" and the list is
                    // only redrawn. "no_data" is returned only when both are empty.
                    if(pendingAnnotations != null || annotations.size() > 0){
                        result = "true";
                    } else {
                        result = "no_data";
                    }

                } else {
                    result = "false";
                }

            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Runs on the main thread after doInBackground. An auth mismatch logs out and finishes the
         * activity; every other result hides the spinner and updates the list or shows a toast.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if(result.equals("Auth token do not match")) {
                this.cancel(true);
                AppUtils.logout(context);
                getActivity().finish();
            } else {
                if(result.equals("true")) {
                    // Swaps in the parsed list only when one was produced, and clears the pending
                    // reference so it is not applied twice.
                    if(pendingAnnotations != null) {
                        annotations = pendingAnnotations;
                        pendingAnnotations = null;
                    }
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                } else {

                    if (result.equals("no_data")) {
                        updateEmptyView();
                    } else if (result.equals("no_internet")) {
                        Toast.makeText(context, getString(StringRes.nointernet), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getResources().getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * pos is the adapter position captured in bind and is later used to remove the row. The
     * thread-pool executor lets the delete run alongside a load, which uses AsyncTask's default
     * serial executor.
     */
    private void deleteAnnotation(String annotationId, int pos) {
        if(deleteTask != null) deleteTask.cancel(true);
        deleteTask = new DeleteAnnotationTask(pos);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, annotationId);
    }

    private class DeleteAnnotationTask extends AsyncTask<String, Void, String>{
        int position;
        String annotationId;
        public DeleteAnnotationTask(int pos){
            position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Posts an empty form to the delete endpoint for the id in params[0]. Exceptions fall
         * through to the default response, and only a 200 status counts as success.
         */
        protected String deleteRemote(String... params) {

            ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
            Map<String, String> reqParams = new HashMap<String, String>();

            // Saved so that showDeleteResult can report the deleted id to the activity.
            annotationId = params[0];

            try {
                response = ApiClient.postForm("activities/" + params[0] + "/delete", reqParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                return "true";
            }

            return "false";
        }

        @Override
        protected String doInBackground(String... params) {
            return deleteRemote(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showDeleteResult(result);
        }

        protected void showDeleteResult(String result) {
            super.onPostExecute(result);
            // When the fragment has no activity, a successful delete still removes the entry from
            // the list, but no views or toasts are touched.
            if(getActivity() == null) {
                if(result.equalsIgnoreCase("true")) annotations.remove(position);
                return;
            }
            progressBar.setVisibility(View.GONE);
            if(result.equalsIgnoreCase("true")) {
                // Removes the entry by its saved position, not by id, then refreshes the empty
                // view and the adapter, and tells AnnotationsActivity2 which id was deleted.
                annotations.remove(position);
                updateEmptyView();
                adapter.notifyDataSetChanged();
                ((AnnotationsActivity2)getActivity()).notifyAnnotationDeleted(annotationId);
                Toast.makeText(context, "Annotation removed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Sets RESULT_FIRST_USER with the section id as GO_TO_PAGE. SEGMENTS is added only when the
     * segments text is non-null and non-empty.
     */
    public void openAnnotation(AnnotationEntity annotation){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("GO_TO_PAGE", annotation.getSectionId());
        if(annotation.getSegments() != null && !annotation.getSegments().isEmpty()) {
            resultIntent.putExtra("SEGMENTS", annotation.getSegments());
        }

        getActivity().setResult(Activity.RESULT_FIRST_USER, resultIntent);
        getActivity().finish();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Shows the empty message when the list is null or has no entries.
     */
    public void updateEmptyView(){
        if(annotations != null && annotations.size() > 0) {
            emptyMessage.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.annotations_fragment, container, false);
        emptyMessage = (TextView) v.findViewById(IdRes.no_data_message);
        recyclerView = (RecyclerView)v.findViewById(IdRes.annotations_recycler_view);
        progressBar = (ProgressBar)v.findViewById(IdRes.annotation_progress_bar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AnnotationsAdapter();
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loads only when the list is empty; if the fragment instance keeps its list across a view
        // rebuild, the list is reused and only the spinner is hidden.
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            bookId = bundle.getString("BOOK_ID_EXIST");
        }

        if (annotations.size() == 0) {
            startLoading();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {

        // Only the load task is cancelled here; a running delete is left to finish.
        if(loadTask != null) loadTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Reads the annotations field on every call, so replacing that field takes effect at the next
     * notifyDataSetChanged.
     */
    private class AnnotationsAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
            View mItemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(LayoutRes.annotation_item_view, viewGroup, false);

            return new AnnotationViewHolder(mItemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            AnnotationViewHolder v = (AnnotationViewHolder)viewHolder;
            AnnotationEntity ae = annotations.get(i);
            v.bind(ae, i);
        }

        @Override
        public int getItemCount() {
            return annotations.size();
        }
    }

    private class AnnotationViewHolder extends RecyclerView.ViewHolder{
        private ImageView icon;
        private TextView textView;
        private TextView dateView;
        private Button deleteButton;

        public AnnotationViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView)itemView.findViewById(IdRes.annotation_icon);
            textView = (TextView)itemView.findViewById(IdRes.annotation_text);
            dateView = (TextView)itemView.findViewById(IdRes.annotation_date);
            deleteButton = (Button)itemView.findViewById(IdRes.annotation_delete_btn);
        }

        /**
         * Listeners are set again on every bind because holders are recycled; each click uses the
         * entity and position from this bind.
         */
        public void bind(final AnnotationEntity entity, final int pos){
            if(entity.isNote()){
                icon.setImageResource(DrawableRes.ic_note_blue);
                textView.setText(entity.getPostText());
            } else {
                icon.setImageResource(DrawableRes.ic_highlight_active);
                textView.setText(entity.getSelectedText());
            }
            dateView.setText(entity.getCreatedDate());

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAnnotation(entity.getId(), pos);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAnnotation(entity);
                }
            });
        }
    }
}
