/*
 * Shows a store package's courses or e-books in a grid, chosen by the "ITEM_TYPE" argument.
 * onCreateView builds the grid, and onActivityCreated attaches a BookAdapter over the books list
 * and starts LoadBooksTask when that list is empty. The task builds entities on a background
 * thread into its own list, and showBooks appends them to books and passes the list to the adapter
 * on the main thread. onDestroyView drops the view, clears the list and cancels the load.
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
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ConfigKey;

import adapters.BookAdapter;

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

/**
 * Lists the courses or e-books of a store package.
 */
public class BookstoreBooksFragment extends Fragment {

    public Activity activity;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    /**
     * The list of this tab (a package's courses and its eBooks are two tabs at once);
     * onDestroyView clears it and the load task appends to it.
     */
    public ArrayList<BookEntity> books = new ArrayList<>();
    /**
     * Copied from the activity's static PACKAGE_ID when the fragment is constructed, so later
     * changes to that field do not reach this instance.
     */
    String packageId = StorePackageDetailActivity.PACKAGE_ID;
    LoadBooksTask loadTask;
    private BookAdapter adapter;
    /**
     * "courses" or "eBooks", compared ignoring case, selects both the endpoint and the field
     * mapping in LoadBooksTask.
     */
    private String itemType;

    public BookstoreBooksFragment() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null && bundle.containsKey("ITEM_TYPE")) {
            itemType = bundle.getString("ITEM_TYPE");
        }
        // The adapter is given the same books list that the load task appends to.
        adapter = new BookAdapter(activity, books, itemType);
        recyclerView.setAdapter(adapter);

        // A non-empty list means an earlier load already filled it, so the request is skipped and
        // only the spinner is hidden.
        if (books.size() == 0) {
            loadTask = new LoadBooksTask();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutRes.bookstore_books_fragment, container, false);
        recyclerView = (RecyclerView) v.findViewById(IdRes.bs_books_gridview);
        progressBar = (ProgressBar) v.findViewById(IdRes.bookstore_progress_bar);

        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        RecyclerView.LayoutManager grdiLaoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(IntegerRes.assessment_catagory_columns));
        recyclerView.setLayoutManager(grdiLaoutManager);

        return v;
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        // Clearing the list makes the next view start a fresh load.
        books.clear();
        if(loadTask != null) loadTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Fetches a package's items for the current itemType; doInBackground runs fetchBooks and
     * onPostExecute runs showBooks.
     */
    private class LoadBooksTask extends AsyncTask<String, Void, String> {

        private final ArrayList<BookEntity> parsedBooks = new ArrayList<>();

        /**
         * Always returns null; results reach the UI only through the list.
         */
        protected String fetchBooks(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
            Map<String, String> reqParams = new HashMap<String, String>();

            // Only the two itemType values give a path; the per-entry mapping below branches on
            // the same values.
            String API_PATH = null;
            if(itemType.equalsIgnoreCase("courses")) {
                API_PATH = "/packages/" + params[0] + "/courses";
            } else if(itemType.equalsIgnoreCase("eBooks")) {
                API_PATH = "/packages/" +   params[0] + "/books";
            }


            try {
                response = ApiClient.getWithSession(API_PATH, reqParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any status other than 200, including the default response after an exception, leaves
            // parsedBooks empty.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(response.getBody());
                    JSONArray dataArr = jObj.getJSONArray("data");
                    int docsCount = dataArr.length();
                    for (int i = 0; i < docsCount; i++) {
                        BookEntity entity = new BookEntity();
                        JSONObject docsObj = dataArr.getJSONObject(i);
                        // Each entry's details sit under "galridex:resource"; a missing resource
                        // object or title throws JSONException and ends the loop.
                        JSONObject resourceObj = docsObj.getJSONObject("galridex:resource");
                        entity.setTitle(resourceObj.getString("galridex:title"));

                        if(itemType.equalsIgnoreCase("courses")) {
                            // Courses use the outer document's "_id" both as the id and in the
                            // cover URL, built as base URL + "courses/" + id + "/cover". E-books
                            // below use the resource's "id" with "books/" instead.
                            entity.setBookId(docsObj.getString("_id"));
                            // The course subject category goes into the publisher field; optString
                            // gives "" when the key is absent.
                            entity.setPublisher(resourceObj.optString("galridex:subject-category", ""));
                            entity.setThumbnailUrl(AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "courses/" + docsObj.getString("_id") + "/cover");
                        }  else if(itemType.equalsIgnoreCase("eBooks")) {
                            entity.setBookId(resourceObj.getString("id"));
                            entity.setAuthor(resourceObj.optString("galridex:authors",""));
                            entity.setPublisher(resourceObj.optString("galridex:publisher",""));
                            entity.setThumbnailUrl(AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "books/" + resourceObj.getString("id") + "/cover");
                        }

                        // Every item gets the price "0".
                        entity.setPrice("0");

                        // Runs on the background thread and appends to the task's own list, so entries
                        // added before a JSON error stay in it.
                        parsedBooks.add(entity);
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the main thread. It appends rather than replaces, and the adapter is updated
         * only when the list ends up non-empty.
         */
        protected void showBooks(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            books.addAll(parsedBooks);
            if (books != null && books.size() > 0) {
                adapter.setBooks(books);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchBooks(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showBooks(result);
        }
    }


}
