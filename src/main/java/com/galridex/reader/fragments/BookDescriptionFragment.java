/*
 * Shows the HTML description of a store item in a WebView. onCreateView finds the views, and
 * onActivityCreated reads ITEM_WEB_URL and ITEM_TYPE, then either redisplays a description kept in
 * the saved state or starts a DescriptionLoadTask. The task requests the endpoint that matches the
 * item type, parses the first data entry into a BookEntity, and on the UI thread loads its
 * description or a localized "no data" message. description is written by the task and saved in
 * onSaveInstanceState, so a recreated view can show it again without another request.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import api.ApiClient;
import api.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

/*
 * Fragment for showing description of a book listed on the store
 */

public class BookDescriptionFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar;

    private BookEntity bookEntity;
    /**
     * Null unless the session enables a default country code; only then is it sent as an option
     * and passed to the parser.
     */
    private String country;

    /**
     * The item identifier, URL-encoded and appended to the description endpoint.
     */
    private String webUrl = "";
    /**
     * Chooses the endpoint in loadDescription.
     */
    private String itemType = "";
    /**
     * The last description shown, empty until a load succeeds.
     */
    private String description = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SessionUtility sessionUtility = SessionUtility.getInstance(getActivity());
        if (sessionUtility.isDefaultCountryCodeEnabled()) {
            country = sessionUtility.getCountryCode();
        }

        // Get arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            webUrl = arguments.getString("ITEM_WEB_URL");
            itemType = arguments.getString("ITEM_TYPE");
        }

        // Check for saved instance; the saved description is what gets shown
        String savedDescription = savedInstanceState != null ? savedInstanceState.getString("DESCRIPTION") : null;
        // An empty saved description counts as absent, so a new load runs instead.
        if (savedDescription != null && savedDescription.length() > 0) {
            description = savedDescription;
            // Loaded with a null base URL as UTF-8 HTML.
            webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
        } else {
            new DescriptionLoadTask().execute(webUrl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its field values across configuration changes, while
        // onCreateView still runs again and rebinds webView and progressBar.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(LayoutRes.bookstore_book_description_fragment, container, false);

        webView = (WebView) viewRoot.findViewById(IdRes.bookstore_book_description_textview);
        progressBar = (ProgressBar) viewRoot.findViewById(IdRes.description_progress_bar);

        return viewRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DESCRIPTION", description);
    }

    private class DescriptionLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return loadDescription(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showDescription(result);
        }

        private String loadDescription(String... params) {
            String response = "";
            String url = "";

            ApiResponse res = new ApiResponse("", AppUtils.defaultResponseCode);
            Map<String, String> options = new HashMap<String, String>();
            try {

                if (country != null) {
                    options.put("country", country);
                }

                // eBooks, assessments, packages and videos map to their own path, compared
                // case-insensitively; any other type leaves url empty, so the path is only the
                // encoded identifier.
                if (itemType.equalsIgnoreCase("eBooks")) {
                    url = "books/description/";
                } else if (itemType.equalsIgnoreCase("assessments")) {
                    url = "assessments/description/";
                } else if(itemType.equalsIgnoreCase("packages")) {
                    url = "packages/description/";
                } else if(itemType.equalsIgnoreCase("videos")) {
                    url = "videos/description/";
                }
                // URLEncoder escapes the identifier for use in a path segment, e.g. "a b" becomes
                // "a+b".
                res = ApiClient.getWithSession(url + URLEncoder.encode(params[0], "UTF-8"), options);
            } catch (IllegalStateException | IOException ex) {
                ex.printStackTrace();
            }

            if (res.getStatusCode() == 200) {
                try {
                    JSONObject jsonObj = new JSONObject(res.getBody());
                    // Only the first element of "data" is used; an empty array throws and yields
                    // "false".
                    JSONObject bookJson = jsonObj.getJSONArray("data").getJSONObject(0);
                    bookEntity = AppUtils.parseBook(bookJson, itemType, country);
                    response = "true";
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    response = "false";
                }
            } else {
                response = "false";
            }
            return response;
        }

        private void showDescription(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                description = bookEntity.getDescription();
                // Null, empty, or a literal "{}" description is shown as the localized no-data
                // text.
                if (description == null || description.length() <= 0 || description.equals("{}")) {
                    webView.loadDataWithBaseURL(null, ApplicationLevel.getInstance().getLocalizedString(StringRes.no_data_found,"no_data_found"), "text/html", "UTF-8", null);
                } else {
                    webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
                }
            } else {
                // A failed load shows the same no-data text instead of an error message.
                webView.loadDataWithBaseURL(null, ApplicationLevel.getInstance().getLocalizedString(StringRes.no_data_found,"no_data_found"), "text/html", "UTF-8", null);
            }
        }

    }

}
