/*
 * Keeps the signed-in user's session and a wide range of app settings in one private
 * SharedPreferences file, reached through a lazily created singleton bound to the application
 * context. Simple values sit under their own keys. Larger ones are JSON text: user profile,
 * organisation config, recent books, course reports, analytics and validity maps. Methods that use
 * them parse the text, edit it and write the whole string back. The organisation JSON's "response"
 * object is cached in orgResponse when first read or when saveOrganisation runs, and most feature
 * checks read from that cache. Logout and organisation switch blank stored credentials, send a
 * background logout request and start a new screen, while download sync reconciles local files
 * against server-reported device lists.
 */
package com.galridex.reader.utility;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.SwitchOrgActivity;
import com.galridex.reader.entities.MemberShipConfig;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.CartSheet;
import com.galridex.reader.onboarding.activities.LoginActivity;

import app.community.media.AppConfig;
import gg.BookStorage;
import resources.StringRes;
import api.ApiClient;
import api.ApiResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All writes go through the single shared prefsEditor. A commit or apply in any method therefore
 * also flushes puts that another method left pending on the same editor, not only the caller's own
 * changes.
 */
public class SessionUtility {
    /**
     * Assigned only inside getInstance and kept for the life of the process, so the context passed
     * on the very first call is the one every later caller shares.
     */
    private static SessionUtility instance = null;
    /**
     * Application context, used to start LoginActivity and SwitchOrgActivity from outside any
     * activity, which is why those intents need FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Cached "response" object of organisation_json, filled by saveOrganisation or lazily by the
     * org readers. clearSessionForSwitchOrg blanks organisation_json without touching this field,
     * so the cached object stays until saveOrganisation replaces it.
     */
    private JSONObject orgResponse;

    /**
     * Backing store for every key this class reads; getters pass a default that is returned when a
     * key is absent.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Private so that callers obtain the object through getInstance and share one editor and one
     * orgResponse cache.
     */
    private SessionUtility(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app; every key in this class lives in this single
        // file.
        prefs = context.getSharedPreferences("digitalchefhub", Context.MODE_PRIVATE);
        // Created once, so pending puts accumulate on this one editor until some method commits or
        // applies.
        prefsEditor = prefs.edit();
    }

    /**
     * Compares dotted numeric versions segment by segment, and the first differing segment
     * decides. Example: "3.29.1" against "3.28.5" returns true at the second segment, because 29 >
     * 28. A segment that is not a number makes Integer.parseInt throw NumberFormatException, which
     * this method does not catch.
     */
    public static boolean isVersionGreater(String version1, String version2) {
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character and leave no segments.
        List<String> v1Seg = Arrays.asList(version1.split("\\."));
        List<String> v2Seg = Arrays.asList(version2.split("\\."));
        // Only the segments both versions have are compared numerically; the extra tail of the
        // longer one is handled after the loop.
        int n = Math.min(v1Seg.size(), v2Seg.size());

        for(int i = 0; i < n; i++) {
            int num1 = Integer.parseInt(v1Seg.get(i)), num2 = Integer.parseInt(v2Seg.get(i));

            if(num1 > num2) {
                return true;
            } else if(num1 < num2) {
                return false;
            }
        }

        // Equal shared prefix: the longer version wins. So "1.2.0" beats "1.2" even though the
        // extra segment is zero, and two identical strings give false.
        return v1Seg.size() > v2Seg.size();
    }
    /*
     * Function to check if session is active or not
     */
    public boolean isLoggedIn() {
        // Reads Is_logged_in. saveLoginDetails, saveLoginDetailsWithGroup and setLoggedIn set it,
        // and clearSession and clearSessionForSwitchOrg reset it to false. A key that was never
        // written also gives false.
        boolean flag = false;
        flag = prefs.getBoolean("Is_logged_in", false);
        return flag;
    }

    /**
     * Ends the session. It sends a background logout for the current user id if one is known,
     * wipes stored credentials through clearSession, then opens LoginActivity as a new task. The
     * special errorMessage bg_sso_login sets is_logout to false and passes no error text. Any
     * other non-empty text reaches the login screen as ERROR_MESSAGE. errorMessage must not be
     * null, since equals is called on it.
     */
    public void logout(String errorMessage) {

        ApplicationLevel e = ApplicationLevel.getInstance();
        // The logout request is sent only when a non-empty user id is held in memory; otherwise
        // only the local cleanup below runs.
        if (e.getUserId() != null && e.getUserId().length()>0){

            // The id is captured before it is blanked, because LogoutTask runs later on a
            // background thread and still needs the old value for its URL.
            String s = e.getUserId();
            e.setUserId("");
            LogoutTask logoutTask = new LogoutTask();
            // The stored FCM token is passed as well, so LogoutTask can send it to the token
            // endpoint after the logout call.
            logoutTask.execute(s,getFcmPushToken());
        }
        /*
         * actual point of logout and deletion of users data goes on
         */
        this.clearSession();

        /*
         * going back to login activity
         */

        Intent i = new Intent(this.context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setFlags overwrites the whole flag set, so after this line the intent carries
        // FLAG_ACTIVITY_NEW_TASK alone. That flag is required to start an activity from the
        // application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passed as the string "false", not a boolean, so the receiving screen has to read it with
        // getStringExtra.
        i.putExtra("IS_CART_READY", "false");
        // bg_sso_login is a marker, not text to show. It is blanked here so the length check below
        // adds no ERROR_MESSAGE extra.
        if(errorMessage.equals("bg_sso_login")) {
            i.putExtra("is_logout", false);
            errorMessage = "";
        } else i.putExtra("is_logout", true);
        if (errorMessage.length() > 0) {
            i.putExtra("ERROR_MESSAGE", errorMessage);
        }
        this.context.startActivity(i);
        AppConfig.INSTANCE.leaveChannel();
    }

    /**
     * Undoes markFirstLoggedIn; commit writes to disk before returning.
     */
    public void clearFirstLoggedIn() {

        prefsEditor.putBoolean("Is_first_logged_in", false);
        prefsEditor.commit();
    }


    /*
     * function to clear shared preferences
     */
    public void clearSession() {

        // Clears in-memory values on ApplicationLevel and the persisted login keys.
        // organisation_json, recent books, course reports, analytics, validity and the other keys
        // not listed here survive. The user id in memory is not reset here; logout blanks it
        // before calling this method.
        ApplicationLevel e = ApplicationLevel.getInstance();

        e.setAuthToken("");
        e.setEmail("");
        e.setPhone("");

        // Hands removal of stored content to BookStorage.clearAll, using the application context
        // from ApplicationLevel.
        BookStorage.clearAll(e.getApplicationContext());

        // Some keys become "" and others null. putString with null removes the key, so later
        // getString calls return their defaults, which are "" for the keys read in this class.
        prefsEditor.putString("affiliate_json","");
        prefsEditor.putString("sso_token", "");
        prefsEditor.putString("password", null);
        prefsEditor.putString("email", null);
        prefsEditor.putString("group", null);
        prefsEditor.putString("email_2", null);
        prefsEditor.putString("session_auth_tocken", null);
        prefsEditor.putString("user_id", null);
        prefsEditor.putBoolean("Is_logged_in", false);
        prefsEditor.putString("phone", null);
        prefsEditor.putString("user_json", "");
        // Download lists and the server-side device lists are emptied, so the next user starts
        // with no downloaded ids recorded.
        prefsEditor.putString("downloaded_books_id_count", "");
        prefsEditor.putString("downloaded_courses_id_count", "");
        prefsEditor.putString("downloaded_books_id_list", "");
        prefsEditor.putString("downloaded_courses_id_list", "");

        // commit writes synchronously, so the login screen started next sees the cleared values.
        prefsEditor.commit();
    }

    /*
     * function to get users data
     */
    public HashMap getCredentialsMap() {

        // Raw HashMap of the stored credentials and ids. Missing keys come back as "" because of
        // the defaults used below.
        HashMap map = new HashMap<String, String>();

        // The stored password is whatever saveLoginDetails or setPassword produced through
        // CourseDecryptManager.encrypt; it is passed through decrypt of the same class here.
        String encPass = prefs.getString("password", "");

        CourseDecryptManager courseDecryptManager = new CourseDecryptManager();
        String password = courseDecryptManager.decrypt(encPass);

        map.put("password", password);
        map.put("email", prefs.getString("email", ""));
        map.put("session_auth_tocken", prefs.getString("session_auth_tocken", ""));
        map.put("phone", prefs.getString("phone", ""));
        map.put("user_id", prefs.getString("user_id", ""));
        // organisation_id is written by saveOrganisation, not at login, so it is "" until an
        // organisation has been saved.
        map.put("organisation_id", prefs.getString("organisation_id", ""));

        return map;
    }

    /*
     * setter
     */
    public void setLoggedIn(Boolean isLoggedIn) {

        Log.e("setting login ", isLoggedIn.toString());

        // apply writes to disk in the background, unlike most setters here, which commit. Reads
        // through prefs in the same process still see the new value at once.
        prefsEditor.putBoolean("Is_logged_in", isLoggedIn);
        prefsEditor.apply();
    }

    /**
     * Counterpart of clearFirstLoggedIn; isFirstLoggedIn reads this flag with a default of false.
     */
    public void markFirstLoggedIn() {

        prefsEditor.putBoolean("Is_first_logged_in", true);
        prefsEditor.commit();
    }

    public String getOrganisationId() {
        return prefs.getString("organisation_id", "");
    }

    /*
     * setter
     */
    public void saveLoginDetails(String email, String password, String phone, String publishId, String userId, String authToken) {
        // Marks the session active and stores credentials in one commit. user_json,
        // organisation_id and the email_2 key are set by other methods.
        prefsEditor.putBoolean("Is_logged_in", true);

        CourseDecryptManager courseDecryptManager = new CourseDecryptManager();
        // The password is kept only in the form returned by CourseDecryptManager.encrypt;
        // getCredentialsMap reverses it with decrypt.
        String encryptPass = courseDecryptManager.encrypt(password);
        prefsEditor.putString("password", encryptPass);
        prefsEditor.putString("email", email);
        // A null phone or one shorter than five characters is not written, so any previously
        // stored phone stays as it was.
        if (phone != null && phone.length() >= 5) {
            prefsEditor.putString("phone", phone);
        }

        prefsEditor.putString("user_id", userId);
        // publishId is stored as institute_login_pub_id and read back by getInstituteLoginPubId.
        prefsEditor.putString("institute_login_pub_id", publishId);
        prefsEditor.putString("session_auth_tocken", authToken);

        prefsEditor.commit();
    }

    /**
     * Same as saveLoginDetails, but stores a group value instead of a password. A password saved
     * earlier is left in place, not cleared.
     */
    public void saveLoginDetailsWithGroup(String email, String group, String phone, String publishId, String userId, String authToken) {
        prefsEditor.putBoolean("Is_logged_in", true);

        prefsEditor.putString("group", group);
        prefsEditor.putString("email", email);
        if (phone != null && phone.length() >= 5) {
            prefsEditor.putString("phone", phone);
        }

        prefsEditor.putString("user_id", userId);
        prefsEditor.putString("institute_login_pub_id", publishId);
        prefsEditor.putString("session_auth_tocken", authToken);

        prefsEditor.commit();
    }

    /*
     * setter
     */
    public void clearAffiliateJson() {

        // Blanks the record saveAffiliate writes; clearSession and clearSessionForSwitchOrg do the
        // same.
        prefsEditor.putString("affiliate_json", "");
        prefsEditor.commit();
    }

    /**
     * Stores a single affiliate record as JSON: code, type, days and the save time in
     * milliseconds. Each call replaces the previous record. days is stored as given and is not
     * compared with timeStamp anywhere in this class.
     */
    public void saveAffiliate(String affCode, String type, int days) {
        JSONObject affiliateJson = new JSONObject();
        try {
            affiliateJson.put("affCode",affCode);
            affiliateJson.put("type",type);
            affiliateJson.put("days",days);
            affiliateJson.put("timeStamp",System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put threw, the partly filled object is still saved, since the catch only logs.
        prefsEditor.putString("affiliate_json", affiliateJson.toString());
        prefsEditor.commit();
    }

    public String getAffiliateJson() {
        return prefs.getString("affiliate_json","");
    }

    /**
     * sso_token is blanked again by clearSession and clearSessionForSwitchOrg.
     */
    public void setSsoToken(String ssoToken) {
        prefsEditor.putString("sso_token", ssoToken);
        prefsEditor.commit();
    }

    public String getSsoToken() {
        return prefs.getString("sso_token", "");
    }

    public String getPhone() {
        return prefs.getString("phone", "");
    }

    public String getUserJson() {
        return prefs.getString("user_json", "");
    }

    /**
     * Returns one field of user_json as text. It gives "" when user_json is empty, unparsable or
     * lacks the field. optString turns numbers and booleans into their text, so {"age":3} read
     * with "age" gives "3".
     */
    public String getUserJsonString(String field) {
        try {
            String userJson = getUserJson();

            // Checked before parsing, because new JSONObject("") throws; that throw would only be
            // logged and lead to the same "".
            if (userJson.isEmpty()) return "";
            JSONObject json = new JSONObject(userJson);
            return json.optString(field, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores the current time in milliseconds as decimal text. An existing value is replaced only
     * when now is later, so a clock moved backwards keeps the later stored time. A stored value
     * that is not a number makes Long.parseLong throw NumberFormatException to the caller.
     */
    public void updateLastSyncedDate() {
        String timeStamp = prefs.getString("last_synced_date", "");
        Long now = System.currentTimeMillis();
        if (timeStamp.isEmpty()) {
            prefsEditor.putString("last_synced_date", "" + now);
            prefsEditor.commit();
            return;
        }

        Long oldDate = Long.parseLong(timeStamp);
        if (now > oldDate) {
            prefsEditor.putString("last_synced_date", "" + now);
            prefsEditor.commit();
            return;
        }
    }

    public String getLastSyncedDate() {
        return prefs.getString("last_synced_date", "");
    }

    /**
     * Integer counterpart of getUserJsonString. defaultValue is returned when user_json is empty,
     * unparsable, lacks the field or holds a value optInt cannot coerce.
     */
    public int getUserInt(String field, int defaultValue) {
        try {
            String userJson = getUserJson();

            if (userJson.isEmpty()) return defaultValue;
            JSONObject json = new JSONObject(userJson);
            return json.optInt(field, defaultValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Reads user_json, sets one key and writes the whole object back. An empty or missing
     * user_json cannot be parsed, so the put is skipped and only logged. setUserJson must have
     * stored a profile first.
     */
    public void putUserJsonString(String key, String value) {
        try {
            JSONObject json = new JSONObject(prefs.getString("user_json", ""));
            json.put(key, value);
            prefsEditor.putString("user_json", json.toString());
            prefsEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write as putUserJsonString, storing a JSON number; an empty profile
     * likewise makes it do nothing.
     */
    public void putUserJsonInt(String key, int value) {
        try {
            JSONObject json = new JSONObject(prefs.getString("user_json", ""));
            json.put(key, value);
            prefsEditor.putString("user_json", json.toString());
            prefsEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write for a boolean value; an empty profile makes it do nothing.
     */
    public void putUserJsonBoolean(String key, boolean value) {
        try {
            JSONObject json = new JSONObject(prefs.getString("user_json", ""));
            json.put(key, value);
            prefsEditor.putString("user_json", json.toString());
            prefsEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the string-valued keys of jsonString onto the stored user_json. Numbers,
     * booleans, nested objects, arrays and JSON null are skipped. Example: {"fname":"A","age":3}
     * updates fname only. Throws JSONException if either string is not a JSON object, which
     * includes an empty stored user_json.
     */
    public void mergeUserJson(String jsonString) throws JSONException {
        JSONObject oldJson = new JSONObject(getUserJson());
        JSONObject json = new JSONObject(jsonString);

        Iterator keys = json.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            // The instanceof check is what filters by type; a key whose new value is a number
            // keeps its old stored value.
            if (json.get(key) instanceof String)
                oldJson.put(key, json.get(key));
        }

        // Writes through setUserJson, which commits immediately.
        setUserJson(oldJson.toString());
    }

    /**
     * Replaces the whole profile text without checking it. The readers above treat text they
     * cannot parse as empty, and the putUserJson methods then do nothing.
     */
    public void setUserJson(String jsonString) {
        prefsEditor.putString("user_json", jsonString);
        prefsEditor.commit();
    }
    /**
     * Returns the stored recent-books array text only while it belongs to the current user, judged
     * by the user_id of its first entry. On a mismatch the list is wiped and "" returned. With no
     * user id in memory the text is returned unchecked. Throws JSONException if the stored text is
     * not a JSON array.
     */
    public String getRecentBooks() throws JSONException {
        String recentBooks = prefs.getString("recent_books", "");
        if (recentBooks.length() > 0) {
            JSONArray recentBooksCountJsonArray = new JSONArray(recentBooks);

            String userId = ApplicationLevel.getInstance().getUserId();
            // Without a known user there is nothing to compare against, so the list is returned as
            // it is.
            if (userId == null || userId.length() <= 0) return recentBooks;

            // Only the first entry is compared. An empty array "[]" fails the length test, so it
            // goes to the wipe branch and the method returns "".
            if (recentBooksCountJsonArray.length() > 0 && recentBooksCountJsonArray.getJSONObject(0).getString("user_id").equals(userId))
                return recentBooks;
            else {
                prefsEditor.putString("recent_books", "");
                prefsEditor.commit();
                return "";
            }
        }

        return recentBooks;
    }

    /**
     * Adds a book to the recent list or refreshes it there, keyed by book_id. Each entry records
     * the current user id, book_id, the book JSON and the given time. Afterwards the list is
     * passed through AppUtils.sortRecentBooks and committed. getRecentBooks runs first, so another
     * user's list is wiped before this user's book is added.
     */
    public void saveRecentBook(JSONObject book, String bookId, long time) throws JSONException {
        String recentBooksJsonString = getRecentBooks();

        JSONObject bookJson = new JSONObject();
        JSONArray recentBooksJsonArray = new JSONArray();
        if (recentBooksJsonString.length() > 0) {
            bookJson.put("user_id", ApplicationLevel.getInstance().getUserId());
            bookJson.put("book_id", bookId);
            bookJson.put("book_json", book);
            bookJson.put("time_stamp", time);

            JSONArray oldBooks = new JSONArray(recentBooksJsonString);
            boolean found = false;
            // Copies every other book into the new array and notes whether bookId was already
            // present.
            for (byte i = 0; i < oldBooks.length(); i++) {
                JSONObject oldBook = oldBooks.getJSONObject(i);
                if (oldBook.getString("book_id").equals(bookId)) {
                    found = true;
                    continue;
                }
                recentBooksJsonArray.put(oldBook);
            }
            // For a new book the untouched oldBooks is used, which has the same content as the
            // copy. For a known book the copy without its old entry is kept, so the book appears
            // once, with the new time.
            if (!found)
                recentBooksJsonArray = oldBooks;
            recentBooksJsonArray.put(bookJson);

            // The stored order is whatever sortRecentBooks returns; this method itself puts no
            // limit on the list size.
            recentBooksJsonArray = AppUtils.sortRecentBooks(recentBooksJsonArray);

        } else {
            // First book, or the list was just wiped for another user: the array starts with this
            // single entry.
            bookJson.put("user_id", ApplicationLevel.getInstance().getUserId());
            bookJson.put("book_id", bookId);
            bookJson.put("book_json", book);
            bookJson.put("time_stamp", time);
            recentBooksJsonArray.put(bookJson);
        }
        prefsEditor.putString("recent_books", recentBooksJsonArray.toString());
        prefsEditor.commit();
        return;
    }

    public boolean isFirstLoggedIn() {
        return prefs.getBoolean("Is_first_logged_in", false);
    }


    /**
     * Sets the count to 0; getNotificationCount reads it back.
     */
    public void resetNotificationCount() {
        prefsEditor.putInt("notification_count", 0);
        prefsEditor.commit();
    }

    public void incrementNotificationCount() {
        // Starts from 0 when no count was stored, so the first call stores 1.
        int count = prefs.getInt("notification_count", 0);
        count++;
        prefsEditor.putInt("notification_count", count);
        prefsEditor.commit();
    }

    public int getNotificationCount() {
        // Reports 0 while logged out, even if a count is still stored from the last session.
        if (!isLoggedIn()) return 0;
        return prefs.getInt("notification_count", 0);
    }


    /**
     * Generic access to any string key. Many keys here have a fixed format owned by another
     * method, and writing them through putPrefString bypasses that format.
     */
    public String getPrefString(String key) {
        return prefs.getString(key, "");
    }

    public void putPrefString(String key, String value) {
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }


    public Boolean isDummyEmail() {
        return prefs.getBoolean("IS_DUMMY_EMAIL", false);

    }

    /**
     * isDummyEmail reads this flag back with a default of false.
     */
    public void setIsDummyEmail(Boolean value) {
        prefsEditor.putBoolean("IS_DUMMY_EMAIL", value);
        prefsEditor.commit();
    }

    /**
     * Appends courseId to a comma-separated list unless the list text already contains it.
     * Example: "" then "a" gives "a", then adding "b" gives "a,b".
     */
    public void addDownloadedCourse(String courseId) {
        String downloadedCoursesIdCount = prefs.getString("downloaded_courses_id_list", "");
        if (downloadedCoursesIdCount.contains(courseId)) return;

        if (downloadedCoursesIdCount.length() > 0) {
            downloadedCoursesIdCount += "," + courseId;
        } else
            downloadedCoursesIdCount = courseId;

        prefsEditor.putString("downloaded_courses_id_list", downloadedCoursesIdCount);
        prefsEditor.commit();
    }

    /**
     * Same comma-list logic as addDownloadedCourse, for the downloaded_books_id_list key.
     */
    public void addDownloadedBook(String bookId) {
        String downloadedBooksIdCount = prefs.getString("downloaded_books_id_list", "");
        if (downloadedBooksIdCount.contains(bookId)) return;

        if (downloadedBooksIdCount.length() > 0) {
            downloadedBooksIdCount += "," + bookId;
        } else
            downloadedBooksIdCount = bookId;

        prefsEditor.putString("downloaded_books_id_list", downloadedBooksIdCount);
        prefsEditor.commit();
    }

    /**
     * Splits the list on commas, trimming spaces around them, removes the first matching id and
     * rejoins with plain commas. Example: "a, b,c" minus "b" gives "a,c". Removing the last
     * remaining id stores "".
     */
    public void removeDownloadedBook(String bookId) {
        String downloadedBooksIdList = prefs.getString("downloaded_books_id_list", "");
        if (downloadedBooksIdList.length() <= 0) return;

        // Copied into a LinkedList, because the list from Arrays.asList has a fixed size and its
        // remove throws UnsupportedOperationException.
        List<String> bookIds = new LinkedList<>(Arrays.asList(downloadedBooksIdList.split("\\s*,\\s*")));

        try {
            // remove(Object) drops only the first equal element and leaves the list unchanged when
            // the id is absent; the list is still rewritten below.
            bookIds.remove(bookId);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Rejoins with no space after commas, so any spaces in the stored text are normalised away
        // on every removal.
        StringBuilder temp = new StringBuilder();

        if (bookIds.size() > 0) {

            for (int i = 0; i < bookIds.size(); i++) {
                if (i == 0) {
                    temp.append(bookIds.get(i));
                } else {
                    temp.append(",");
                    temp.append(bookIds.get(i));
                }
            }
        }

        prefsEditor.putString("downloaded_books_id_list", temp.toString());
        prefsEditor.commit();

    }

    /**
     * Same split, remove and rejoin as removeDownloadedBook, for courses.
     */
    public void removeDownloadedCourse(String courseId) {

        String downloadedCoursesIdList = prefs.getString("downloaded_courses_id_list", "");
        if (downloadedCoursesIdList.length() <= 0) return;
        // Returns early when the id text is not found, so an unchanged list is not rewritten.
        if (!downloadedCoursesIdList.contains(courseId)) return;

        List<String> courseIds = new LinkedList<>(Arrays.asList(downloadedCoursesIdList.split("\\s*,\\s*")));
        try {
            courseIds.remove(courseId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder temp = new StringBuilder();

        if (courseIds.size() > 0) {
            for (int i = 0; i < courseIds.size(); i++) {
                if (i == 0) {
                    temp.append(courseIds.get(i));
                } else {
                    temp.append(",");
                    temp.append(courseIds.get(i));
                }
            }
        }

        prefsEditor.putString("downloaded_courses_id_list", temp.toString());
        prefsEditor.commit();
    }

    public String getDownloadedCoursesIdList() {
        return prefs.getString("downloaded_courses_id_list", "");
    }

    public String getDownloadedBooksIdList() {
        return prefs.getString("downloaded_books_id_list", "");
    }

    /**
     * Stores JSON array text whose entries hold a bookId and a deviceId array.
     * getDownloadedBookDeviceCount, isBookDownloadedOnDevice and syncDownloadedBooks parse it, and
     * removeDownloadedOnServer fills it from the server reply.
     */
    public void setDownloadedBooksIdCount(String downloadedBooksIdCount) {
        prefsEditor.putString("downloaded_books_id_count", downloadedBooksIdCount);
        prefsEditor.commit();
    }

    /**
     * Course counterpart, with entries holding courseId and a deviceId array.
     */
    public void setDownloadedCoursesIdCount(String downloadedCoursesIdCount) {
        prefsEditor.putString("downloaded_courses_id_count", downloadedCoursesIdCount);
        prefsEditor.commit();
    }

    /**
     * Finds the first entry whose courseId matches and returns the length of its deviceId array;
     * deviceId ["x","y"] gives 2. Returns 0 when the key is empty, no entry matches or the JSON is
     * malformed.
     */
    public int getDownloadedCourseDeviceCount(String courseId) {
        String downloadedCoursesIdCount = prefs.getString("downloaded_courses_id_count", "");
        if (downloadedCoursesIdCount.length() > 0) {
            try {
                JSONArray downloadedCoursesIdCountObject = new JSONArray(downloadedCoursesIdCount);
                for (byte i = 0; i < downloadedCoursesIdCountObject.length(); i++) {
                    JSONObject object = downloadedCoursesIdCountObject.getJSONObject(i);
                    String id = object.getString("courseId");
                    if (id.equals(courseId)) {
                        JSONArray jsonArray = object.getJSONArray("deviceId");
                        return jsonArray.length();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * True when an entry for courseId lists deviceId. Entries for other courses are skipped, and
     * the outer break stops scanning at the first hit. Empty or malformed stored JSON gives false.
     */
    public boolean isCourseDeviceRegistered(String courseId, String deviceId) {
        String downloadedCoursesIdCount = prefs.getString("downloaded_courses_id_count", "");
        if (downloadedCoursesIdCount.length() > 0) {
            try {
                JSONArray downloadedCoursesIdCountObject = new JSONArray(downloadedCoursesIdCount);
                boolean flag = false;
                for (int i = 0; i < downloadedCoursesIdCountObject.length(); i++) {
                    JSONObject object = downloadedCoursesIdCountObject.getJSONObject(i);
                    String id = object.getString("courseId");
                    if (id.equals(courseId)) {
                        JSONArray jsonArray = object.getJSONArray("deviceId");
                        for (int j = 0; j < jsonArray.length(); j++) {

                            if (jsonArray.getString(j).equals(deviceId)) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (flag) break;
                }
                return flag;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Book counterpart of getDownloadedCourseDeviceCount: the deviceId array length of the first
     * entry whose bookId matches, else 0.
     */
    public int getDownloadedBookDeviceCount(String bookId) {
        String downloadedBooksIdCount = prefs.getString("downloaded_books_id_count", "");
        if (downloadedBooksIdCount.length() > 0) {
            try {
                JSONArray downloadedBookIdCountObject = new JSONArray(downloadedBooksIdCount);
                for (byte i = 0; i < downloadedBookIdCountObject.length(); i++) {
                    JSONObject object = downloadedBookIdCountObject.getJSONObject(i);
                    String id = object.getString("bookId");
                    if (id.equals(bookId)) {
                        JSONArray jsonArray = object.getJSONArray("deviceId");
                        return jsonArray.length();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Book counterpart of isCourseDeviceRegistered: true only when an entry for bookId lists
     * deviceId.
     */
    public boolean isBookDownloadedOnDevice(String bookId, String deviceId) {
        String downloadedBooksIdCount = prefs.getString("downloaded_books_id_count", "");
        if (downloadedBooksIdCount.length() > 0) {
            try {
                boolean flag = false;
                JSONArray downloadedBookIdCountObject = new JSONArray(downloadedBooksIdCount);
                for (int i = 0; i < downloadedBookIdCountObject.length(); i++) {
                    JSONObject object = downloadedBookIdCountObject.getJSONObject(i);
                    String id = object.getString("bookId");
                    if (id.equals(bookId)) {
                        JSONArray jsonArray = object.getJSONArray("deviceId");
                        for (int j = 0; j < jsonArray.length(); j++) {

                            if (jsonArray.getString(j).equals(deviceId)) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (flag) break;
                }
                return flag;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stores an empty JSON array instead of removing the key, so getShoppingCartList gets an empty
     * list either way.
     */
    public void clearShoppingCart() {
        ArrayList<ShoppingCartOrderEntity> shoppingCartOrderEntities = new ArrayList<>();
        saveShoppingCart(shoppingCartOrderEntities);
    }

    /**
     * Serialises the whole list with Gson and saves it with apply. The disk write happens in the
     * background, but getShoppingCartList called right after still sees the new list.
     */
    public void saveShoppingCart(ArrayList<ShoppingCartOrderEntity> shoppingCartOrderEntities) {
        Gson gson = new Gson();
        String json = gson.toJson(shoppingCartOrderEntities);
        prefsEditor.putString("shopping_cart_list", json);
        prefsEditor.apply();
    }


    /**
     * Reads the stored cart, appends the item and saves the whole list. There is no duplicate
     * check here; updateShoppingCartItem replaces an item by its id instead.
     */
    public void addToShoppingCart(ShoppingCartOrderEntity shoppingCartOrderEntity) {

        ArrayList<ShoppingCartOrderEntity> shoppingCartOrderEntities = getShoppingCartList();

        shoppingCartOrderEntities.add(shoppingCartOrderEntity);
        Gson gson = new Gson();
        String json = gson.toJson(shoppingCartOrderEntities);
        prefsEditor.putString("shopping_cart_list", json);
        prefsEditor.apply();

    }

    /**
     * Replaces the first stored item whose item id equals the given one, keeping its position in
     * the list. Nothing is saved when no item matches. getItemId of stored items must not be null,
     * since equals is called on it.
     */
    public void updateShoppingCartItem(ShoppingCartOrderEntity shoppingCartOrderEntity) {

        ArrayList<ShoppingCartOrderEntity> shoppingCartOrderEntities = getShoppingCartList();

        for (int i = 0; i < shoppingCartOrderEntities.size(); i++) {
            if (shoppingCartOrderEntities.get(i).getItemId().equals(shoppingCartOrderEntity.getItemId())) {
                shoppingCartOrderEntities.remove(i);
                shoppingCartOrderEntities.add(i, shoppingCartOrderEntity);
                saveShoppingCart(shoppingCartOrderEntities);
                break;
            }
        }
    }


    /**
     * Removes the first stored item with the same item id and saves. The list is left unsaved when
     * none matches.
     */
    public void removeFromShoppingCart(ShoppingCartOrderEntity shoppingCartOrderEntity) {

        ArrayList<ShoppingCartOrderEntity> shoppingCartOrderEntities = getShoppingCartList();

        for (int i = 0; i < shoppingCartOrderEntities.size(); i++) {
            if (shoppingCartOrderEntities.get(i).getItemId().equals(shoppingCartOrderEntity.getItemId())) {
                shoppingCartOrderEntities.remove(i);
                saveShoppingCart(shoppingCartOrderEntities);
                break;
            }
        }
    }


    /**
     * Returns a fresh list parsed from storage on every call, so callers must save it back after
     * changing it. Gson returns null for an empty string, so a missing key turns into a new empty
     * list.
     */
    public ArrayList<ShoppingCartOrderEntity> getShoppingCartList() {
        ArrayList<ShoppingCartOrderEntity> shoppingCartOrderEntities;
        Gson gson = new Gson();
        String json = prefs.getString("shopping_cart_list", "");
        // TypeToken keeps the element type, so Gson builds ShoppingCartOrderEntity objects rather
        // than generic maps.
        Type type = new TypeToken<ArrayList<ShoppingCartOrderEntity>>() {
        }.getType();
        shoppingCartOrderEntities = gson.fromJson(json, type);
        if (shoppingCartOrderEntities == null) {
            shoppingCartOrderEntities = new ArrayList<>();
        }
        return shoppingCartOrderEntities;
    }


    int pendingCount = 0;

    public String getGroup() {
        return prefs.getString("group", "");
    }

    public void setGroup(String group) {
        // clearSession resets group to null, while clearSessionForSwitchOrg leaves it.
        prefsEditor.putString("group", group);
        prefsEditor.commit();
    }

    public String getEmail2() {
        return prefs.getString("email_2", "");
    }

    /**
     * saveEmail also writes this key, with the organisation alias prefix added.
     */
    public void setEmail2(String email) {
        prefsEditor.putString("email_2", email);
        prefsEditor.commit();
    }

    /**
     * The value passed in is run through CourseDecryptManager.encrypt before it is stored, as in
     * saveLoginDetails; getCredentialsMap runs decrypt on it.
     */
    public void setPassword(String encryptPass) {
        CourseDecryptManager courseDecryptManager = new CourseDecryptManager();
        String password = courseDecryptManager.encrypt(encryptPass);
        prefsEditor.putString("password", password);
        prefsEditor.commit();
    }

    /**
     * Sets the flag to true; nothing in this class sets it back to false.
     */
    public void setArchivedCourseFlag() {

        prefsEditor.putBoolean("archived_course_flag", true);
        prefsEditor.commit();
    }

    public boolean isArchivedCourseFlag() {
        return prefs.getBoolean("archived_course_flag", false);
    }

    public String getUserCountryCode() {
        // Returns IN when no country code has been stored.
        return prefs.getString("USER_COUNTRY_CODE", "IN");
    }

    public void setUserCountryCode(String countryCode) {
        prefsEditor.putString("USER_COUNTRY_CODE", countryCode);
        prefsEditor.commit();
    }

    public String getCustomBaseUrl() {
        return prefs.getString("CUSTOM_BASE_URL", "");
    }

    public void setCustomBaseUrl(String customBaseUrl) {
        prefsEditor.putString("CUSTOM_BASE_URL", customBaseUrl);
        prefsEditor.commit();
    }

    public String getCustomAlias() {
        return prefs.getString("CUSTOM_ALIAS", "");
    }

    public void setCustomAlias(String customAlias) {
        prefsEditor.putString("CUSTOM_ALIAS", customAlias);
        prefsEditor.commit();
    }

    /**
     * "" until setDefaultDownloadQuality has stored a value.
     */
    public String getDefaultDownloadQuality() {
        return prefs.getString("default_download_quality", "");
    }

    public void setDefaultDownloadQuality(String quality) {
        prefsEditor.putString("default_download_quality", quality);
        prefsEditor.commit();
    }

    /**
     * Posts a remove request for one course or book for this device on a background thread, then
     * stores the server's updated download list. Courses also send studentUserId and use the
     * courses path; books use the bookId path. A failed request, a non-200 status or a reply
     * without the expected array leaves the stored list unchanged.
     */
    private void removeDownloadedOnServer(final String id, final Context context, final boolean isCourse) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String downloadedListOfserver = "";
                // Starts with a placeholder response, so a thrown IOException still leaves an
                // object for the status check below.
                ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
                Map map = new HashMap();
                map.put("deviceId", AppUtils.getDeviceId(context));
                String url = "";
                if (isCourse) {
                    url = "/offline/courses/" + id + "/remove";
                    map.put("studentUserId", ApplicationLevel.getInstance().getUserId());
                } else {
                    url = "/offline/bookId/" + id + "/remove";
                }
                try {

                    response = ApiClient.postForm(url, map);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only a 200 reply is parsed, and its downloadedCourses or downloadedBooks array
                // is kept as JSON text.
                if (response.getStatusCode() == 200) {
                    try {

                        if (isCourse)
                            downloadedListOfserver = new JSONObject(response.getBody()).getJSONArray("downloadedCourses").toString();
                        else
                            downloadedListOfserver = new JSONObject(response.getBody()).getJSONArray("downloadedBooks").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return downloadedListOfserver;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the main thread after the request. An empty string means failure, so
                // nothing is overwritten; otherwise the matching device list key is replaced.
                if (s.length() > 0) {
                    if (isCourse)
                        setDownloadedCoursesIdCount(s);
                    else
                        setDownloadedBooksIdCount(s);
                }
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

    public String getReadAnalyticsJsonArray() {
        return prefs.getString("read_analytics_json_array", "");
    }

    public void clearReadAnalytics() {
        prefsEditor.putString("read_analytics_json_array", "");
        prefsEditor.commit();
    }

    /**
     * Appends an open record for existId, holding the start time in milliseconds and time "0";
     * updateReadAnalytics later fills in the elapsed seconds. Every open adds a separate record,
     * even for the same book.
     */
    public void saveReadAnalytics(String existId, String bookTitle) {
        try {
            JSONObject readAnalytics = new JSONObject();
            readAnalytics.put("date", System.currentTimeMillis());
            readAnalytics.put("existId", existId);
            readAnalytics.put("bookTitle", bookTitle);
            readAnalytics.put("time", "0");
            String readAnalyticsJsonArray = getReadAnalyticsJsonArray();

            JSONArray readAnalyticsArray = null;
            if (readAnalyticsJsonArray.length() > 0) {
                readAnalyticsArray = new JSONArray(readAnalyticsJsonArray);
                readAnalyticsArray.put(readAnalytics);
            } else {
                readAnalyticsArray = new JSONArray();
                readAnalyticsArray.put(readAnalytics);
            }

            prefsEditor.putString("read_analytics_json_array", readAnalyticsArray.toString());
            prefsEditor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the first record for existId whose time is still "0". Its time becomes the whole
     * seconds since its date: date 1000 ms and now 61000 ms give "60". If that is 0 or less the
     * method returns without saving. The array is rewritten even when no record matched.
     */
    public void updateReadAnalytics(String existId, String bookTitle) {

        try {
            String readAnalyticsJsonArray = getReadAnalyticsJsonArray();

            if (readAnalyticsJsonArray.length() > 0) {
                JSONArray readAnalyticsArray = new JSONArray(readAnalyticsJsonArray);
                for (int i = 0; i < readAnalyticsArray.length(); i++) {
                    JSONObject readAnalytics = readAnalyticsArray.getJSONObject(i);
                    if (readAnalytics.getString("existId").equals(existId) && readAnalytics.getString("time").equals("0")) {
                        // date was stored as a number. getString returns it as text and parseLong
                        // reads it back, and the difference is cut to whole seconds.
                        long currentTime = (System.currentTimeMillis() - Long.parseLong(readAnalytics.getString("date"))) / 1000;
                        if (currentTime <= 0) return;
                        readAnalytics.put("time", "" + currentTime);
                        readAnalytics.put("bookTitle", bookTitle);
                        // Putting the same object back at index i keeps the record in place rather
                        // than appending it.
                        readAnalyticsArray.put(i, readAnalytics);
                        break;
                    }
                }
                prefsEditor.putString("read_analytics_json_array", readAnalyticsArray.toString());
                prefsEditor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one device id per user id in a JSON map. The first id saved for a user stays, and
     * later calls for that user return without writing. Nothing happens without a user id. Throws
     * JSONException when the stored text is not a JSON object.
     */
    public void saveUserDeviceId(String deviceId) throws JSONException {

        String userId = ApplicationLevel.getInstance().getUserId();

        if (userId == null || userId.equals("")) return;


        String userDeviceIdJsonString = prefs.getString("user_device_id", "");
        JSONObject userDeviceJson = null;
        if (userDeviceIdJsonString.length() > 0) {

            userDeviceJson = new JSONObject(userDeviceIdJsonString);
            if (userDeviceJson.has(userId)) return;

            userDeviceJson.put(userId, deviceId);
        } else {
            userDeviceJson = new JSONObject();
            userDeviceJson.put(userId, deviceId);
        }

        prefsEditor.putString("user_device_id", userDeviceJson.toString());
        prefsEditor.commit();

        return;
    }

    /**
     * Looks up the device id that saveUserDeviceId stored for the current user, or "" when the map
     * is empty or has no entry for that id.
     */
    public String getUserDeviceId() throws JSONException {
        String userId = ApplicationLevel.getInstance().getUserId();
        String userDeviceIdJsonString = prefs.getString("user_device_id", "");
        if (!userDeviceIdJsonString.isEmpty()) {
            JSONObject userDeviceIdJson = new JSONObject(userDeviceIdJsonString);
            if (userDeviceIdJson.has(userId))
                return userDeviceIdJson.getString(userId);
            else return "";
        }
        return "";
    }

    /**
     * Adds itemId to the comma-separated list stored under courseId in a JSON map and commits. It
     * returns early when the list text already contains the id. Example: "a" then "b" gives "a,b".
     */
    public void archiveCourse(String courseId, String itemId) throws JSONException {

        String archivedCoursesJsonString = prefs.getString("archived_courses_id_list", "");
        if (archivedCoursesJsonString != null && !archivedCoursesJsonString.isEmpty()) {
            JSONObject archivedCoursesJson = new JSONObject(archivedCoursesJsonString);

            String archivedItemIds = archivedCoursesJson.optString(courseId, "");

            if (archivedItemIds.contains(itemId))
                return;

            if (!archivedItemIds.isEmpty()) {
                archivedItemIds += "," + itemId;
            } else archivedItemIds = itemId;

            archivedCoursesJson.put(courseId, archivedItemIds);
            prefsEditor.putString("archived_courses_id_list", archivedCoursesJson.toString());
            prefsEditor.commit();
        } else {
            JSONObject archivedCoursesJson = new JSONObject();
            archivedCoursesJson.put(courseId, itemId);
        }
    }

    /**
     * Removes itemId from the course's list by text replacement, then strips a leading comma.
     * Example: "a,b,c" minus "b" removes ",b" and gives "a,c". "a,b" minus "a" gives ",b", then
     * "b". A courseId with no entry makes getString throw; the throw is caught and nothing is
     * saved.
     */
    public void removeArchivedCourse(String courseId, String itemId) {

        String archivedCoursesJsonString = prefs.getString("archived_courses_id_list", "");

        if (archivedCoursesJsonString.isEmpty()) return;

        try {
            JSONObject archivedCoursesJson = new JSONObject(archivedCoursesJsonString);

            String archivedItemIds = archivedCoursesJson.getString(courseId);

            if (archivedItemIds.contains("," + itemId)) {
                archivedItemIds = archivedItemIds.replace("," + itemId, "");
            } else {
                archivedItemIds = archivedItemIds.replace(itemId, "");
            }

            // Strips the comma left over when the first id in the list was the one removed.
            if (archivedItemIds.length() > 0 && archivedItemIds.charAt(0) == ',')
                archivedItemIds = archivedItemIds.substring(1);

            archivedCoursesJson.put(courseId, archivedItemIds);

            prefsEditor.putString("archived_courses_id_list", archivedCoursesJson.toString());
            prefsEditor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the comma-separated archived item ids for courseId, or "" when there are none.
     */
    public String getArchivedCourses(String courseId) {

        String archivedCoursesJsonString = prefs.getString("archived_courses_id_list", "");

        if (archivedCoursesJsonString.isEmpty()) return "";

        // Stored text that does not start with { is not a JSON object, so the key is reset and ""
        // returned instead of trying to parse it.
        if (!archivedCoursesJsonString.startsWith("{")) {
            prefsEditor.putString("archived_courses_id_list", "");
            prefsEditor.commit();
            return "";
        }

        try {
            JSONObject archivedCoursesJson = new JSONObject(archivedCoursesJsonString);
            return archivedCoursesJson.optString(courseId, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Stores the pending download as JSON text; syncDownloadedBooks reads its book_id_exist field.
     */
    public void setPendingDownloadId(String bookId) {
        prefsEditor.putString("pending_download_id", bookId);
        prefsEditor.commit();
    }

    public String getPendingDownloadId() {
        return prefs.getString("pending_download_id", "");
    }

    public String getCommonAppFirebaseJson() {
        return prefs.getString("common_app_firebase_json", "");
    }

    public void setCommonAppFirebaseJson(String commonAppFirebaseJson) {
        prefsEditor.putString("common_app_firebase_json", commonAppFirebaseJson);
        prefsEditor.commit();
    }

    /**
     * The three currency values below are written by saveOrganisation and saveCountryCode, from
     * either the per-country entry or the top-level org fields.
     */
    public String getOrganisationCurrencyCode() {
        return prefs.getString("organisation_currency_code", "");
    }

    public String getOrganisationCountryCode() {
        return prefs.getString("organisation_country_code", "");
    }

    public String getOrganisationPaymentGateway() {
        return prefs.getString("organisation_payment_gateway", "");
    }

    public String getOrganisationType() {
        return prefs.getString("organisation_type", "");
    }

    public String getOrganisationAlias() {
        return prefs.getString("organisation_alias", "");
    }

    /**
     * The booleans below come from saveOrganisation and keep their last saved value until it runs
     * again.
     */
    public boolean isPublisherStore() {
        return prefs.getBoolean("is_publisher_store", false);
    }

    public boolean isReferralMarketing() {
        return prefs.getBoolean("is_referral_marketing", false);
    }

    public boolean isWallet() {
        return prefs.getBoolean("is_wallet", false);
    }

    public boolean isNewsUpdate() {
        return prefs.getBoolean("is_news_update", false);
    }

    public boolean isDeviceIntegrityFlag() {
        return prefs.getBoolean("device_intigrity_flag", false);
    }

    /**
     * Sets the flag to true; nothing in this class clears it.
     */
    public void setDeviceIntegrityFlag() {

        prefsEditor.putBoolean("device_intigrity_flag", true);
        prefsEditor.commit();
    }

    /**
     * Tells whether the app's current language differs from the one the session should use. With
     * multilanguageSupport off it returns false; that flag counts as on when unset. If users may
     * choose and have chosen, their choice is compared. Otherwise the org defaultLang, or the
     * device locale when that is unset, is compared. When choosing is not allowed, the stored user
     * choice is cleared as a side effect.
     */
    public boolean isLanguageChanged(Context context) {

        if (!getResponseFlagOr("multilanguageSupport", true)) return false;

        String language = LocaleUtils.getAppLanguage(context);

        if (getResponseFlagOr("canChooseLang", false)) {
            if (!(getUserDefaultLang().isEmpty())) {

                // Case-insensitive, so "EN" and "en" count as the same language.
                return !getUserDefaultLang().equalsIgnoreCase(language);

            }
        } else setUserDefaultLang("");

        // Reached when choosing is off, or on but with no stored choice; both fall back to the org
        // default.
        String orgLanguage = getResponseString("defaultLang");
        if (orgLanguage.isEmpty()) {
            Locale locale = Locale.getDefault();
            orgLanguage = locale.getLanguage();
        }
        return !orgLanguage.equalsIgnoreCase(language);
    }

    /**
     * Makes the same choice as isLanguageChanged but returns the language itself and changes
     * nothing. With multilanguageSupport off it returns the device locale's language.
     */
    public String getUserLanguage() {
        if (getResponseFlagOr("multilanguageSupport", true)) {

            if (getResponseFlagOr("canChooseLang", false) && !getUserDefaultLang().isEmpty()) {

                return getUserDefaultLang();

            } else {

                String orgLanguage = getResponseString("defaultLang");
                if (orgLanguage.isEmpty()) {
                    Locale locale = Locale.getDefault();
                    orgLanguage = locale.getLanguage();
                }
                return orgLanguage;
            }
        } else
            return Locale.getDefault().getLanguage();
    }


    /**
     * Keeps one location string per book existId in a JSON map, overwriting that book's previous
     * value. Throws JSONException if the stored map is not valid JSON.
     */
    public void saveLastReadLocationOffline(String bookExistId, String content) throws JSONException {

        String lastReadLocationOfflinePref = prefs.getString("last_read_location_offline", "");
        JSONObject lastReadLocationOffline = null;

        if (lastReadLocationOfflinePref.length() > 0)
            lastReadLocationOffline = new JSONObject(lastReadLocationOfflinePref);
        else
            lastReadLocationOffline = new JSONObject();

        lastReadLocationOffline.put(bookExistId, content);

        prefsEditor.putString("last_read_location_offline", lastReadLocationOffline.toString());
        prefsEditor.commit();
    }

    /**
     * Returns "" when nothing is stored or the book has no entry.
     */
    public String getLastReadLocationOffline(String bookExistId) throws JSONException {
        String lastReadLocationOfflinePref = prefs.getString("last_read_location_offline", "");

        if (lastReadLocationOfflinePref.length() > 0) {
            JSONObject lastReadLocationOffline = new JSONObject(lastReadLocationOfflinePref);
            return lastReadLocationOffline.optString(bookExistId, "");
        }

        return "";
    }

    /**
     * Stores the whole map text as given. getLastReadLocationOnline expects a JSON object keyed by
     * book existId and throws JSONException for anything else.
     */
    public void saveLastReadLocationOnline(String content) {
        prefsEditor.putString("last_read_location_online", content);
        prefsEditor.commit();
    }

    public String getLastReadLocationOnline(String bookExistId) throws JSONException {
        String lastReadLocationOnlinePref = prefs.getString("last_read_location_online", "");

        if (lastReadLocationOnlinePref.length() > 0) {
            JSONObject lastReadLocationOnline = new JSONObject(lastReadLocationOnlinePref);
            return lastReadLocationOnline.optString(bookExistId, "");
        }

        return "";
    }

    public String getReaderSettings() {
        return prefs.getString("reader_settings", "");
    }

    /**
     * Raw settings text, stored and returned without parsing.
     */
    public void setReaderSettings(String readerSettings) {
        prefsEditor.putString("reader_settings", readerSettings);
        prefsEditor.commit();
    }

    /**
     * Sets the flag to true; nothing in this class clears it.
     */
    public void setCheckoutV2LoginSignupFlow() {
        prefsEditor.putBoolean("CHECKOUT_V2_LOGIN_SIGNUP_FLOW", true);
        prefsEditor.commit();
    }

    public boolean isCheckoutV2LoginSignupFlow() {
        return prefs.getBoolean("CHECKOUT_V2_LOGIN_SIGNUP_FLOW", false);
    }

    public String getLoginToken() {
        return prefs.getString("loginToken", "");
    }

    /**
     * Plain login token text, separate from sso_token and the session auth token.
     */
    public void setLoginToken(String token) {
        prefsEditor.putString("loginToken", token);
        prefsEditor.commit();
    }

    /**
     * Returns false on every call.
     */
    public Boolean getFalseFlag() {

        try {
            return Boolean.FALSE;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Signs out in order to switch organisation. Like logout it sends a background logout and
     * clears credentials, but it also deletes the FCM token and blanks organisation_json and the
     * org domain. It then resets the cart sheet and opens SwitchOrgActivity. Unlike clearSession
     * it leaves group in place and does not call BookStorage.clearAll.
     */
    public void clearSessionForSwitchOrg() {

        ApplicationLevel e = ApplicationLevel.getInstance();

        if (e.getUserId() != null && e.getUserId().length() > 0) {
            String s = e.getUserId();
            e.setUserId("");
            LogoutTask logoutTask = new LogoutTask();
            // getFcmPushToken runs before setFcmPushToken blanks the token below, so the task
            // still posts the old token.
            logoutTask.execute(s, getFcmPushToken());
        }

        e.setAuthToken("");
        e.setEmail("");
        e.setPhone("");
        e.setOrgDomain("");

        // deleteToken drops the current Firebase messaging token, and the stored copy is blanked
        // right after.
        FirebaseMessaging.getInstance().deleteToken();
        setFcmPushToken("");

        prefsEditor.putString("affiliate_json","");

        prefsEditor.putString("sso_token", "");
        prefsEditor.putString("password", null);
        prefsEditor.putString("email", null);
        prefsEditor.putString("email_2", null);
        prefsEditor.putString("session_auth_tocken", null);
        prefsEditor.putString("user_id", null);
        prefsEditor.putBoolean("Is_logged_in", false);
        prefsEditor.putString("phone", null);
        prefsEditor.putString("user_json", "");
        // Blanking organisation_json leaves the cached orgResponse field as it was;
        // saveOrganisation replaces it.
        prefsEditor.putString("organisation_json", "");
        prefsEditor.putString("downloaded_books_id_count", "");
        prefsEditor.putString("downloaded_courses_id_count", "");
        prefsEditor.putString("downloaded_books_id_list", "");
        prefsEditor.putString("downloaded_courses_id_list", "");
        prefsEditor.putString("galridex_app_org_domain", "");

        // Committed before the cart reset and the screen switch, so SwitchOrgActivity starts with
        // the cleared values.
        prefsEditor.commit();
        CartSheet.getInstance().reset();

        Intent i = new Intent(context, SwitchOrgActivity.class);
        i.putExtra("IS_FROM_HOME", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // As in logout, setFlags leaves only FLAG_ACTIVITY_NEW_TASK on the intent, which starting
        // from the application context requires.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public String getGalridexAppOrgDomain() {
        return prefs.getString("galridex_app_org_domain", "");
    }

    public void setGalridexAppOrgDomain(String galridexAppOrgDomain) {
        prefsEditor.putString("galridex_app_org_domain", galridexAppOrgDomain);
        prefsEditor.commit();
    }

    /**
     * Sets the flag to true; nothing in this class clears it.
     */
    public void setNewDownloadPath(){
        prefsEditor.putBoolean("new_download_path",true);
        prefsEditor.commit();
    }

    public boolean isNewDownloadPath(){
        return prefs.getBoolean("new_download_path",false);
    }

    /**
     * For "sdcard" this returns sd_card_course_path when it is set. Every other storage type, and
     * an unset SD-card path, falls back to downloaded_books_base_path. So getDownloadPath("")
     * never reads the SD-card key.
     */
    public String getDownloadPath(String storageType){
        String basePath=null;
        if(storageType.equalsIgnoreCase("sdcard")){
            basePath= prefs.getString("sd_card_course_path","");
        }
        if(basePath!=null && !basePath.isEmpty()){
            return basePath;
        }else {
            return prefs.getString("downloaded_books_base_path", "");
        }
    }

    /**
     * Saves path under the SD-card key or the default key. Null or empty paths are ignored.
     * storageType must not be null, since equalsIgnoreCase is called on it.
     */
    public void setDownloadedBooksBasePath(String path, String storageType){

        if(path==null || path.isEmpty()) return;

        String basePathPref=prefs.getString("downloaded_books_base_path","");

        // If the default slot holds a path starting with "content" and the SD-card slot is empty,
        // that path is first copied to the SD-card slot, so it is kept when the default slot is
        // overwritten.
        if(!basePathPref.isEmpty() && basePathPref.startsWith("content") && prefs.getString("sd_card_course_path","").isEmpty()){
            prefsEditor.putString("sd_card_course_path",basePathPref);
        }
        if(storageType.equalsIgnoreCase("sdcard")) {
            prefsEditor.putString("sd_card_course_path",path);
        }else {
            prefsEditor.putString("downloaded_books_base_path", path);
        }
        prefsEditor.commit();
    }

    /**
     * Parses the org reply, caches its response object and stores organisation_json, app_version
     * and the derived flags and ids, all in one commit. Returns true only when multi-currency
     * applies but no country code has been saved, so the caller has to get one and call
     * saveCountryCode. A missing type, _id, name or alias makes getString throw before the commit;
     * the puts already made stay pending on the shared editor.
     */
    public boolean saveOrganisation(String orgJsonString, int version) throws JSONException {

        boolean countryCodeMissing = false;
        orgResponse = new JSONObject(orgJsonString).getJSONObject("response");

        prefsEditor.putString("organisation_json",orgJsonString);
        prefsEditor.putInt("app_version", version);

        // getString throws when type is missing, which stops the whole save.
        prefsEditor.putBoolean("is_publisher_store", orgResponse.getString("type").equals("publisher-store"));
        prefsEditor.putBoolean("is_news_update", orgResponse.optBoolean("newsUpdate", false));
        // Referral marketing counts as on only when learnerWallet is on as well.
        prefsEditor.putBoolean("is_referral_marketing", orgResponse.optBoolean("learnerWallet", false) && orgResponse.optBoolean("referralMarketing", false));
        prefsEditor.putBoolean("is_wallet", orgResponse.optBoolean("learnerWallet", false));
        prefsEditor.putString("organisation_id", orgResponse.getString("_id"));
        prefsEditor.putString("organisation_name", orgResponse.getString("name"));
        prefsEditor.putString("organisation_type", orgResponse.getString("type"));
        prefsEditor.putString("organisation_alias", orgResponse.getString("alias"));

        // Both multi-currency flags must be true and multiCurrencyValues must exist; otherwise the
        // top-level currency fields in the else branch are used.
        if (orgResponse.optBoolean("multipleCurrencySupportEnabled", false) && orgResponse.optBoolean("multiCurrencySupport", false) && orgResponse.has("multiCurrencyValues")) {
            prefsEditor.putBoolean("is_multi_currency_support", true);
            // country_code is read from prefs and is null when saveCountryCode has never run.
            String countryCode = getCountryCode();

            if (countryCode != null) {
                try {
                    JSONObject multiCurrencyValues = orgResponse.getJSONObject("multiCurrencyValues");
                    // When the saved country has no entry, the previously stored currency values
                    // are left as they were.
                    if (multiCurrencyValues.has(countryCode)) {
                        prefsEditor.putString("organisation_payment_gateway", multiCurrencyValues.getJSONObject(countryCode).optString("paymentGateway", ""));
                        prefsEditor.putString("organisation_currency_code", multiCurrencyValues.getJSONObject(countryCode).optString("currency", ""));
                        // currencyCode defaults to INR when the country entry lacks it.
                        prefsEditor.putString("organisation_country_code", multiCurrencyValues.getJSONObject(countryCode).optString("currencyCode", "INR"));
                        prefsEditor.putBoolean("is_default_country_code", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else countryCodeMissing = true;

        } else {
            prefsEditor.putBoolean("is_multi_currency_support", false);

            prefsEditor.putString("organisation_payment_gateway", orgResponse.optString("paymentGateway", ""));
            prefsEditor.putString("organisation_currency_code", orgResponse.optString("currency", ""));
            // Single-currency orgs: currencyCode also defaults to INR, and is_default_country_code
            // is left untouched.
            prefsEditor.putString("organisation_country_code", orgResponse.optString("currencyCode", "INR"));
        }
        prefsEditor.commit();

        return countryCodeMissing;
    }

    public boolean isMultiCurrencySupport() {
        return prefs.getBoolean("is_multi_currency_support", false);
    }

    public boolean isDefaultCountryCodeEnabled() {
        // Both flags must be true. is_default_country_code is not cleared when multi-currency is
        // switched off, so the first flag is what gates it.
        return isMultiCurrencySupport() && prefs.getBoolean("is_default_country_code", false);
    }

    /**
     * Picks gateway, currency and currency code for countryCode from multiCurrencyValues, or from
     * the top-level org fields when that country has no entry. country_code itself is stored in
     * every case. A missing multiCurrencyValues throws inside the try, so only country_code is
     * saved.
     */
    public void saveCountryCode(String countryCode) {
        if (orgResponse == null) {
            try {
                // Loads the cache from organisation_json when saveOrganisation has not run in this
                // process.
                orgResponse = new JSONObject(prefs.getString("organisation_json", "")).getJSONObject("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject multiCurrencyValues = orgResponse.getJSONObject("multiCurrencyValues");
            if(multiCurrencyValues.has(countryCode)) {
                prefsEditor.putString("organisation_payment_gateway", multiCurrencyValues.getJSONObject(countryCode).optString("paymentGateway", ""));
                prefsEditor.putString("organisation_currency_code", multiCurrencyValues.getJSONObject(countryCode).optString("currency", ""));
                prefsEditor.putString("organisation_country_code", multiCurrencyValues.getJSONObject(countryCode).optString("currencyCode", "INR"));
                prefsEditor.putBoolean("is_default_country_code", true);
            } else {
                prefsEditor.putString("organisation_payment_gateway", orgResponse.optString("paymentGateway", ""));
                prefsEditor.putString("organisation_currency_code", orgResponse.optString("currency", ""));
                prefsEditor.putString("organisation_country_code", orgResponse.optString("currencyCode", "INR"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefsEditor.putString("country_code", countryCode);
        prefsEditor.commit();
    }

    public String getCountryCode() {
        // Returns null, not "", when never set; saveOrganisation, getGstRate and getTaxLabel test
        // for null.
        return prefs.getString("country_code", null);
    }

    /**
     * Parses the whole stored report array, or returns null when it is empty or not valid JSON.
     */
    public JSONArray getCourseReportArray() {
        String courseReportStringArr = prefs.getString("course_report_json_array", "");
        if (courseReportStringArr.isEmpty()) return null;
        try {
            return new JSONArray(courseReportStringArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts or replaces one entry of the stored report array by course_id. The first entry with
     * a matching course_id is replaced in place; otherwise the new one is appended. courseReport
     * is the wrapper {course_id, report, IS_REPORT_UPDATED} built by the update methods, not the
     * bare report.
     */
    public void saveCourseReport(String courseId, JSONObject courseReport) {
        try {
            String courseReportStringArr = prefs.getString("course_report_json_array", "");
            JSONArray courseReportArr;
            if (courseReportStringArr.length() > 0) {
                courseReportArr = new JSONArray(courseReportStringArr);
                // The loop has no test of its own. It ends either by appending once i passes the
                // last entry, or by replacing at the first match.
                for (byte i = 0; ; i++) {
                    if (i >= courseReportArr.length()) {
                        courseReportArr.put(courseReport);
                        break;
                    }
                    if (courseReportArr.getJSONObject(i).getString("course_id").equals(courseId)) {
                        courseReportArr.put(i, courseReport);
                        break;
                    }
                }
            } else {
                courseReportArr = new JSONArray();
                courseReportArr.put(courseReport);
            }

            prefsEditor.putString("course_report_json_array", courseReportArr.toString());
            prefsEditor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the report object of the first entry whose course_id matches, or null when none
     * matches or the JSON is bad. The object is parsed fresh on each call, so changes to it must
     * be saved back through saveCourseReport.
     */
    public JSONObject getCourseReport(String courseId) {
        String courseReportStringArr = prefs.getString("course_report_json_array", "");
        if (courseReportStringArr.isEmpty()) return null;
        try {
            JSONArray courseReportArr = new JSONArray(courseReportStringArr);

            if(courseReportArr.length() > 0) {
                for (int i = 0; i < courseReportArr.length(); i++) {
                    if (courseReportArr.getJSONObject(i).getString("course_id").equals(courseId)) {
                        return courseReportArr.getJSONObject(i).getJSONObject("report");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds totalTime and androidTime of one item, so 120 and 30 give 150. courseItems may be an
     * array of objects with an id field or an object keyed by item id, and both shapes are
     * handled. Returns 0 when there is no report, no such item, or no courseItems; a missing
     * courseItems makes get throw, which is caught.
     */
    public int getCourseItemTime(String courseId, String itemId) {
        int time = 0;
        try {
            JSONObject courseReport = getCourseReport(courseId);

            if(courseReport == null) return 0;

            // Array shape: items are searched by their id field. Object shape, below: the item is
            // looked up directly by key.
            if(courseReport.get("courseItems") instanceof JSONArray) {
                JSONArray courseItems = courseReport.getJSONArray("courseItems");
                for (byte i = 0; i < courseItems.length(); i++) {
                    JSONObject itemJson = courseItems.getJSONObject(i);
                    if (itemJson.getString("id").equals(itemId)) {
                        return itemJson.optInt("totalTime", 0) + itemJson.optInt("androidTime", 0);
                    }
                }
                return time;
            }
            JSONObject itemJson = courseReport.getJSONObject("courseItems").getJSONObject(itemId);
            time = itemJson.optInt("totalTime", 0) + itemJson.optInt("androidTime", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Adds seconds to the item's androidTime. It creates the item, with completed false and
     * seekTime 0, or creates courseItems when missing, and keeps whichever shape, array or keyed
     * object, is already stored. The report is saved with IS_REPORT_UPDATED true. Nothing happens
     * when the course has no stored report.
     */
    public void updateCourseItemTime(String courseId, String itemId, long seconds) {
        try {
            JSONObject courseReport = getCourseReport(courseId);

            if(courseReport == null) return;

            if(!courseReport.has("courseItems")) {
                JSONObject courseItemsJson = new JSONObject();
                courseItemsJson.put(itemId, createItemReport(itemId, (int) seconds, false, 0));
                courseReport.put("courseItems", courseItemsJson);
            } else if(courseReport.get("courseItems") instanceof JSONArray) {
                JSONArray courseItems = courseReport.getJSONArray("courseItems");
                byte i = 0;
                boolean found = false;
                for (; i < courseItems.length(); i++) {
                    if (courseItems.getJSONObject(i).getString("id").equals(itemId)) {

                        found = true;
                        // An item without androidTime starts from seconds instead of adding to an
                        // earlier value.
                        if (courseItems.getJSONObject(i).has("androidTime"))
                            courseItems.getJSONObject(i).put("androidTime",
                                    courseItems.getJSONObject(i).getLong("androidTime") + seconds);
                        else
                            courseItems.getJSONObject(i).put("androidTime", seconds);
                        break;
                    }
                }

                if (!found) {
                    courseItems.put(createItemReport(itemId, (int) seconds, false, 0));
                }
                courseReport.put("courseItems", courseItems);
            } else {
                // getJSONObject returns the nested object itself, so the puts below change
                // courseReport in place; putting it back just below repeats that.
                JSONObject courseItemsJson = courseReport.getJSONObject("courseItems");
                if(courseItemsJson.has(itemId)) {
                    if (courseItemsJson.getJSONObject(itemId).has("androidTime"))
                        courseItemsJson.getJSONObject(itemId).put("androidTime",
                                courseItemsJson.getJSONObject(itemId).getLong("androidTime") + seconds);
                    else
                        courseItemsJson.getJSONObject(itemId).put("androidTime", seconds);
                } else {
                    courseItemsJson.put(itemId, createItemReport(itemId, (int) seconds, false, 0));
                }
                courseReport.put("courseItems", courseItemsJson);
            }
            // A new wrapper replaces the stored entry for this course through saveCourseReport.
            JSONObject courseJson = new JSONObject();
            courseJson.put("course_id", courseId);
            courseJson.put("report", courseReport);
            courseJson.put("IS_REPORT_UPDATED", true);
            saveCourseReport(courseId, courseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like updateCourseItemTime, but also stores duration as the item's seekTime.
     * IS_REPORT_UPDATED becomes true in every case except one: when an array-shaped courseItems
     * gets a new item appended, it stays false.
     */
    public void updateCourseProgress(String courseId, String itemId, long duration, int seconds) {
        try {
            JSONObject courseReport = getCourseReport(courseId);

            if(courseReport == null) return;
            boolean IS_REPORT_UPDATED = false;

            if(!courseReport.has("courseItems")) {
                JSONObject courseItemsJson = new JSONObject();
                courseItemsJson.put(itemId, createItemReport(itemId, seconds, false, duration));
                courseReport.put("courseItems", courseItemsJson);
                IS_REPORT_UPDATED = true;
            } else if(courseReport.get("courseItems") instanceof JSONArray) {
                JSONArray courseItems = courseReport.getJSONArray("courseItems");
                boolean found = false;
                for (byte i = 0 ; i < courseItems.length(); i++) {

                    if (courseItems.getJSONObject(i).getString("id").equals(itemId)) {

                        found = true;
                        if (courseItems.getJSONObject(i).has("androidTime"))
                            courseItems.getJSONObject(i).put("androidTime",
                                    courseItems.getJSONObject(i).getLong("androidTime") + seconds);
                        else
                            courseItems.getJSONObject(i).put("androidTime", seconds);
                        // seekTime is replaced by duration, not added to, unlike androidTime.
                        courseItems.getJSONObject(i).put("seekTime", duration);
                        IS_REPORT_UPDATED = true;
                        break;
                    }
                }

                if (!found) {
                    courseItems.put(createItemReport(itemId, seconds, false, duration));
                }
                courseReport.put("courseItems", courseItems);
            } else {
                // Changes to the nested object show up in courseReport directly, so a newly added
                // keyed item needs no separate put back.
                JSONObject courseItemsJson = courseReport.getJSONObject("courseItems");
                if(courseItemsJson.has(itemId)) {
                    JSONObject itemJson = courseItemsJson.getJSONObject(itemId);
                    if (itemJson.has("androidTime"))
                        itemJson.put("androidTime",
                                itemJson.getLong("androidTime") + seconds);
                    else
                        itemJson.put("androidTime", seconds);

                    itemJson.put("seekTime", duration);
                    courseReport.put("courseItems", courseItemsJson);
                } else {
                    courseItemsJson.put(itemId, createItemReport(itemId, seconds, false, duration));
                }
                IS_REPORT_UPDATED = true;
            }
            JSONObject courseJson = new JSONObject();
            courseJson.put("course_id", courseId);
            courseJson.put("report", courseReport);
            courseJson.put("IS_REPORT_UPDATED", IS_REPORT_UPDATED);
            saveCourseReport(courseId, courseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks one item completed with 0 seconds and saves with IS_REPORT_UPDATED false.
     */
    public void markCourseCompleted(String courseId, String itemId) {

        markItemCompleted(courseId, itemId, 0, false);
    }

    /**
     * Sets completed true on the item, or adds it as completed with the given seconds. In the
     * array shape it also recomputes progress as completed items times 100 divided by all items.
     * The keyed-object shape gets no progress update. reportUpdated is saved as IS_REPORT_UPDATED
     * unchanged.
     */
    public void markItemCompleted(String courseId, String itemId, int seconds, boolean reportUpdated) {
        try {
            JSONObject courseReport = getCourseReport(courseId);
            byte progress = 0;

            if(courseReport == null) return;

            if(!courseReport.has("courseItems")) {
                JSONObject courseItemsJson = new JSONObject();
                courseItemsJson.put(itemId, createItemReport(itemId, seconds, true, 0));
                courseReport.put("courseItems", courseItemsJson);
            } else if(courseReport.get("courseItems") instanceof JSONArray) {
                JSONArray courseItems = courseReport.getJSONArray("courseItems");
                byte i = 0;
                boolean found = false;
                for (; i < courseItems.length(); i++) {
                    if (courseItems.getJSONObject(i).getString("id").equals(itemId)) {
                        found = true;

                        courseItems.getJSONObject(i).put("completed", true);
                    }
                    // getBoolean throws when an item lacks completed, which abandons the whole
                    // update through the catch.
                    if (courseItems.getJSONObject(i).getBoolean("completed"))
                        progress ++;
                }

                if (!found) {
                    courseItems.put(createItemReport(itemId, seconds, true, 0));
                }
                courseReport.put("courseItems", courseItems);
                // Integer division: 3 completed of 7 items gives 300 / 7 = 42.
                courseReport.put("progress", progress * 100 / courseItems.length());
            } else {
                JSONObject courseItemsJson = courseReport.getJSONObject("courseItems");
                if(courseItemsJson.has(itemId)) {
                    courseItemsJson.getJSONObject(itemId).put("completed", true);
                } else {
                    courseItemsJson.put(itemId, createItemReport(itemId, seconds, true, 0));
                }
            }
            JSONObject courseJson = new JSONObject();
            courseJson.put("course_id", courseId);
            courseJson.put("report", courseReport);
            courseJson.put("IS_REPORT_UPDATED", reportUpdated);
            saveCourseReport(courseId, courseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shape of a new item entry. totalTime is not set, so getCourseItemTime reads it as 0 until
     * another source adds it.
     */
    private JSONObject createItemReport(String itemId, int seconds, boolean completed, long seektime) throws JSONException {
        JSONObject itemReport = new JSONObject();
        itemReport.put("id", itemId);
        itemReport.put("androidTime", seconds);
        itemReport.put("completed", completed);
        itemReport.put("seekTime", seektime);
        return itemReport;
    }

    public String getCourseAnalyticsJsonArray() {
        return prefs.getString("course_analytics_json_array", "");
    }

    public void clearCourseAnalytics() {
        prefsEditor.putString("course_analytics_json_array", "");
        prefsEditor.commit();
    }

    /**
     * Opens one record per course per local day, keyed courseId-dd-MM-yyyy, with time 0. A second
     * call on the same day keeps the existing record and returns. Stored text starting with [ is
     * discarded and replaced by a fresh object holding only this record.
     */
    public void saveCourseAnalytics(String courseId, String courseTitle, boolean isOffline) {

        String itemKey = courseId + "-" + AppUtils.formatDate(System.currentTimeMillis(), "dd-MM-yyyy");
        try {
            String courseAnalyticsJsonArray = getCourseAnalyticsJsonArray();
            JSONObject courseAnalyticsJson;
            // Array-shaped text is not merged; everything stored in it is dropped once the new
            // object is written.
            if(!courseAnalyticsJsonArray.isEmpty() && courseAnalyticsJsonArray.startsWith("[")) {
                courseAnalyticsJson = new JSONObject();
            } else if(courseAnalyticsJsonArray.isEmpty()) {
                courseAnalyticsJson = new JSONObject();
            } else {
                courseAnalyticsJson = new JSONObject(courseAnalyticsJsonArray);

                if(courseAnalyticsJson.has(itemKey)) {
                    return;
                }
            }

            JSONObject courseAnalytics = new JSONObject();
            courseAnalytics.put("date", System.currentTimeMillis());
            courseAnalytics.put("courseId", courseId);
            courseAnalytics.put("courseTitle", courseTitle);
            courseAnalytics.put("time", 0);
            courseAnalytics.put("isOffline", isOffline);
            courseAnalyticsJson.put(itemKey, courseAnalytics);
            prefsEditor.putString("course_analytics_json_array", courseAnalyticsJson.toString());
            prefsEditor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds seconds to today's record for the course and refreshes its timeRemaining from
     * getCourseValidity. Without a record for today nothing changes; an empty store makes the
     * parse throw, which is caught. The key uses the current date, so a record opened before
     * midnight is not updated after the date changes.
     */
    public void updateCourseTime(String courseId, long seconds) {

        String itemKey = courseId + "-" + AppUtils.formatDate(System.currentTimeMillis(), "dd-MM-yyyy");
        try {
            String courseAnalyticsJsonArray = getCourseAnalyticsJsonArray();

            JSONObject courseAnalyticsJson = new JSONObject(courseAnalyticsJsonArray);
            if(courseAnalyticsJson.has(itemKey)) {
                JSONObject courseAnalytics = courseAnalyticsJson.getJSONObject(itemKey);

                if(courseAnalytics.getString("courseId").equals(courseId)) {
                    Integer courseValidity = getCourseValidity(courseId);
                    // timeRemaining is stored as text, and only when a validity is known for the
                    // course.
                    if(courseValidity != null) courseAnalytics.put("timeRemaining", "" + courseValidity);
                    courseAnalytics.put("time", courseAnalytics.getLong("time") + seconds);

                    courseAnalyticsJson.put(itemKey, courseAnalytics);
                    prefsEditor.putString("course_analytics_json_array", courseAnalyticsJson.toString());
                    prefsEditor.commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * null removes the key, since putString with null removes the entry; getPostCheckoutUserJson
     * then returns null.
     */
    public void setPostCheckoutUserJson(JSONObject value) {
        if(value == null)
            prefsEditor.putString("KEY_POST_CHECKOUT_V2_USER_JSON", null);
        else
            prefsEditor.putString("KEY_POST_CHECKOUT_V2_USER_JSON", value.toString());
        prefsEditor.commit();
    }

    public JSONObject getPostCheckoutUserJson() {
        String jsonString = prefs.getString("KEY_POST_CHECKOUT_V2_USER_JSON", "");
        if(!TextUtils.isEmpty(jsonString)) {
            try {
                return new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Flattens the bundle into JSON through JSONObject.wrap. A value wrap cannot convert becomes
     * null, which put treats as removing that key, and a put that throws is skipped. A null bundle
     * removes the stored key.
     */
    public void setPostCheckoutBundle(Bundle postCheckoutBundle) {
        if(postCheckoutBundle == null)
            prefsEditor.putString("KEY_POST_CHECKOUT_V2_INTENT_BUNDLES", null);
        else {
            JSONObject jsonObject = new JSONObject();

            Set<String> keys = postCheckoutBundle.keySet();
            for (String key : keys) {
                try {
                    jsonObject.put(key, JSONObject.wrap(postCheckoutBundle.get(key)));
                } catch (JSONException e) {
                }
            }

            prefsEditor.putString("KEY_POST_CHECKOUT_V2_INTENT_BUNDLES", jsonObject.toString());
        }
        prefsEditor.commit();
    }

    /**
     * Rebuilds only a fixed set of fields: IS_POST_PAYMENT true, PHONE_NUMBER, COURSE_ID,
     * GO_TO_TAB, and EMAIL_ID only when UIConfig.websiteV2 is on. Other saved keys are ignored,
     * and missing ones become null extras.
     */
    public Bundle getPostCheckoutBundle() {
        String jsonString = prefs.getString("KEY_POST_CHECKOUT_V2_INTENT_BUNDLES", "");
        if(!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject postCheckoutBundle = new JSONObject(jsonString);
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_POST_PAYMENT", true);
                bundle.putString("PHONE_NUMBER", postCheckoutBundle.optString("PHONE_NUMBER", null));
                bundle.putString("COURSE_ID", postCheckoutBundle.optString("COURSE_ID", null));
                bundle.putString("GO_TO_TAB", postCheckoutBundle.optString("GO_TO_TAB", null));

                if(getResponseOption("UIConfig", "websiteV2", false))
                    bundle.putString("EMAIL_ID", postCheckoutBundle.optString("EMAIL_ID", null));
                return bundle;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sets the flag to true; nothing in this class clears it.
     */
    public void setStartMobileLoginOtpFlow() {

        prefsEditor.putBoolean("START_MOBILE_LOGIN_OTP_FLOW", true);
        prefsEditor.commit();
    }

    public boolean isStartMobileLoginOtpFlow() {
        return prefs.getBoolean("START_MOBILE_LOGIN_OTP_FLOW", false);
    }

    public Boolean getSignupFieldRequired() {
        return prefs.getBoolean("SIGNUP_FIELD_REQUIRED", false);
    }

    public void setSignupFieldRequired(Boolean value) {
        prefsEditor.putBoolean("SIGNUP_FIELD_REQUIRED", value);
        prefsEditor.commit();
    }

    public Boolean isMarketingConsentRequired() {
        // Returns true when never set, so consent counts as required by default.
        return prefs.getBoolean("IS_MARKETING_CONSENT_REQUIRED", true);

    }

    public void setMarketingConsentRequired(Boolean value) {
        prefsEditor.putBoolean("IS_MARKETING_CONSENT_REQUIRED", value);
        prefsEditor.commit();
    }

    /**
     * Uses the org's marketingConsentText when it is non-empty, else the localized
     * provide_marketing_consent string from ApplicationLevel.
     */
    public String getMarketingConsentText() {

        String marketingText = getResponseString("marketingConsentText");

        if (marketingText == null || marketingText.isEmpty())
            return ApplicationLevel.getInstance().getLocalizedString(StringRes.provide_marketing_consent, "provide_marketing_consent");
        return marketingText;
    }

    public void setUserRegistrationMode(String value) {
        prefsEditor.putString("user_registration_mode", value);
        prefsEditor.commit();
    }

    public String getUserRegistrationMode() {
        // Returns "loggedIn" when no mode has been stored.
        return prefs.getString("user_registration_mode", "loggedIn");
    }


    public void setLiveClassDownloadJson(String liveClassDownloadJson) {
        prefsEditor.putString("live_class_download_json", liveClassDownloadJson);
        prefsEditor.commit();
    }

    public String getLiveClassDownloadJson() {
        return prefs.getString("live_class_download_json", "");
    }

    public String getEmailWithoutOrgPrefix() {

        String email = getUserJsonString("email");
        int startIndex = getOrganisationAlias().length() + 1;
        if (!email.isEmpty() && email.startsWith(getOrganisationAlias() + "-"))
            email = email.substring(startIndex);

        return email;
    }

    public void setPendingDownload(boolean value) {
        prefsEditor.putBoolean("is_pending_download",value);
        prefsEditor.commit();
    }

    public boolean isPendingDownload() {
        return prefs.getBoolean("is_pending_download",false);
    }

    public void setOpenItemId(String itemId) {
        prefsEditor.putString("OPEN_ITEM_ID_PREF", itemId);
        prefsEditor.commit();
    }

    public String getOpenItemId() {
        return prefs.getString("OPEN_ITEM_ID_PREF", "");
    }

    public void setOpenCourseId(String courseId) {
        prefsEditor.putString("OPEN_COURSE_ID_PREF", courseId);
        prefsEditor.commit();
    }

    public String getOpenCourseId() {
        return prefs.getString("OPEN_COURSE_ID_PREF", "");
    }

    /**
     * Starts from 1 when the field is absent, so the first call stores 2. A missing or unparsable
     * user_json makes the call do nothing but log.
     */
    public void incrementProfilePicVersion() {
        try {
            JSONObject userJson = new JSONObject(getUserJson());
            userJson.put("profilePicVersion", userJson.optInt("profilePicVersion", 1)+1);
            prefsEditor.putString("user_json", userJson.toString());
            prefsEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getAppVersion() {
        // Returns 1 until saveOrganisation has stored a version.
        return prefs.getInt("app_version", 1);
    }

    /**
     * Returns the cached response, parsing organisation_json only the first time. On failure it
     * returns a new empty object that is not cached, so the next call tries again.
     */
    public JSONObject getOrganisationResponse() {
        try {
            if(orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            return orgResponse;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public boolean isCoursePlatform() {
        // Compares organisation_type case-insensitively with "course-platform"; "" when no org has
        // been saved.
        return getOrganisationType().equalsIgnoreCase("course-platform");
    }

    /**
     * True when membershipEnabled is true and membershipSubscriptionStatus is either absent or
     * exactly "active". Every other case, including an unreadable org JSON, is false.
     */
    public boolean isMembershipEnabled() {
        try {
            if(orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            if(orgResponse.has("membershipEnabled")) {
                if(orgResponse.optBoolean("membershipEnabled", false)) {
                    if(orgResponse.has("membershipSubscriptionStatus")) {
                        return orgResponse.getString("membershipSubscriptionStatus").equals("active");
                    }
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the org has no membershipId or its JSON cannot be read.
     */
    public String getMembershipId() {
        try {
            if(orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            if(orgResponse.has("membershipId")) {
                return orgResponse.optString("membershipId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives false whenever membership is not enabled. When it is, a missing config or status
     * counts as expired, as does a status of Stopped in any case.
     */
    public boolean isMembershipExpired() {
        if(!isMembershipEnabled()) return false;
        MemberShipConfig config = getMembershipConfig();
        if(config == null) return true;
        if(config.getStatus() == null) return true;

        return config.getStatus().equalsIgnoreCase("Stopped");
    }

    /**
     * Does not consult isMembershipEnabled. Any non-null status other than Stopped counts as
     * active, and a missing config or status counts as inactive.
     */
    public boolean isMembershipActive() {
        MemberShipConfig config = getMembershipConfig();
        if(config == null) return false;
        if(config.getStatus() == null) return false;

        return !config.getStatus().equalsIgnoreCase("Stopped");
    }

    /**
     * Turns user_json.membership into a MemberShipConfig with Gson. Any failure, an empty profile
     * or a missing membership object gives null.
     */
    public MemberShipConfig getMembershipConfig() {
        try {
            String userJson = getUserJson();

            if (userJson.isEmpty()) return null;
            JSONObject json = new JSONObject(userJson);
            JSONObject membership = json.optJSONObject("membership");
            if(membership != null) {
                return new Gson().fromJson(membership.toString(), MemberShipConfig.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setUserGuideShownOnReader(boolean isShown) {
        prefsEditor.putBoolean("is_user_guide_shown_on_reader", isShown);
        prefsEditor.commit();
    }

    public boolean isUserGuideShownOnReader() {
        return prefs.getBoolean("is_user_guide_shown_on_reader", false);
    }

    public void setUserGuideShownOnCourse(boolean isShown) {
        prefsEditor.putBoolean("is_user_guide_shown_on_course", isShown);
        prefsEditor.commit();
    }

    /**
     * Reads deletionRequest.isValid from the profile. optBoolean gives false when the field is
     * missing, and any parse error also gives false.
     */
    public boolean isDeletionRequestValid() {
        try {
            JSONObject userJson = new JSONObject(getUserJson());
            if(userJson.has("deletionRequest")) {
                return userJson.getJSONObject("deletionRequest").optBoolean("isValid");
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public void setUserGuideShownOnStore(boolean isShown) {
        prefsEditor.putBoolean("is_user_guide_shown_on_store", isShown);
        prefsEditor.commit();
    }

    /**
     * "" means the user has not chosen a language; isLanguageChanged and getUserLanguage then fall
     * back to the org or device language.
     */
    public String getUserDefaultLang() {
        return prefs.getString("user_default_lang", "");
    }

    public void setUserDefaultLang(String lang) {
        prefsEditor.putString("user_default_lang", lang);
        prefsEditor.commit();
    }

    public String getInstituteLoginPubId() {
        return prefs.getString("institute_login_pub_id", "");
    }

    public void saveEmail(String email) {
        email = getOrganisationAlias() + "-" + email;
        try {
            JSONObject userJson = new JSONObject();
            if(!TextUtils.isEmpty(prefs.getString("user_json", "")))
                userJson = new JSONObject(prefs.getString("user_json", ""));
            userJson.put("email", email);
            prefsEditor.putString("user_json", userJson.toString());
            prefsEditor.putString("email", email);
            setEmail2(email);
            prefsEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the profile's fname, or "" when the profile is empty, unparsable or lacks it.
     */
    public String getFirstName() {
        try {
            String userJson = getUserJson();

            if (userJson.isEmpty()) return "";
            JSONObject json = new JSONObject(userJson);
            return json.optString("fname", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * False when the key is missing or the org JSON is unreadable. getBoolean also accepts the
     * strings "true" and "false"; any other value throws and ends up false.
     */
    public boolean isMemberChatEnabled() {
        try {
            if(orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            if(orgResponse.has("memberChatEnabled")) {
                return orgResponse.getBoolean("memberChatEnabled");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true both when passwordPolicyRequired is unset and when the org JSON cannot be read.
     */
    public boolean isPasswordPolicyRequired() {
        try {
            if(orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            return orgResponse.optBoolean("passwordPolicyRequired", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * False when the profile is empty, unparsable or lacks userCommunityChatAccess, because each
     * case throws and is caught.
     */
    public boolean hasCommunityChatAccess() {
        try {
            JSONObject userJson = new JSONObject(getUserJson());
            return userJson.getBoolean("userCommunityChatAccess");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads affiliateSettings.allowLearnerAsAffiliate; false when either is missing.
     */
    public boolean isAffiliateLearnerAllowed() {
        try {
            if(orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            if(orgResponse.has("affiliateSettings")) {
                return orgResponse.getJSONObject("affiliateSettings").optBoolean("allowLearnerAsAffiliate", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets isAffiliate on the stored profile; an empty or unparsable profile makes the call do
     * nothing.
     */
    public void markAffiliate() {
        try {
            JSONObject userJson = new JSONObject(getUserJson());
            userJson.put("isAffiliate", true);
            prefsEditor.putString("user_json", userJson.toString());
            prefsEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isCourseStoreEnabled() {
        // Course platforms always have the course store; other org types need the storeCourses
        // flag.
        return isCoursePlatform() || getResponseFlag("storeCourses");
    }

    public boolean isStoreAvailable() {
        // Like isCourseStoreEnabled, but a library-courses flag also makes the store available.
        return isCoursePlatform() || getResponseFlag("storeCourses") || getResponseFlag("library-courses");
    }

    /**
     * Reads gstRate from countryPG[countryCode] when the default country code is on and a code is
     * saved, otherwise from the org response itself. Returns 0 when the value or the country entry
     * is missing. A missing countryPG throws, and that too gives 0.
     */
    public int getGstRate() {
        try {
            String countryCode = getCountryCode();
            JSONObject gstRateObject = null;
            if (isDefaultCountryCodeEnabled() && countryCode != null) {
                gstRateObject = getOrganisationResponse().getJSONObject("countryPG").optJSONObject(countryCode);
            } else {
                gstRateObject = getOrganisationResponse();
            }

            if(gstRateObject != null) {
                return gstRateObject.optInt("gstRate", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same source choice as getGstRate, with "GST" as the default. Here the country entry must
     * exist, because getJSONObject throws otherwise and the method returns "GST".
     */
    public String getTaxLabel() {
        try {
            String countryCode = getCountryCode();
            JSONObject taxLabelObject = null;
            if (isDefaultCountryCodeEnabled() && countryCode != null) {
                taxLabelObject = getOrganisationResponse().getJSONObject("countryPG").getJSONObject(countryCode);
            } else {
                taxLabelObject = getOrganisationResponse();
            }
            return taxLabelObject.optString("taxLabel", "GST");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "GST";
    }

    public String getOrganisationJson() {
        return prefs.getString("organisation_json", "");
    }

    public String getReferCode() {
        return prefs.getString("refer_code", "");
    }

    public void setReferCode(String referCode) {
        prefsEditor.putString("refer_code", referCode);
        prefsEditor.commit();
    }

    /**
     * Boolean counterpart of getUserJsonString: false when the profile is empty, unparsable or
     * lacks the tag.
     */
    public boolean getUserFlag(String tag) {
        boolean flag = false;
        try {
            String userJson = getUserJson();

            if (userJson.isEmpty()) return false;
            JSONObject json = new JSONObject(userJson);
            flag = json.optBoolean(tag, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Unlike most org readers here, this returns false without parsing when organisation_json is
     * empty, so no JSONException is logged before an org is saved.
     */
    public boolean getResponseFlag(String tag) {
        boolean flag = false;
        try {
            if (orgResponse == null) {
                String organisationJson = getOrganisationJson();
                if (organisationJson.isEmpty()) return false;
                orgResponse = new JSONObject(organisationJson).getJSONObject("response");
            }
            flag = orgResponse.optBoolean(tag, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns value when the tag is absent or the org JSON cannot be parsed; only a stored boolean
     * overrides it.
     */
    public boolean getResponseFlagOr(String tag, boolean value) {
        boolean flag = value;
        try {
            if (orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            flag = orgResponse.optBoolean(tag, flag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Reads androidOptions[option]; value is returned when androidOptions or the option is
     * missing, or the org JSON cannot be read.
     */
    public boolean getAndroidOption(String option, boolean value) {
        try {
            if (orgResponse == null)
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            if (orgResponse.has("androidOptions")) {
                return orgResponse.getJSONObject("androidOptions").optBoolean(option, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * True when the footer option is missing or empty, and also when footerOptions is absent or
     * the org JSON is unreadable.
     */
    public boolean isFooterOptionEmpty(String option) {
        try {
            if (orgResponse == null)
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            if (orgResponse.has("footerOptions")) {
                return orgResponse.getJSONObject("footerOptions").optString(option, "").isEmpty();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns "" for a missing tag or an unreadable org JSON; optString turns numbers and booleans
     * into text.
     */
    public String getResponseString(String tag) {
        String value = "";
        try {
            if (orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            value = orgResponse.optString(tag, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads a boolean nested one level down, tag.option, falling back to value when either level
     * is missing.
     */
    public boolean getResponseOption(String tag, String option, boolean value) {
        try {
            if (orgResponse == null)
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            if (orgResponse.has(tag)) {
                return orgResponse.getJSONObject(tag).optBoolean(option, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns true and stores the current time whenever the clock has moved forward since the
     * stored value. Any later millisecond counts, so two calls a second apart both return true. It
     * is false only when now is not later. A non-numeric stored value makes parseLong throw.
     */
    public boolean shouldUpdateLastOpened() {
        String timeStamp = prefs.getString("last_opened_date", "");
        Long now = System.currentTimeMillis();
        if (timeStamp.isEmpty()) {
            prefsEditor.putString("last_opened_date", "" + now);
            prefsEditor.commit();
            return true;
        }

        Long oldDate = Long.parseLong(timeStamp);
        if (now > oldDate) {
            prefsEditor.putString("last_opened_date", "" + now);
            prefsEditor.commit();
            return true;
        }

        return false;
    }

    /**
     * logout and clearSessionForSwitchOrg read this token for LogoutTask, and
     * clearSessionForSwitchOrg blanks it afterwards.
     */
    public void setFcmPushToken(String token) {
        prefsEditor.putString("fcm_push_token", token);
        prefsEditor.commit();
    }

    public String getFcmPushToken() {
        return prefs.getString("fcm_push_token", "");
    }

    /**
     * Stores the validity time per course in a JSON map. An existing value is replaced only when
     * shouldUpdate is set or the new time is not larger. Example: with 100 stored, 80 succeeds,
     * while 120 fails unless shouldUpdate is set. On success the course report's timeRemaining is
     * updated too. The map is rewritten even when nothing changed.
     */
    public boolean saveCourseValidity(String courseId, int time, boolean shouldUpdate) {
        try {
            boolean success = false;
            String courseValidityJsonString = prefs.getString("course_validity_json", "");
            JSONObject courseValidityJson;
            if (courseValidityJsonString.length() > 0) {
                courseValidityJson = new JSONObject(courseValidityJsonString);

                if (courseValidityJson.has(courseId)) {
                    int validity = courseValidityJson.getInt(courseId);
                    if (shouldUpdate || time <= validity) {
                        courseValidityJson.put(courseId, time);
                        success = true;
                    }
                } else {
                    courseValidityJson.put(courseId, time);
                    success = true;
                }


            } else {
                courseValidityJson = new JSONObject();
                courseValidityJson.put(courseId, time);
                success = true;
            }

            prefsEditor.putString("course_validity_json", courseValidityJson.toString());
            prefsEditor.commit();

            // Runs only after the map is committed; a rejected value leaves the report's
            // timeRemaining alone.
            if(success) updateTimeRemaining(courseId, time);

            return success;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets timeRemaining on the stored report. The wrapper written here has only course_id and
     * report, so it replaces an entry that carried IS_REPORT_UPDATED with one that does not.
     */
    private void updateTimeRemaining(String courseId, int newTimeRemaining) {
        try {
            JSONObject courseReport = getCourseReport(courseId);

            if(courseReport == null) return;

            courseReport.put("timeRemaining", newTimeRemaining);

            JSONObject courseJson = new JSONObject();
            courseJson.put("course_id", courseId);
            courseJson.put("report", courseReport);
            saveCourseReport(courseId, courseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is known for the course. optInt gives 0 for a stored value that is
     * not a number.
     */
    public Integer getCourseValidity(String courseId) {
        try {
            String courseValidityJsonString = prefs.getString("course_validity_json", "");

            if(courseValidityJsonString.length() > 0) {
                JSONObject courseValidityJson = new JSONObject(courseValidityJsonString);
                if(courseValidityJson.has(courseId)) {
                    return courseValidityJson.optInt(courseId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes one course's entry and rewrites the map; an empty store is left as it is.
     */
    public void removeCourseValidity(String courseId) {
        String courseValidityJsonString = prefs.getString("course_validity_json", "");
        try {
            if(courseValidityJsonString.length() > 0) {
                JSONObject courseValidityJson = new JSONObject(courseValidityJsonString);
                if(courseValidityJson.has(courseId)) {
                    courseValidityJson.remove(courseId);
                }
                prefsEditor.putString("course_validity_json", courseValidityJson.toString());
                prefsEditor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the whole validity map; getCourseValidity then returns null for every course.
     */
    public void clearCourseValidity() {
        prefsEditor.putString("course_validity_json", "");
        prefsEditor.commit();
    }

    /**
     * Paths are built as base/userId/courseId.spk, then base/userId/courseId. getDownloadPath("")
     * always uses downloaded_books_base_path, never the sdcard path. A folder is deleted with its
     * files.
     */
    private boolean deleteLocalCourseFile(String courseId) {

        String downloadPath = getDownloadPath("");
        if (downloadPath.length() > 0) {

            String downloadedFolderPath = downloadPath + "/" +
                    ApplicationLevel.getInstance().getUserId() + "/" + courseId + ".spk";

            File downloadedFile = new File(downloadedFolderPath);
            if (downloadedFile.exists()) {

                downloadedFile.delete();
                return true;
            } else {
                downloadedFolderPath = downloadPath + "/" + ApplicationLevel.getInstance().getUserId() + "/" + courseId;
                File downloadedFolder = new File(downloadedFolderPath);

                if (downloadedFolder.exists()) {
                    // The unpacked folder form is tried only when no .spk file exists.
                    AppUtils.deleteDirectory(downloadedFolder);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries the file or folder on disk first. Otherwise it reads the course's table of contents
     * from BookStorage, then deletes its _toc and _css entries and each chapter id listed in
     * chapterIds. Returns false when nothing is stored or the contents JSON is bad. A bad chapter
     * entry stops the loop part-way and returns false.
     */
    private boolean deleteCourseFiles(String courseId, Context context) {

        if (deleteLocalCourseFile(courseId)) return true;
        String tocJsonString = BookStorage.readContent(courseId, context);
        if (tocJsonString.length() > 0) {
            JSONArray chapterArray;
            try {
                JSONObject tocJson = new JSONObject(tocJsonString);
                chapterArray = tocJson.getJSONArray("chapterIds");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            BookStorage.deleteContent(courseId + "_toc", context);
            BookStorage.deleteContent(courseId + "_css", context);
            String existId = "";
            for (int i = 0; i < chapterArray.length(); i++) {
                try {
                    existId = chapterArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                BookStorage.deleteContent(existId, context);
            }
            return true;
        }
        return false;
    }

    /**
     * Reconciles downloads on this device with the server list in downloaded_books_id_count. Local
     * ids come from BookStorage for courseId, minus the pending download. For every server entry
     * naming this device, a book present locally is kept in downloaded_books_id_list, and one
     * missing locally is removed on the server in the background. Local books no such entry claims
     * are then deleted from storage.
     */
    public void syncDownloadedBooks(Context context, String courseId) {

        String deviceId = AppUtils.getDeviceId(context);
        ArrayList<String> downloadedBooks = BookStorage.getDownloadedBookIds(courseId, context);

        String downloadedBooksIdCount = prefs.getString("downloaded_books_id_count", "");
        StringBuilder downloadedBookList = new StringBuilder();
        if (downloadedBooks.size() > 0) {
            // The book currently being downloaded is left out of the local list, so its files are
            // not deleted below.
            String pendingDownloadId = getPendingDownloadId();
            if (pendingDownloadId.length() > 0) {
                String book_id_exist = "";
                try {
                    book_id_exist = new JSONObject(pendingDownloadId).getString("book_id_exist");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (book_id_exist.length() > 0 && downloadedBooks.contains(book_id_exist)) {
                    downloadedBooks.remove(book_id_exist);
                }
            }
        }

        boolean isDeviceFound = false;
        if (downloadedBooksIdCount.length() > 0) {
            try {
                JSONArray downloadedBookIdCountObject = new JSONArray(downloadedBooksIdCount);
                for (int i = 0; i < downloadedBookIdCountObject.length(); i++) {
                    JSONObject object = downloadedBookIdCountObject.getJSONObject(i);
                    String bookId = object.getString("bookId");
                    JSONArray deviceIdArray = object.getJSONArray("deviceId");
                    for (byte j = 0; j < deviceIdArray.length(); j++) {
                        // An entry matches this device's id or the fixed id in the second
                        // comparison.
                        if (deviceIdArray.getString(j).equals(deviceId) || deviceIdArray.getString(j).equals("02:00:00:00:00:00")) {
                            if (downloadedBooks.contains(bookId)) {
                                isDeviceFound = true;
                                // Each kept id is preceded by a comma, and substring(1) below
                                // drops the first one, so ",a,b" becomes "a,b".
                                downloadedBookList.append(",");
                                downloadedBookList.append(bookId);
                                // Taking the id out of the local list marks it as claimed, so it
                                // survives the delete loop below.
                                downloadedBooks.remove(bookId);
                            } else removeDownloadedOnServer(bookId, context, false);

                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Whatever is left was found locally but is not claimed for this device on the server, so
        // its files are removed.
        if (downloadedBooks.size() > 0) {
            for (String id : downloadedBooks) {
                deleteCourseFiles(id, context);
            }
        }

        // isDeviceFound is true only when a book was kept, which guarantees the builder starts
        // with a comma before substring(1) runs.
        if (isDeviceFound) {
            prefsEditor.putString("downloaded_books_id_list", downloadedBookList.substring(1));
        } else
            prefsEditor.putString("downloaded_books_id_list", "");

        prefsEditor.commit();
    }

    /**
     * Decides whether in-app course purchase is blocked. It is blocked when allowCoursePurchases
     * is off or inAppProductsAvailable is on. Otherwise it is unblocked for five fixed account
     * emails while logged in. It is also unblocked when appSettings gives a live version code from
     * 1 to 417, or a live version name lower than 3.29.1. Every other case, including a missing
     * appSettings, counts as blocked.
     */
    public boolean isPurchaseBlocked() {
        if (!getAndroidOption("allowCoursePurchases", true)) return true;
        if (getAndroidOption("inAppProductsAvailable", false)) return true;
        if (isLoggedIn()) {
            String email = getEmailWithoutOrgPrefix();
            if (!TextUtils.isEmpty(email)) {
                if (email.equals("reviewer1@mail.example") || email.equals("reviewer2@mail.example") || email.equals("reviewer3@mail.example")
                        || email.equals("reviewer4@mail.example") || email.equals("reviewer5@mail.example")) {
                    return false;
                }
            }
        }

        try {
            // getAndroidOption above has already filled orgResponse whenever the org JSON is
            // readable; any exception here is caught, and the result stays blocked.
            JSONObject appSettings = orgResponse.getJSONObject("appSettings");
            if (appSettings.has("androidLiveVersionCode")) {
                int androidLiveVersionCode = appSettings.optInt("androidLiveVersionCode", -1);
                // The version code decides when present; the version name is checked only when no
                // code exists.
                if (androidLiveVersionCode > 0 && 418 > androidLiveVersionCode)
                    return false;
            } else if (appSettings.has("androidLiveVersionName")) {
                String androidLiveVersion = appSettings.getString("androidLiveVersionName");
                // isVersionGreater("3.29.1", live) is true when the live name is lower, e.g.
                // "3.28.0" unblocks while "3.29.1" itself does not.
                if (!TextUtils.isEmpty(androidLiveVersion) && isVersionGreater("3.29.1", androidLiveVersion)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * False when the key is missing, not a boolean, or the org JSON is unreadable.
     */
    public boolean isOrgCommunityEnabled() {

        try {
            if (orgResponse == null) orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            if (orgResponse.has("orgCommunityEnabled"))
                return orgResponse.getBoolean("orgCommunityEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads UIConfig.mobileHomeScreenV2; false when UIConfig is missing.
     */
    public boolean isHomeScreenV2() {
        try {
            if (orgResponse == null) orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            if (orgResponse.has("UIConfig"))
                return orgResponse.getJSONObject("UIConfig").optBoolean("mobileHomeScreenV2", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasCommunityCourseDiscussions() {
        try {
            if (orgResponse == null) {
                String organisationJson = getOrganisationJson();
                if (organisationJson.isEmpty()) return false;
                orgResponse = new JSONObject(organisationJson).getJSONObject("response");
            }
            // The key being present is enough, whatever its value.
            if (orgResponse.has("communityCourseItemDiscussions"))
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tests the comma-separated video id list with contains on the whole text.
     */
    public boolean isVideoDownloaded(String existId) {
        String videosIdCount = prefs.getString("downloaded_video_id_list", "");
        return videosIdCount.contains(existId);
    }

    /**
     * Removes existId by text replacement, trying ",id" first and then id alone, and strips a
     * leading comma afterwards. Example: "a,b" minus "a" gives ",b", which becomes "b".
     */
    public void removeDownloadedVideo(String existId) {
        String videosIdCount = prefs.getString("downloaded_video_id_list", "");
        if (videosIdCount.contains("," + existId)) {
            videosIdCount = videosIdCount.replace("," + existId, "");
        } else {
            videosIdCount = videosIdCount.replace(existId, "");
        }

        if (videosIdCount.length() > 0 && videosIdCount.charAt(0) == ',')
            videosIdCount = videosIdCount.substring(1);

        prefsEditor.putString("downloaded_video_id_list", videosIdCount);
        prefsEditor.commit();
    }

    /**
     * Appends existId with a comma. Unlike addDownloadedBook there is no presence check, so the
     * same id can be added twice.
     */
    public void addDownloadedVideo(String existId) {

        String videosIdCount = prefs.getString("downloaded_video_id_list", "");
        if (!videosIdCount.isEmpty())
            videosIdCount = videosIdCount + "," + existId;
        else videosIdCount = existId;

        prefsEditor.putString("downloaded_video_id_list", videosIdCount);
        prefsEditor.commit();
    }

    /**
     * Background logout: strings[0] is the user id and strings[1] the FCM token. The first post
     * sends an empty form; token and platform are added to the same map only for the second post
     * to fcm/token. An IOException on the first post skips the second.
     */
    private class LogoutTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {

            Map map = new HashMap();
            try {
                ApiClient.postForm("/users/" + strings[0] + "/logout", map);
                map.put("token", strings[1]);
                map.put("platform", "ANDROID");
                ApiClient.postForm("fcm/token", map);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public boolean isGreaterThanFour(int sizeOfList) {
        return sizeOfList > 4;
    }

    /**
     * Gson restores a LinkedHashSet, keeping the stored order, oldest first; a missing key gives
     * an empty set.
     */
    public LinkedHashSet<String> getRecentSearchCourses() {

        String jsonString = prefs.getString("key_courses_recent_search_list", null);
        LinkedHashSet<String> recentSearches;
        if (jsonString != null) {
            Type type = new TypeToken<LinkedHashSet<String>>(){}.getType();
            recentSearches = new Gson().fromJson(jsonString, type);
        } else {
            recentSearches = new LinkedHashSet<>();
        }
        return recentSearches;
    }

    /**
     * Moves search to the end of the set and keeps only the three newest. Example: with [a,b,c],
     * adding "a" gives [b,c,a], and adding "d" gives [b,c,d].
     */
    public void addRecentSearchCourse(String search) {

        LinkedHashSet<String> recentCourseList = getRecentSearchCourses();

        recentCourseList.remove(search);
        recentCourseList.add(search);

        List<String> courseList = new ArrayList<>(recentCourseList);

        // subList keeps the last three, i.e. the newest entries, because additions go to the end.
        if(courseList.size() > 3) {
            courseList = new ArrayList<>(courseList.subList(courseList.size() - 3, courseList.size()));
        }

        recentCourseList = new LinkedHashSet<>(courseList);

        String jsonString = new Gson().toJson(recentCourseList);

        prefsEditor.putString("key_courses_recent_search_list", jsonString).apply();
        prefsEditor.commit();
    }

    /**
     * Keeps the newest search first and at most five entries: when five are stored, the last and
     * oldest is dropped before inserting at index 0. The same term can appear more than once.
     */
    public void addRecentWebinarSearch(String search) {

        ArrayList<String> webinarList = getRecentWebinarSearches();

        if(webinarList.size() >= 5) {
            webinarList.remove(webinarList.size() - 1);
        }
        webinarList.add(0, search);

        String jsonString = new Gson().toJson(webinarList);

        prefsEditor.putString("key_webinar_recent_search_list", jsonString).apply();
        prefsEditor.commit();
    }

    /**
     * Raw ArrayList.class: Gson fills the list with whatever JSON values are stored, which are
     * strings as written by addRecentWebinarSearch.
     */
    public ArrayList<String> getRecentWebinarSearches() {

        String jsonString = prefs.getString("key_webinar_recent_search_list", null);
        ArrayList<String> recentWebinarSearches;
        if (jsonString != null)
            recentWebinarSearches = new Gson().fromJson(jsonString, ArrayList.class);
        else recentWebinarSearches = new ArrayList<>();

        return recentWebinarSearches;
    }

    /**
     * shouldShowInAppUpdate measures the days elapsed since this time in milliseconds.
     */
    public void setLastInAppUpdateShowAt(Long value) {
        prefsEditor.putLong("last_in_app_update_show_at", value);
        prefsEditor.commit();
    }

    /**
     * True when the prompt was never recorded, or when more than 7 whole days have passed. Eight
     * days after the stored time gives days 8, so true. 7.5 days gives days 7, so false.
     */
    public boolean shouldShowInAppUpdate() {
        Long lastInAppUpdate = prefs.getLong("last_in_app_update_show_at", 0);
        if (lastInAppUpdate == null || lastInAppUpdate == 0) return true;
        Long currentDate = new Date().getTime();
        Long difference = currentDate - lastInAppUpdate;
        // Integer division drops partial days, so only complete 24-hour periods count.
        long days = difference / (1000 * 60 * 60 * 24);
        long minutes = (difference / 60);

        return days > 7;
        }

    public String getUtmParams() {
        // Returns the stored text unchanged; "" when none was stored.
        String utmParams = prefs.getString("utm_params", "");

        return utmParams;
    }

    public String getUtmSource() {
        return prefs.getString("utm_source", "");
    }

    /**
     * Integer counterpart of getResponseString; defaultValue is used for a missing tag or an
     * unreadable org JSON.
     */
    public int getResponseInt(String tag, int defaultValue) {
        try {
            if (orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            return orgResponse.optInt(tag, defaultValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Creates the singleton on the first call, using the application context so no activity is
     * kept alive. The context passed to later calls is ignored.
     */
    public static SessionUtility getInstance(Context context) {
        if (instance == null) {
            instance = new SessionUtility(context.getApplicationContext());
            return instance;
        } else return instance;
    }

    /**
     * Returns the first entry of the domainName array. An empty array makes getString(0) throw,
     * which is caught and gives "".
     */
    public String getDomainName() {
        try {
            if (orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            if (orgResponse.has("domainName")) {
                return orgResponse.getJSONArray("domainName").getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "credits" when creditsAlias is unset or the org JSON cannot be read.
     */
    public String getCreditsAlias() {
        try {
            if (orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }
            return orgResponse.optString("creditsAlias", "credits");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "credits";
    }

    /**
     * A rate on the user profile takes precedence over affiliateSettings.affiliateRate from the
     * org. Returns 0 when neither is set. Text that is not a number makes parseDouble throw
     * NumberFormatException to the caller.
     */
    public double getAffiliateRate() {
        String affRate = getUserJsonString("affiliateRate");
        if(TextUtils.isEmpty(affRate)) {
            affRate = getResponseStringFrom("affiliateSettings", "affiliateRate");
        }
        return TextUtils.isEmpty(affRate)?0:Double.parseDouble(affRate);
    }

    /**
     * Reads key1.key2 as text; "" when key1 is missing, key2 is missing, or the org JSON is
     * unreadable.
     */
    public String getResponseStringFrom(String key1, String key2) {
        try {
            if (orgResponse == null) {
                orgResponse = new JSONObject(getOrganisationJson()).getJSONObject("response");
            }

            if(orgResponse.has(key1)) {
                return orgResponse.getJSONObject(key1).optString(key2, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns a new empty list when nothing is stored; otherwise the list Gson parses from the
     * stored text.
     */
    public List<String> getBlockedUserIds() {
        String value = prefs.getString("blocked_user_ids", "");
        if (!TextUtils.isEmpty(value)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();

            List<String> userIds = gson.fromJson(value, type);
            return userIds;
        }
        return new ArrayList<String>();
    }

    /**
     * Stores the list as a JSON array; getBlockedUserIds reads it back.
     */
    public void setBlockedUserIds(List<String> list) {

        String jsonString = new Gson().toJson(list);

        prefsEditor.putString("blocked_user_ids", jsonString);
        prefsEditor.commit();
    }
    /**
     * Copies mlangs[langCode] into a key-to-string map. An unknown langCode throws inside the try,
     * giving an empty map, and a non-string value ends the copy early with the entries read so
     * far.
     */
    public Map getLanguageMap(String langCode){
        Map langMap=new HashMap<String,String>();
        try {
            JSONObject organisationResponse=getOrganisationResponse();
            if(organisationResponse.has("mlangs")) {
                JSONObject resJson = organisationResponse.getJSONObject("mlangs").getJSONObject(langCode);
                Iterator i = resJson.keys();
                while (i.hasNext()) {
                    String key = i.next().toString();
                    langMap.put(key, resJson.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return langMap;
    }

    /*
     * Session flags the login and sign-up screens record.
     */
    public void setProfileCompleted(boolean value) {
        prefsEditor.putBoolean("profile_completed", value);
        prefsEditor.commit();
    }

    public void setLoggedInViaLogin(boolean value) {
        prefsEditor.putBoolean("logged_in_via_login", value);
        prefsEditor.commit();
    }

    public void setSkippedLogin(boolean value) {
        prefsEditor.putBoolean("skipped_login", value);
        prefsEditor.commit();
    }

    public void setSignUpPending(boolean value) {
        prefsEditor.putBoolean("sign_up_pending", value);
        prefsEditor.commit();
    }

    public void setPostCheckoutSignupPending(boolean value) {
        prefsEditor.putBoolean("post_checkout_signup_pending", value);
        prefsEditor.commit();
    }

    public void setPostCheckoutProfilePending(boolean value) {
        prefsEditor.putBoolean("post_checkout_profile_pending", value);
        prefsEditor.commit();
    }

    public void setHideBackButton(boolean value) {
        prefsEditor.putBoolean("hide_back_button", value);
        prefsEditor.commit();
    }

    public void setGuestUser(boolean value) {
        prefsEditor.putBoolean("guest_user", value);
        prefsEditor.commit();
    }

    public void setGuestId(String guestId) {
        prefsEditor.putString("guest_id", guestId);
        prefsEditor.commit();
    }

    public void setRedirectUrl(String url) {
        prefsEditor.putString("redirect_url", url);
        prefsEditor.commit();
    }

    public void setRedirectItemId(String itemId) {
        prefsEditor.putString("redirect_item_id", itemId);
        prefsEditor.commit();
    }

    /*
     * Org options of the login and sign-up flows (org "response").
     */
    public boolean isCustomHomeTabEnabled() {
        // On when androidOptions.homeTab is a non-empty string.
        return !getResponseStringFrom("androidOptions", "homeTab").isEmpty();
    }

    public boolean isNewUserFlow() {
        return getResponseFlag("newUserFlow");
    }

    public boolean isEmailLogin() {
        // Email login is the default; only primaryFieldPhone set to true switches it off.
        return !getResponseFlag("primaryFieldPhone");
    }

    public boolean isSignupDeferred() {
        return getResponseFlag("signupDeferred");
    }

    public boolean isInputFlowEnabled() {
        return getResponseFlag("inputFlow");
    }

    public boolean isCustomSignupEnabled() {
        return getResponseFlag("customSignup");
    }

    public boolean isAccountFlowEnabled() {
        return getResponseFlag("accountFlow");
    }

    public boolean isGooglePlayEnabled() {
        // Reads androidOptions.googlePlayBilling, off by default.
        return getAndroidOption("googlePlayBilling", false);
    }

    /**
     * The permission the app asks for after sign-up: notifications from API 33, storage before.
     */
    public String getRequiredPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.POST_NOTIFICATIONS : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

}
