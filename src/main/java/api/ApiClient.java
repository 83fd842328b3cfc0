/*
 * Sends HTTPS GET, form POST and multipart POST requests to the configured API base URL and
 * returns each body with its status code as an ApiResponse. Most requests append the organisation,
 * user, auth token, client and version fields held by the application singleton, so login must
 * have filled them first. login posts the stored credentials through postForm and writes the new
 * ids and tokens back to that singleton and to the session store. getWithSession and postForm look
 * for the literal body "Session time out", call login and resend the request once with the fresh
 * token. A 503 answer opens the maintenance screen and yields null, and the static loggingIn flag
 * lets concurrent callers wait for a running login instead of starting another.
 */
package api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ConfigKey;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.LogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static HTTPS helpers for the app's API. Requests carry the current session's
 * credentials and log in again when the server answers "Session time out".
 */
public abstract class ApiClient {

    /**
     * Set by login for its whole run and cleared in its finally block; volatile so the polling
     * loops in ensureLoggedIn and getWithSessionCheck, running on other threads, see the change
     * without locking.
     */
    private static volatile boolean loggingIn = false;
    /**
     * Read by the hostname verifier in postForm during the TLS handshake, not when that verifier
     * is created.
     */
    private static boolean skipHostCheck = false;
    /**
     * Connect timeout in milliseconds for every request except openStream, which uses 5000; no
     * read timeout is set, so only connection setup is bounded.
     */
    private static int timeoutMillis = 10000;

    /**
     * Credentials count as missing when either the user id or the auth token is empty; the caller
     * then either waits for a login already in progress or runs one itself. The result is true on
     * every path, including a failed login, so it does not report whether login succeeded.
     */
    public static boolean ensureLoggedIn() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (app.getUserId().equals("") || app.getAuthToken().equals("")) {
            if (loggingIn) {
                // Another login is in progress; wait until it has set a token or finished
                while (loggingIn && app.getAuthToken().equals("")) {
                    try {
                        // Polls every 2000 ms; the loop ends when login sets a non-empty token or
                        // clears loggingIn in its finally block, so a failed login still releases
                        // the waiters. An interrupt is printed and polling continues.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Resets the shared flag after the wait; login also clears it itself.
                loggingIn = false;
                return true;
            } else {
                try {
                    // A JSONException from a malformed login reply is printed and swallowed; login
                    // has already reset loggingIn by then.
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    // The returned stream has already been closed.
    public static InputStream openStream(URL url) {

        // Opens a GET with a 5000 ms connect timeout and no session fields; the verifier set below
        // accepts a host only when the configured base URL string contains that hostname and the
        // platform default verifier also accepts the certificate.
        HttpsURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            conn.setHostnameVerifier((hostname, session) ->
                    AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

            // connect() performs the handshake, so the verifier runs here; a refused host or a
            // timeout raises an IOException that is printed and leaves is null.
            conn.connect();

            is = conn.getInputStream();

        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // This finally block closes the stream and disconnects before the return, so a
            // non-null result only shows that the connection opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (conn != null) conn.disconnect();
        }

        return is;
    }

    /**
     * Builds a GET query from the caller's map plus six session fields and returns the raw body
     * bytes. Any code other than 200 reads the error stream instead, and the status is not
     * returned, so an error body comes back in the same form as a success.
     */
    public static byte[] fetchBytes(String urlPath, Map<String, String> params) throws IOException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        final String baseurl = AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name());

        // These puts write into the caller's map, which must therefore be mutable, and overwrite
        // entries with the same keys. Every value must be non-null, because each one is passed to
        // URLEncoder.encode without a check.
        params.put("orgId", app.getOrgId());
        params.put("userId", app.getUserId());
        params.put("authToken", app.getAuthToken());
        params.put("mobile", "mobile");
        params.put("os", "android");
        params.put("version", app.getVersion());

        // Each pair ends with "&", so the URL keeps a trailing "&"; for params {a=1} the query
        // reads "?a=1&orgId=...&", with the pairs in the map's iteration order.
        StringBuilder sb = new StringBuilder(baseurl + urlPath);
        sb.append("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }
        // Only the part before "?" is logged, so the token and user id in the query stay out of
        // the log.
        LogUtil.logWarning("URL=======", sb.substring(0, sb.indexOf("?")));

        URL url = new URL(sb.toString());

        HttpsURLConnection httpsURLConnection = null;
        byte[] finalResponse = null;

        try {
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setConnectTimeout(timeoutMillis);
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("Accept-Charset", "UTF-8");

            httpsURLConnection.setHostnameVerifier((hostname, session) ->
                    AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

            // getResponseCode sends the request and blocks for the status line; an IOException
            // propagates to the caller after the finally block disconnects.
            int responseCode = httpsURLConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                finalResponse = IOUtils.toByteArray(httpsURLConnection.getInputStream());
            } else {
                finalResponse = IOUtils.toByteArray(httpsURLConnection.getErrorStream());
            }
        } finally {
            if (httpsURLConnection != null) httpsURLConnection.disconnect();
        }

        return finalResponse;
    }

    /**
     * Sends an authenticated GET and returns body and code, logging in again once when the body is
     * exactly "Session time out". A 503 opens the maintenance screen and returns null, so callers
     * must check for null.
     */
    public static ApiResponse getWithSession(String urlPath, Map<String, String> params) throws IOException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        String baseurl = AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name());
        // Paths containing "t/api/" go to the base URL with its "readerapi/" segment removed; a
        // base ending in ".../readerapi/" with the path "t/api/list" gives ".../t/api/list".
        if (urlPath.contains("t/api/")) {
            baseurl = baseurl.replace("readerapi/", "");
        }

        params.put("orgId", app.getOrgId());
        params.put("userId", app.getUserId());
        params.put("authToken", app.getAuthToken());
        params.put("mobile", "mobile");
        params.put("os", "android");
        params.put("version", app.getVersion());

        StringBuilder sb;
        // A path starting with "http" is used as the whole URL, and the base is ignored.
        if (urlPath.startsWith("http")) {
            sb = new StringBuilder(urlPath);
            sb.append("?");
        } else {
            sb = new StringBuilder(baseurl + urlPath);
            sb.append("?");
        }
        // Null values are skipped here, so a session field the singleton returns as null is simply
        // left out of the query.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue())).append("&");
            }
        }
        LogUtil.logWarning("URL=======", sb.substring(0, sb.indexOf("?")));

        HttpsURLConnection httpsURLConnection = null;
        String finalResponse = "";

        try {
            URL url = new URL(sb.toString());
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setConnectTimeout(timeoutMillis);
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
            // Accepts the host of either the full base URL or the base with "readerapi/" removed,
            // matching both targets chosen above; the platform verifier must also pass.
            httpsURLConnection.setHostnameVerifier((hostname, session) ->
                    (AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).replace("readerapi/", "").contains(hostname)
                            || AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname))
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

            int responseCode = httpsURLConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // Error bodies are read as text too, so any status other than 200 or 503 still
                // returns an ApiResponse carrying that code.
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getInputStream(), StandardCharsets.UTF_8));
                finalResponse = IOUtils.toString(rd);
            } else if (responseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                showMaintenance();
                return null;
            } else {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getErrorStream(), StandardCharsets.UTF_8));
                finalResponse = IOUtils.toString(rd);
            }

            LogUtil.logDebug("URL=======Response", finalResponse);

            // Only an exact match triggers the retry; the test is on the body, not the status
            // code, so it applies to success and error bodies alike.
            if (finalResponse.equals("Session time out")) {
                try {
                    // login replaces the token in the app singleton, or leaves it empty on
                    // failure; the next two lines copy the new values into the map so the resend
                    // does not reuse the expired token.
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("authToken", app.getAuthToken());
                params.put("userId", app.getUserId());

                // Uses the same target as the first request, including the "t/api/" adjustment
                // already stored in baseurl.
                StringBuilder sb2 = new StringBuilder(urlPath.startsWith("http") ? urlPath : baseurl + urlPath);
                sb2.append("?");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        sb2.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue())).append("&");
                    }
                }

                url = new URL(sb2.toString());
                // The retry opens its own connection; the finally block disconnects whichever
                // connection the variable holds last.
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setConnectTimeout(timeoutMillis);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                httpsURLConnection.setHostnameVerifier((hostname, session) ->
                        AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname)
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

                // The retry body is not checked again for "Session time out", so each call makes
                // at most one login.
                int retryResponseCode = httpsURLConnection.getResponseCode();
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getInputStream(), StandardCharsets.UTF_8));
                finalResponse = IOUtils.toString(rd);
                return new ApiResponse(finalResponse, retryResponseCode);
            }

            return new ApiResponse(finalResponse, responseCode);
        } finally {
            if (httpsURLConnection != null) httpsURLConnection.disconnect();
        }
    }

    /**
     * When shouldCheckLoggedIn is true and the user id or token is empty, this waits for the
     * running login or starts one, then always delegates to getWithSession; with false it behaves
     * exactly like getWithSession.
     */
    public static ApiResponse getWithSessionCheck(String urlPath, Map<String, String> params, boolean shouldCheckLoggedIn) throws IOException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (shouldCheckLoggedIn && (app.getUserId().equals("") || app.getAuthToken().equals(""))) {
            if (loggingIn) {
                // Same 2000 ms polling as ensureLoggedIn; it ends once a token is set or the login
                // finishes.
                while (loggingIn && app.getAuthToken().equals("")) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                loggingIn = false;
                return getWithSession(urlPath, params);
            } else {
                try {
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return getWithSession(urlPath, params);
    }

    /**
     * Plain GET of a complete URL: no session fields are added and no session-timeout retry is
     * made, but a 503 still opens the maintenance screen and returns null.
     */
    public static ApiResponse getUrl(String urlString) throws IOException {
        // The whole URL is logged, query included, since this method adds nothing to it.
        LogUtil.logWarning("URL=======", urlString);
        URL url = new URL(urlString);
        HttpsURLConnection httpsURLConnection = null;
        String finalResponse = "";

        try {
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setConnectTimeout(timeoutMillis);
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("Accept-Charset", "UTF-8");

            // The host must still appear in the configured base URL, so a URL on any other host
            // fails the handshake with an IOException.
            httpsURLConnection.setHostnameVerifier((hostname, session) ->
                    AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

            int responseCode = httpsURLConnection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getInputStream(), StandardCharsets.UTF_8));
                finalResponse = IOUtils.toString(rd);
            } else if (responseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                showMaintenance();
                return null;
            } else {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getErrorStream(), StandardCharsets.UTF_8));
                finalResponse = IOUtils.toString(rd);
            }

            return new ApiResponse(finalResponse, responseCode);
        } finally {
            if (httpsURLConnection != null) httpsURLConnection.disconnect();
        }
    }

    /** Fetches the logged-in user's data again and stores it as the session's user JSON. */
    public static void refreshUserData() throws JSONException {
        // An empty mutable map lets getWithSession add the session fields. Only a 200 reply is
        // stored; parsing it into a JSONObject and back throws JSONException for a non-object
        // body, leaving the stored JSON unchanged. An IOException is printed and swallowed.
        try {
            ApiResponse response = getWithSession("user/getById", new HashMap<>());
            if (response != null && response.getStatusCode() == 200) {
                SessionUtility.getInstance(ApplicationLevel.getInstance()).setUserJson(new JSONObject(response.getBody()).toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the login POST answers 200 and the reply holds "_id", "userId" and
     * "authToken"; if one of these is missing, a JSONException leaves this method after the flag
     * is cleared. The other reply fields are optional.
     */
    public static boolean login() throws JSONException {
        // Raised before any other work so that callers checking loggingIn wait instead of starting
        // a second login.
        loggingIn = true;

        // Placeholder kept if postForm throws; its code comes from AppUtils.defaultResponseCode.
        ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultResponseCode);
        ApplicationLevel app = ApplicationLevel.getInstance();

        Map<String, String> params = new HashMap<>();
        SessionUtility sessionUtility = SessionUtility.getInstance(app.getApplicationContext());

        HashMap<String, String> map = sessionUtility.getCredentialsMap();


        // Clearing both tokens keeps the waiting loops polling until a new token is set, and makes
        // postForm below send an empty authToken with the login request.
        app.setAuthToken("");
        app.setMicroserviceAuthToken("");
        boolean ssoLogin = false;

        // The credential source is chosen in this order: the stored SSO flag, then an empty group
        // or "EmailPass" (case ignored) for email and password, then "otp" (case sensitive) with
        // phone and login token. Any other group sends the stored second email with the login
        // token.
        if (sessionUtility.getResponseFlagOr("ssoEnabled", false)) {
            params.put("email", sessionUtility.getSsoToken());
            params.put("password", "");
            params.put("group", "SSOTOKEN");
            ssoLogin = true;
        } else if (TextUtils.isEmpty(sessionUtility.getGroup()) || sessionUtility.getGroup().equalsIgnoreCase("EmailPass")) {
            params.put("email", map.get("email"));
            params.put("password", map.get("password"));
        } else if (sessionUtility.getGroup().equals("otp")) {
            params.put("group", "otp");
            // The phone is sent only when it has at least five characters: "1234" is left out,
            // "12345" is sent.
            if(sessionUtility.getPhone().length() >=5 ){
                params.put("phone", sessionUtility.getPhone());
            }
            params.put("loginToken", sessionUtility.getUserJsonString("loginToken"));
        } else {
            params.put("email", sessionUtility.getEmail2());
            params.put("loginToken", sessionUtility.getUserJsonString("loginToken"));
        }

        params.put("app", "android");
        params.put("deviceId", AppUtils.getDeviceId(app.getApplicationContext()));
        params.put("model", app.getDeviceModel());
        params.put("osversion", app.getOsVersion());

        // pubId is added only when the stored institute value is non-empty.
        if (sessionUtility.getInstituteLoginPubId().length() > 0)
            params.put("pubId", sessionUtility.getInstituteLoginPubId());

        try {
            // postForm adds orgId, userId and the now-empty authToken, and returns null on a 503,
            // which the check below treats as failure.
            apiResponse = ApiClient.postForm("login", params);
        } catch (IOException ex) {
            ex.printStackTrace();
        }


        boolean loginSuccessful = false;

        try {
            if (apiResponse != null && apiResponse.getStatusCode() == 200) {

                String userEmail = "";
                JSONObject jsonObject = new JSONObject(apiResponse.getBody());


                if (jsonObject.has("userEmail")) userEmail = jsonObject.getString("userEmail");

                // Ids and tokens go into the app singleton, so requests built after this point
                // carry the new values.
                app.setObjectId(jsonObject.getString("_id"));
                app.setUserId(jsonObject.getString("userId"));
                app.setAuthToken(jsonObject.getString("authToken"));
                app.setCommunityToken(jsonObject.optString("communityToken"));
                app.setMicroserviceAuthToken(jsonObject.optString("microserviceAuthToken"));

                sessionUtility.setEmail2(userEmail);

                Log.d("ApiClient", "doLoginTask: " + userEmail);

                // SSO logins store an empty password; other logins store the password read from
                // the credentials map at the start of the call.
                if (ssoLogin) {
                    sessionUtility.saveLoginDetails(userEmail, "", jsonObject.optString("phone", ""), "", app.getUserId(), app.getAuthToken());
                } else {
                    sessionUtility.saveLoginDetails(userEmail, map.get("password"), jsonObject.optString("phone", ""), "", jsonObject.getString("userId"),
                            jsonObject.getString("authToken"));
                }


                loginSuccessful = true;

            }
        } finally {
            // Runs on success, on failure and on JSONException alike, releasing any thread that
            // polls loggingIn.
            loggingIn = false;
        }

        return loginSuccessful;
    }

    /**
     * Sends params as a form-encoded POST body and returns body and code, or null on a 503 from
     * either attempt. The caller's map gains the session fields: an existing "mobile" value is
     * kept, while the other session keys are overwritten.
     */
    public static ApiResponse postForm(String urlPath, Map<String, String> params) throws IOException {
        ApiResponse finalResponse = null;

        ApplicationLevel app = ApplicationLevel.getInstance();
        String baseurl = AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name());

        if (urlPath.contains("t/api/")) {
            baseurl = baseurl.replace("readerapi/", "");
        }


        params.put("orgId", app.getOrgId());
        params.put("userId", app.getUserId());
        params.put("authToken", app.getAuthToken());

        if (!params.containsKey("mobile")) {
            params.put("mobile", "mobile");
        }

        params.put("os", "android");
        params.put("version", app.getVersion());

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                String value = entry.getValue().trim(); // Remove leading/trailing spaces

                // A leading '+' is sent as %2B, spaces as %20
                String encodedValue;
                if (value.startsWith("+")) {
                    // Values are trimmed and null values skipped; " +91 98 " becomes "+91 98", the
                    // "+" turns into "%2B", and "91 98" encodes to "91+98" and then to "91%2098",
                    // giving "%2B91%2098".
                    encodedValue = "%2B" + URLEncoder.encode(value.substring(1), "UTF-8").replace("+", "%20");
                } else {
                    encodedValue = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                }

                sb.append(entry.getKey()).append("=").append(encodedValue).append("&");
            }
        }

        // Only key names are logged, never the values.
        LogUtil.logDebug("URL=======Params=== ", params.keySet().toString());

        HttpsURLConnection httpsURLConnection = null;
        String response = "";
        URL url = null;
        try {
            String urlString = urlPath;
            // A full URL replaces the base entirely and raises skipHostCheck; any other path is
            // appended to the base URL chosen above.
            if (urlPath.startsWith("http")) {
                skipHostCheck = true;
            } else {
                urlString = baseurl + urlPath;
            }
            LogUtil.logDebug("URL=======", urlString);
            url = new URL(urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setConnectTimeout(timeoutMillis);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            // Full URLs point outside the API host, so the standard hostname check applies to them
            httpsURLConnection.setHostnameVerifier((hostname, session) -> skipHostCheck
                    ? HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    : AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
            // The body must be written before getResponseCode, because once the response has been
            // requested the connection no longer hands out an output stream.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsURLConnection.getOutputStream(), StandardCharsets.UTF_8);
            outputStreamWriter.write(sb.toString());
            outputStreamWriter.flush();

            int responseCode = httpsURLConnection.getResponseCode();
            BufferedReader rd;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getInputStream(), StandardCharsets.UTF_8));
                response = IOUtils.toString(rd);
            } else if (responseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                showMaintenance();
                return finalResponse;
            } else {
                rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getErrorStream(), StandardCharsets.UTF_8));
                response = IOUtils.toString(rd);
            }

            LogUtil.logDebug("URL=======Response Code === ", responseCode + "");
            LogUtil.logDebug("URL=======Response=== ", response);

            // Same exact-body check as getWithSession; after login only authToken is refreshed in
            // the map, and userId keeps the value added before the login.
            if (response.equals("Session time out")) {
                try {
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("authToken", app.getAuthToken());

                sb = new StringBuilder();

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        // The retry body uses the one-argument encoder without trimming, so a
                        // space in a value is sent as "+" and a "+" as "%2B".
                        sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
                    }
                }

                // The retry reopens the same URL on a new connection, which the finally block then
                // disconnects.
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setConnectTimeout(timeoutMillis);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setHostnameVerifier((hostname, session) ->
                        AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname)
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
                outputStreamWriter = new OutputStreamWriter(httpsURLConnection.getOutputStream(), StandardCharsets.UTF_8);
                outputStreamWriter.write(sb.toString());
                outputStreamWriter.flush();

                responseCode = httpsURLConnection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    rd = new BufferedReader(
                            new InputStreamReader(httpsURLConnection.getInputStream(), StandardCharsets.UTF_8));
                    response = IOUtils.toString(rd);
                } else if (responseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                    showMaintenance();
                    return finalResponse;
                } else {
                    rd = new BufferedReader(
                            new InputStreamReader(httpsURLConnection.getErrorStream(), StandardCharsets.UTF_8));
                    response = IOUtils.toString(rd);
                }
                finalResponse = new ApiResponse(response, responseCode);
                return finalResponse;
            }

            finalResponse = new ApiResponse(response, responseCode);
        } finally {
            if (httpsURLConnection != null) httpsURLConnection.disconnect();
        }
        return finalResponse;
    }

    /**
     * Posts one file and the given text fields as multipart/form-data to the base URL plus
     * urlPath, with session fields in the query string, and returns body and code for every
     * status, including 503.
     */
    public static ApiResponse uploadMultipart(String urlPath, Map<String, String> params,
                                              byte[] fileBytes, String fileName, String contentType) throws IOException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        final String twoHyphens = "--";
        final String lineEnd = "\r\n";
        final String boundary = "*****";

        final String baseurl = AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name());
        StringBuilder paramBuilder = new StringBuilder();
        // The query carries no os field, and its values are appended as they are, without URL
        // encoding.
        paramBuilder.append("?")
                .append("orgId").append("=").append(app.getOrgId()).append("&")
                .append("userId").append("=").append(app.getUserId()).append("&")
                .append("authToken").append("=").append(app.getAuthToken()).append("&")
                .append("mobile").append("=").append("mobile").append("&")
                .append("version").append("=").append(app.getVersion());

        String urlString = baseurl + urlPath + paramBuilder.toString();
        // Only the URL without the query is logged, keeping the token out of the log.
        LogUtil.logWarning("URL=======", baseurl + urlPath);

        URL url = new URL(urlString);
        HttpsURLConnection httpsURLConnection = null;

        try {
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setConnectTimeout(timeoutMillis);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoOutput(true);

            httpsURLConnection.setHostnameVerifier((hostname, session) ->
                    AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpsURLConnection.setRequestProperty("Cache-Control", "no-cache");
            httpsURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(httpsURLConnection.getOutputStream());

            // Body layout: a "--*****" line, the part headers for field "file", a blank line, the
            // raw bytes and a line end, then one text/plain part per entry in params, closed by
            // "--*****--".
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            String filefield = "file";
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + filefield + "\";filename=\""
                    + fileName + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type:" + contentType + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write(fileBytes);
            outputStream.writeBytes(lineEnd);

            // Each field value must be non-null; writeBytes keeps only the low eight bits of every
            // char, so text is sent one byte per character.
            for (String key : params.keySet()) {
                String value = params.get(key);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(value);
                outputStream.writeBytes(lineEnd);
            }

            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            // Closing the stream ends the request body before getResponseCode sends the request
            // and waits for the reply.
            outputStream.close();

            BufferedReader rd;
            int responseCode = httpsURLConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getInputStream(), StandardCharsets.UTF_8));
            } else {
                rd = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getErrorStream(), StandardCharsets.UTF_8));
            }
            String response = IOUtils.toString(rd);
            return new ApiResponse(response, responseCode);
        } finally {
            if (httpsURLConnection != null) httpsURLConnection.disconnect();
        }
    }

    /**
     * Starts the maintenance activity from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK because no calling activity exists. FLAG_ACTIVITY_CLEAR_TASK removes
     * the task's existing activities, leaving the maintenance screen as the only one.
     */
    private static void showMaintenance() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        Context context = app.getApplicationContext();
        Intent intent = new Intent(context, AppMaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
