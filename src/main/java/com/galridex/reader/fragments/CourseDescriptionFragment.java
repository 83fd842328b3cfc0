/*
 * Shows one course item's description as HTML in a nested WebView. onCreateView keeps the WebView,
 * and onActivityCreated configures it, reads the raw CSS into cssStyle and installs the link and
 * fullscreen-video clients. It then either fetches the description from the server through
 * loadDescription, when the arguments mark the item as downloaded, or renders a local page at
 * once. Both paths wrap the body in the same head carrying cssStyle, so the CSS must be read
 * before either render. onDestroyView clears the shared SessionInfo singleton.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ConfigKey;
import com.galridex.reader.utility.SessionInfo;

import api.ApiClient;
import api.ApiResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import resources.IdRes;
import resources.LayoutRes;
import resources.RawResources;
import resources.StringRes;

public class CourseDescriptionFragment extends Fragment {

    /**
     * Assigned in onCreateView; it must be set before onActivityCreated configures it and before
     * any onPostExecute renders into it.
     */
    private NestedWebView webView;
    /**
     * Holds a complete style element built in onActivityCreated; stays null if reading the raw
     * resource throws.
     */
    String cssStyle = null;
    /**
     * Captured from the singleton in onActivityCreated and cleared in onDestroyView.
     */
    private SessionInfo courseSession;

    /**
     * Runs the request off the main thread and returns either description HTML or one of the
     * markers "no_internet", "false" or "Auth token do not match"; onPostExecute maps any marker,
     * or an empty result, to a fixed "No description found." page.
     */
    private void loadDescription(final String courseId, final String itemId, final boolean isSample) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // Starts with an empty body and the default code; one of the branches below
                    // always replaces it unless the call throws.
                    ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultResponseCode);
                    Map<String, String> parameterMap = new HashMap<String, String>();
                    try {
                        String url;
                        // Sample items use the preview endpoint with no parameters, while full
                        // items add apiVersion=2 and go through the session-checked call; for
                        // course "c1" and item "v9" the full path is "courses/c1/videos/v9/get".
                        if (isSample) {
                            url = "preview/courses/" + courseId + "/videos/" + itemId + "/get";
                            apiResponse = ApiClient.getWithSession(url, parameterMap);
                        } else {
                            url = "courses/" + courseId + "/videos/" + itemId + "/get";
                            parameterMap.put("apiVersion", "2");
                            apiResponse = ApiClient.getWithSessionCheck(url, parameterMap, true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }
                    // Checked before the status code, so this body is reported as its own marker
                    // whatever the status.
                    if (apiResponse.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }
                    if (apiResponse.getStatusCode() == 200) {
                        String body = apiResponse.getBody();
                        String html = "";
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            // A missing resource object throws and yields "false"; a missing
                            // description field yields "", which onPostExecute also treats as no
                            // description.
                            JSONObject dataJSONObject = jsonObject.getJSONObject("galridex:resource");
                            html = dataJSONObject.optString("galridex:description", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                        return html;

                    } else {
                        return "false";
                    }
                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String html) {

                super.onPostExecute(html);
                if (html.isEmpty() || html.equalsIgnoreCase("no_internet") || html.equalsIgnoreCase("false") || html.equalsIgnoreCase("Auth token do not match")) {
                    webView.loadDataWithBaseURL(AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()), "<html><body>" + "No description found." + "</body></html>", "text/html", "UTF-8", null);
                } else {

                    // The server HTML goes into the body unchanged, behind a viewport meta and the
                    // CSS block.
                    String pageWithCSS = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + cssStyle + "\n</head>" + "<body>" + html + "</body></html>";

                    String baseUrl = ApplicationLevel.getInstance().getBaseUrl();
                    if (! baseUrl.contains("http" ) ) {
                        baseUrl = "https://" + baseUrl;
                    }

                webView.loadDataWithBaseURL(baseUrl, pageWithCSS, "text/html", "UTF-8", null);
                }
            }
        }.execute(null, null, null);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on JavaScript, file access and mixed-content compatibility, and turns off caching
        // so each load goes to the network.
        WebSettings settings_question = webView.getSettings();
        settings_question.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings_question.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings_question.setJavaScriptEnabled(true);
        settings_question.setAllowFileAccess(true);
        settings_question.setAllowFileAccessFromFileURLs(true);
        settings_question.setLoadsImagesAutomatically(true);
        settings_question.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings_question.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        try {
            InputStream raw = getResources().openRawResource(RawResources.course_activity_css);
            // Sizes the buffer from available() and fills it with one read of the whole raw
            // resource.
            byte[] bytes = new byte[raw.available()];
            raw.read(bytes);
            cssStyle = new String(bytes);
            cssStyle = "<style type=\"text/css\">\n\n" + cssStyle + "\n\n</style>";

            // The regex matches a backslash followed by a double quote and swaps each pair for the
            // HTML entity.
            cssStyle = cssStyle.replaceAll("\\\\\"", "&quot;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the helper takes the URL it returns true and the WebView does not navigate;
                // otherwise the default handling applies.
                if (AppUtils.handleExternalUrl(url, requireContext())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new CustomViewChromeClient());

        // Empty ids and false flags stand when no arguments were supplied.
        String courseId = "";
        String videoId = "";
        String pageData;
        boolean isSample = false;
        Bundle extras = getArguments();

        boolean isItemDownloaded = false;
        if (extras != null) {
            courseId = extras.getString("COURSE_ID");
            videoId = extras.getString("ITEM_ID");
            isSample = extras.getBoolean("IS_SAMPLE");
            isItemDownloaded = extras.getBoolean("IS_ITEM_DOWNLOADED");
        }
        this.courseSession = SessionInfo.getInstance();
        String name = "";
        // A name is only taken from the session when both stored session values equal the argument
        // ids; otherwise it stays "".
        if (this.courseSession.getUserId() != null && courseId != null && this.courseSession.getToken() != null && videoId != null) {
            if (this.courseSession.getUserId().equals(courseId) && this.courseSession.getToken().equals(videoId)) {
                name = SessionInfo.getInstance().getUserName();
            }
        }
        // Downloaded items fetch their description from the server; all others render locally
        // without any request.
        if (isItemDownloaded) {
            loadDescription(courseId, videoId, isSample);
        } else {
            // An empty name falls back to the localized "nodescavailable" string as the page body.
            if (name != null && name.isEmpty()) {
                pageData = ApplicationLevel.getInstance().getLocalizedString(StringRes.nodescavailable, "nodescavailable");
            } else {
                pageData = name;
            }

            String pageWithCSS = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + cssStyle + "\n</head>" + "<body>" + pageData + "</body></html>";
            String baseUrl = ApplicationLevel.getInstance().getBaseUrl();
            if (! baseUrl.contains("http" ) ) {
                baseUrl = "https://" + baseUrl;
            }

            webView.loadDataWithBaseURL(baseUrl, pageWithCSS, "text/html", "UTF-8", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.plain_webview, container, false);
        webView = (NestedWebView) rootView.findViewById(IdRes.webview);
        // Sets UTF-8 as the default text encoding before any content is loaded.
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setNestedScrollingEnabled(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the shared session object, so every other user of SessionInfo sees the cleared
        // state afterwards.
        if (courseSession != null) {
            courseSession.clear();
        }
        super.onDestroyView();
    }

    // Shows fullscreen video views on top of the activity's decor view.
    private class CustomViewChromeClient extends WebChromeClient {

        /**
         * Non-null exactly while a fullscreen view is attached to the decor view.
         */
        private View customView;
        private CustomViewCallback customViewCallback;
        /**
         * Orientation and system UI flags captured on show and restored on hide.
         */
        private int savedOrientation;
        private int savedSystemUiVisibility;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(getResources(), 2130837573);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);
            customView = null;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            getActivity().setRequestedOrientation(savedOrientation);
            // The WebView is told the view is gone only after the activity's UI state has been
            // restored.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is already displayed hides the current view and does
            // not show the new one.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            // Saves the current UI flags and orientation before they change, so onHideCustomView
            // can put them back.
            savedSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getActivity().getRequestedOrientation();
            customViewCallback = callback;
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Applies a fixed set of system UI flags, which onHideCustomView reverts to the saved
            // value.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }
}
