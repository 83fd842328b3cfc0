/*
 * Shows a book's bookmarks in a list, fetching them from the server with a background task when
 * the fragment's list is still empty. The task requests the bookmarks for the book id from the
 * fragment arguments, parses the JSON into BookmarkEntity objects in its own list and reports a
 * status string. On the main thread that status decides whether the adapter gets the new list, the
 * empty message shows, the user is logged out and the activity closed, or a toast appears. Picking
 * a bookmark returns its document id and segments to the activity's caller as a result and
 * finishes the activity.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.entities.BookmarkEntity;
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

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import api.ApiClient;
import api.ApiResponse;

import adapters.BookmarkAdapter;

public class BookmarksFragment extends Fragment implements BookmarkAdapter.BookmarkListener {

    /**
     * Shared with the adapter at creation and replaced by the task's list when a load succeeds;
     * its size decides both whether onActivityCreated loads and whether the empty message shows.
     */
    private ArrayList bookmarks = new ArrayList();
    private BookmarkAdapter adapter;
    /**
     * Set in onAttach, so it is available from attach onward for network checks, toasts and the
     * adapter.
     */
    private Context context;
    private String bookId;
    private TextView emptyMessage;
    private ProgressBar progressBar;
    /**
     * The most recent load, kept so that a new load or onDestroyView can cancel it.
     */
    private BookmarkLoadTask loadTask;

    private void loadBookmarks() {
        // Cancelling the previous task first means only the newest request is expected to deliver
        // a result; cancel(true) may interrupt a fetch that is already running.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new BookmarkLoadTask();
        loadTask.execute(new Void[0]);
    }

    /**
     * Raw AsyncTask whose doInBackground and onPostExecute forward to the typed fetchBookmarks and
     * onStatusResult; status and parsed are written on the background thread and read on the main
     * thread once the task finishes.
     */
    private class BookmarkLoadTask extends AsyncTask {
        String status = "";
        ArrayList parsed = new ArrayList();

        /**
         * Runs on a background thread and fills the task's own list, which replaces the shared
         * bookmarks list on the main thread.
         */
        protected String fetchBookmarks(Void... voids) {
            // Without a network no request is made and the status is no_internet.
            if (AppUtils.isNetworkAvailable(context)) {
                // Preset so that response is never null when the request throws.
                ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
                Map params = new HashMap();
                // Requests at most the first 100 bookmarks, starting from the beginning.
                params.put("limit", "100");
                params.put("skip", "0");
                try {
                    response = ApiClient.getWithSession("activities/bookmarks/" + bookId, params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    status = "false";
                }
                // The auth-mismatch body is checked before the status code and returned as its own
                // status, which onStatusResult turns into a logout.
                if (response.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                    return "Auth token do not match";
                }
                // A body that fails partway through parsing keeps the entries read before the
                // error, so status is true when at least one entry parsed; an empty data array
                // gives no_data.
                if (response.getStatusCode() == 200) {
                    try {
                        parseBookmarks(response.getBody(), parsed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (parsed.size() > 0) {
                        status = "true";
                    } else {
                        status = "no_data";
                    }
                } else {
                    status = "false";
                }
            } else {
                status = "no_internet";
            }
            return status;
        }

        protected void onStatusResult(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Any status not listed, including false from a failed request or a non-200 code,
            // falls to the generic error toast.
            switch (status) {
                case "true":
                    // The task's list replaces the fragment's list before the empty-state check,
                    // so that check sees the new size.
                    bookmarks = parsed;
                    adapter.updateList(bookmarks);
                    updateEmptyState();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(context);
                    getActivity().finish();
                    break;
                // no_data leaves the existing list in place and only refreshes the empty message.
                case "no_data":
                    updateEmptyState();
                    break;
                case "no_internet":
                    Toast.makeText(context, getString(StringRes.nointernet), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context, getResources().getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBookmarks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStatusResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the fetch and hidden again in onStatusResult whatever the status.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends one BookmarkEntity per element of the data array; _id, documentId, selected-text and
     * createdDate.$date are required, and a missing one throws JSONException, ending the loop with
     * the earlier entries already added. segments is optional and stored as its JSON text in the
     * item title.
     */
    private void parseBookmarks(String response, ArrayList list) throws JSONException {
        JSONObject json = new JSONObject(response);
        JSONArray bookmarksJSON = json.getJSONArray("data");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The Z in the pattern is a quoted literal rather than a zone, so the zone must be set
        // here for timestamps to be read as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (int i = 0; i < bookmarksJSON.length(); i++) {
            JSONObject annotationJSON = bookmarksJSON.getJSONObject(i);
            BookmarkEntity bookmarkEntity = new BookmarkEntity();
            bookmarkEntity.setId(annotationJSON.getString("_id"));
            bookmarkEntity.setCourseId(annotationJSON.getString("documentId"));
            if (annotationJSON.has("segments"))
                bookmarkEntity.setItemTitle(annotationJSON.getJSONArray("segments").toString());
            bookmarkEntity.setNotes(annotationJSON.getString("selected-text"));
            bookmarkEntity.setCreatedDate(AppUtils.parseDate(annotationJSON.getJSONObject("createdDate").getString("$date"), format));
            list.add(bookmarkEntity);
        }
    }

    /**
     * Shows the message when the list is null or empty; called after loads and when the adapter
     * reports a data change.
     */
    public void updateEmptyState() {
        if (bookmarks != null && bookmarks.size() > 0)
            emptyMessage.setVisibility(View.GONE);
        else
            emptyMessage.setVisibility(View.VISIBLE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments bookId stays null.
            bookId = bundle.getString("BOOK_ID_EXIST");
        }
        // Loads only when the list is empty, so a recreated view over bookmarks already held
        // reuses them and just hides the progress bar.
        if (bookmarks.size() == 0)
            loadBookmarks();
        else
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.annotations_fragment, parent, false);
        emptyMessage = v.findViewById(IdRes.no_data_message);
        RecyclerView recyclerView = v.findViewById(IdRes.annotations_recycler_view);
        progressBar = v.findViewById(IdRes.annotation_progress_bar);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts on the current list, and later loads hand it a new list through
        // updateList.
        recyclerView.setAdapter(adapter = new BookmarkAdapter(context, bookmarks, this));
        return v;
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask does not call onPostExecute, so a late result cannot reach the
        // views being destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void openPage(String pageIndex) {
        // The host must be an AnnotationsActivity2, otherwise this cast throws ClassCastException.
        AnnotationsActivity2 activity = (AnnotationsActivity2) getActivity();
        activity.openPage(pageIndex);
    }

    @Override
    public void onBookmarkSelected(BookmarkEntity bookmarkEntity) {
        // GO_TO_PAGE carries the document id held in courseId, and SEGMENTS the segments JSON held
        // in itemTitle, added only when non-empty; the result code is 1.
        Intent bookmark = new Intent();
        bookmark.putExtra("GO_TO_PAGE", bookmarkEntity.getCourseId());
        if (bookmarkEntity.getItemTitle() != null && !bookmarkEntity.getItemTitle().isEmpty()) {
            bookmark.putExtra("SEGMENTS", bookmarkEntity.getItemTitle());
        }
        getActivity().setResult(1, bookmark);
        getActivity().finish();
    }

    @Override
    public void onDataChanged() {
        updateEmptyState();
    }
}
