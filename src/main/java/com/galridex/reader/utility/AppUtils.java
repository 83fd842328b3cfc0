/*
 * Static helpers in a class with a private constructor. Most of them read platform services,
 * SessionUtility or ApplicationLevel when called and keep nothing. Two exceptions hold state:
 * getDeviceId stores a generated id in the "device" preferences, and loginRequested is a shared
 * flag any caller may set. updateFcmToken performs a blocking network call, so it must run off the
 * main thread. The date helpers turn unparseable input into 0 or "", and formatDate(String) and
 * parseDate both build on parseDateToMillis.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.home.activities.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

/**
 * App-wide helpers: device id, network state, dates, files, phone numbers, start tabs and the
 * push token sent to the server.
 */
public final class AppUtils {

    /** The status an ApiResponse holds until a request has answered. */
    public static final int defaultResponseCode = 0;

    /** Set when a purchase flow sent the user to log in first. */
    public static boolean loginRequested = false;

    private AppUtils() {
    }

    /**
     * The device's ANDROID_ID; where the platform gives none, an id made once and kept in the
     * app's preferences.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // TextUtils.isEmpty covers both null and "", so either case falls through to the stored
        // id.
        if (!TextUtils.isEmpty(id)) return id;
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = prefs.getString("device_id", "");
        // getString defaults to "", so a never-written id leads here. Once written, the same id
        // comes back on every later call until the app's data is cleared.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        // The size bits of screenLayout are ordered small, normal, large, xlarge, so >= LARGE
        // picks both large and extra-large screens. A null context answers false.
        return context != null && (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A course whose remaining validity (seconds) has run out. */
    public static boolean isCourseExpired(Context context, String courseId, int remainingTime) {
        return remainingTime <= 0;
    }

    /** A course played from the device's storage card: the same test as [matchesCourseType]. */
    public static boolean isCourseTypeOffline(String courseType) {
        return matchesCourseType(courseType);
    }

    /** True for a course kept on the device's SD card (course type "sdcard"). */
    public static boolean matchesCourseType(String courseType) {
        // Calling equalsIgnoreCase on the literal makes a null courseType answer false. For
        // example, "SDCard" matches and null does not.
        return "sdcard".equalsIgnoreCase(courseType);
    }

    /** A chooser intent for any openable file. */
    public static Intent getFileChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork is read twice. If the network changes in between, the second read can
        // give null capabilities, which also answers false.
        if (cm == null || cm.getActiveNetwork() == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // NET_CAPABILITY_INTERNET means the network claims internet access, not that the access
        // was validated; a captive portal still passes.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static String formatDate(long millis, String pattern) {
        // A new SimpleDateFormat is made on each call, because the class is not thread-safe. The
        // device's default zone and locale apply.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Formats an ISO-8601 UTC time (e.g. 2024-05-01T10:30:00.000Z) in the device's zone. */
    public static String formatDate(String isoDate, String pattern) {
        // Unparseable input maps to 0 and so to "", rather than to a date in 1970.
        long millis = parseDateToMillis(isoDate, isoFormat());
        return millis == 0 ? "" : formatDate(millis, pattern);
    }

    /** The time in milliseconds, or 0 when the text is null or does not match the format. */
    public static long parseDateToMillis(String date, SimpleDateFormat format) {
        if (date == null) return 0;
        try {
            // parse(String) reads from the start and ignores any trailing text, so characters
            // after the Z do not cause a failure.
            Date parsed = format.parse(date);
            return parsed == null ? 0 : parsed.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The time [date] in [format] as the app shows dates ("12 Mar 2024, 09:15 AM"), or "" when it does not parse. */
    public static String parseDate(String date, SimpleDateFormat format) {
        long millis = parseDateToMillis(date, format);
        // The output uses the device locale, so month names and the AM/PM marker follow it.
        return millis == 0 ? "" : formatDate(millis, "dd MMM yyyy, hh:mm a");
    }

    /** Ends the session (as SessionUtility.logout does) and opens the login screen. */
    public static void logout(Context context) {
        SessionUtility.getInstance(context).logout("");
    }

    /** A dialog with [title], [message] and an OK button. */
    public static void showMessage(Context context, String title, String message) {
        new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    private static SimpleDateFormat isoFormat() {
        // Locale.US keeps the digits ASCII. The Z is matched as literal text, so the time is read
        // as UTC only because of the zone set on the next line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The recent books, newest time_stamp first. */
    public static JSONArray sortRecentBooks(JSONArray books) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // An element that is not a JSON object makes getJSONObject throw a JSONException, which
        // this method passes on to the caller.
        for (int i = 0; i < books.length(); i++) list.add(books.getJSONObject(i));
        // Comparing b to a gives descending order. A missing or non-numeric time_stamp reads as 0
        // and sinks to the end. Long.compare avoids the overflow that a subtraction could give.
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("time_stamp"), a.optLong("time_stamp")));
        return new JSONArray(list);
    }

    /** A custom tab for the browser that supports them, or null when there is none. */
    public static CustomTabsIntent getCustomTabsIntent(Activity activity) {
        // With a null package list, getPackageName picks a browser that supports custom tabs, or
        // returns null when none is installed.
        if (CustomTabsClient.getPackageName(activity, null) == null) return null;
        return new CustomTabsIntent.Builder().setShowTitle(true).build();
    }

    /** A list field's spinner entries: its display name as the prompt, then its values. */
    /**
     * Opens url outside the app: in a custom tab when inCustomTab and one is available, else in the
     * browser; finishActivity then closes the activity. A null or empty url opens nothing.
     */
    public static void openInBrowser(Activity activity, String url, boolean inCustomTab, boolean finishActivity) {
        if (activity == null || url == null || url.isEmpty()) return;
        // When no custom-tab browser exists, getCustomTabsIntent gives null and the plain
        // ACTION_VIEW path below runs instead.
        CustomTabsIntent customTab = inCustomTab ? getCustomTabsIntent(activity) : null;
        if (customTab != null) {
            customTab.launchUrl(activity, Uri.parse(url));
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // finish runs only after the launch call returns. If startActivity throws, the activity
        // stays open.
        if (finishActivity) activity.finish();
    }

    /**
     * A store item of the given type (courses, eBooks, videos, packages...) from its JSON: "_id" (or
     * the resource's "id") and the "galridex:resource" fields title, description, publisher,
     * authors, price and mrp; its cover is the API's {type}/{id}/cover. Prices are those the
     * request's country asked for, so country is not read again here. The item's own "type" wins
     * (the store's courses list its packages too), and a package has the course type "package".
     */
    public static BookEntity parseBook(JSONObject json, String type, String country) throws JSONException {
        // optString falls back to the type argument only when "type" is absent. For example, a
        // package listed among courses carries "packages" and is stored as one.
        type = json.optString("type", type);
        JSONObject resource = json.getJSONObject("galridex:resource");
        BookEntity book = new BookEntity();
        // _id wins when present. Otherwise the resource's id is required, and getString throws if
        // it is missing, just as it does for the title.
        book.setBookId(json.has("_id") ? json.getString("_id") : resource.getString("id"));
        book.setTitle(resource.getString("galridex:title"));
        book.setDescription(resource.optString("galridex:description", ""));
        book.setPublisher(resource.optString("galridex:publisher", ""));
        book.setAuthor(resource.optString("galridex:authors", ""));
        book.setPrice(resource.optString("galridex:price", "0"));
        // mrp falls back to the price set just above. For example, price "499" with no mrp gives
        // mrp "499", so no markdown shows.
        book.setMrp(resource.optString("galridex:mrp", book.getPrice()));
        book.setProductType(type);
        // Only the exact type "packages" gives "package"; any other value gives "normal".
        book.setCourseType("packages".equals(type) ? "package" : "normal");
        book.setBookJsonObject(json.toString());
        // The URL joins the base URL, the resolved type and the id. For example, type "eBooks" and
        // id "abc" give base + "eBooks/abc/cover", so the base must end with a slash to form a
        // path.
        book.setThumbnailUrl(AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + type + "/" + book.getBookId() + "/cover");
        return book;
    }

    /**
     * Opens a link that leaves the school's site (not on the API's host or the school's domain) in
     * the browser and answers true; other links stay where they are (false).
     */
    public static boolean handleExternalUrl(String url, Context context) {
        String domain = SessionUtility.getInstance(context).getDomainName();
        // contains matches the host or the domain anywhere in the url, query string included.
        boolean ownSite = url.contains(ApplicationLevel.getInstance().getHost())
                || (domain != null && !domain.isEmpty() && url.contains(domain));
        // A link without a host, such as the relative "/course/1", counts as in-app and gives
        // false.
        if (Uri.parse(url).getHost() == null || ownSite) return false;
        // FLAG_ACTIVITY_NEW_TASK lets this start from any context, including one that is not an
        // activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public static ArrayList<String> buildListValues(String displayName, JSONArray values) {
        ArrayList<String> list = new ArrayList<>();
        // The prompt takes index 0, so the values start at 1. getListIndex returns 0 for an
        // unknown value, which lands on the prompt.
        list.add(displayName);
        for (int i = 0; i < values.length(); i++) list.add(values.optString(i));
        return list;
    }

    /** The position of [value] among [values], ignoring case, or 0 (the prompt) when it is not there. */
    public static int getListIndex(String value, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            // The first match wins, so duplicates resolve to the earliest one. A null value never
            // matches and gives 0.
            if (values.get(i).equalsIgnoreCase(value)) return i;
        }
        return 0;
    }

    /** Shows [title] with the [iconRes] icon in the activity's action bar, when it has one. */
    public static void setupToolbar(androidx.appcompat.app.AppCompatActivity activity, String title, int iconRes) {
        activity.setTitle(title);
        androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setIcon(iconRes);
            bar.setDisplayShowHomeEnabled(true);
        }
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // ContextCompat chooses the registerReceiver form that suits the API level. On Android 13
        // and later the flag decides whether other apps can send to the receiver.
        ContextCompat.registerReceiver(context, receiver, filter,
                exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** The store banners of the org, or null when it has none. */
    public static JSONArray getBanners(SessionUtility session) {
        // optJSONArray returns null when "banners" is absent or is not an array.
        return session.getOrganisationResponse().optJSONArray("banners");
    }

    /** A unique id for a new order: the time and a random part. */
    public static String generateOrderId() {
        // For example, 1714559400000-3f2a9c1b: the current time in milliseconds, then the first 8
        // hex characters of a random UUID.
        return System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // options must already hold the bounds from a decode with inJustDecodeBounds. Halving
        // first keeps the result at least the requested size. Example, a 4000x3000 image with
        // 1000x750 requested: the halves are 2000x1500. At 1 and at 2 both halves still reach the
        // request; at 4 they give 500x375 and the loop stops. It returns 4, which decodes at
        // 1000x750.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The bitmap as PNG bytes. */
    public static byte[] bitmapToByteArray(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        return out.toByteArray();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context answers false before any check. An empty permission list answers true.
        if (context == null) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends this device's push token to the server for the signed-in user; runs on the caller's
     * (background) thread.
     */
    public static void updateFcmToken(String token) {
        // Null and empty tokens return before any request is made.
        if (TextUtils.isEmpty(token)) return;
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("platform", "ANDROID");
        try {
            // The response is not read, and an IOException is only printed, so the caller learns
            // nothing of the outcome.
            ApiClient.postForm("fcm/token", params);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteDirectory(File directory) {
        // Children are deleted first, because File.delete removes only empty directories.
        // listFiles returns null for a plain file, which ends the recursion. The boolean returned
        // reflects only the top-level delete.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) deleteDirectory(child);
        }
        return directory.delete();
    }

    /** The total size in bytes of the files under the folder. */
    public static long getFolderSize(File folder) {
        // listFiles can return null for an unreadable folder or an I/O error, and then the folder
        // adds 0. A missing path is not a file and also gives 0.
        if (folder.isFile()) return folder.length();
        long size = 0;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) size += getFolderSize(child);
        }
        return size;
    }

    /** The first tab after login: the store when the org has one, else the library. */
    public static String getDefaultTab(Context context) {
        return SessionUtility.getInstance(context).isStoreAvailable() ? "STORE" : "LIBRARY";
    }

    /** The org's own first tab after login (androidOptions.homeTab). */
    public static String getCustomHomeTab(Context context) {
        return SessionUtility.getInstance(context).getResponseStringFrom("androidOptions", "homeTab");
    }

    /** Opens the app where a course link waits (the caller adds COURSE_WEB_URL). */
    public static Intent getCourseIntent(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    /** Whether a new account may be created without the sign-up form: users in India. */
    public static boolean isDirectSignupAllowed(Context context, String countryCode) {
        // This test and isSignupCompletionEnabled mirror each other. "in" in any case allows
        // direct sign-up and turns completion off. Any other code, null included, gives the
        // reverse.
        return "IN".equalsIgnoreCase(countryCode);
    }

    /** Whether sign-up completes at once rather than through an email code: outside India. */
    public static boolean isSignupCompletionEnabled(Context context, String countryCode) {
        return !"IN".equalsIgnoreCase(countryCode);
    }

    /**
     * The country calling code of an international number ("+447911..." gives "+44"), or null
     * when the number does not start with "+". Calling codes are prefix-free: 1 and 7 have one
     * digit, the two-digit codes are listed, all others have three.
     */
    public static String getCountryCodeFromNumber(Context context, String phone) {
        if (phone == null) return null;
        String digits = phone.trim();
        // A lone "+" is rejected here, so charAt(0) below always has a character to read.
        if (!digits.startsWith("+") || digits.length() < 2) return null;
        digits = digits.substring(1);
        char first = digits.charAt(0);
        // For example, "+79161234567" gives "+7" and "+14155550100" gives "+1", without looking at
        // further digits.
        if (first == '1' || first == '7') return "+" + first;
        if (digits.length() < 2) return null;
        String two = digits.substring(0, 2);
        // For example, "+447911123456" starts with "44", which is listed, so the result is "+44".
        // "+35312345" starts with "35", which is not listed, so the first three digits give
        // "+353".
        if (TWO_DIGIT_CODES.contains(two)) return "+" + two;
        // With fewer than three characters after the "+" and no one- or two-digit match, the
        // result is null.
        return digits.length() >= 3 ? "+" + digits.substring(0, 3) : null;
    }

    private static final List<String> TWO_DIGIT_CODES = java.util.Arrays.asList(
            "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46",
            "47", "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63",
            "64", "65", "66", "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98");

    /** The number without its leading calling code. */
    public static String getFormattedPhoneNumber(String phone, String countryCode) {
        if (phone == null) return "";
        // For example, ("+447911123456", "+44") gives "7911123456". A null code, or one the number
        // does not start with, leaves the number unchanged.
        if (countryCode != null && phone.startsWith(countryCode)) return phone.substring(countryCode.length());
        return phone;
    }

    /** Whether the user has a value for every field the org requires. */
    public static boolean isCustomFieldsComplete(Context context) {
        SessionUtility session = SessionUtility.getInstance(context);
        JSONArray fields = session.getOrganisationResponse().optJSONArray("fields");
        // An org without a fields array requires nothing, so the user counts as complete.
        if (fields == null) return true;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null || !field.optBoolean("required", false)) continue;
            // The field's name is preferred and its key is the fallback. A field with neither is
            // skipped rather than counted as missing.
            String name = field.optString("name", field.optString("key", ""));
            if (!name.isEmpty() && session.getUserJsonString(name).isEmpty()) return false;
        }
        return true;
    }

    /** Drops spaces from what is typed, e.g. into a password field. */
    public static InputFilter getNoSpaceFilter() {
        // Returning null keeps the typed text as it is. Otherwise every space is removed, so
        // pasting "a b c" inserts "abc".
        return (source, start, end, dest, dstart, dend) -> {
            String text = source.subSequence(start, end).toString();
            return text.contains(" ") ? text.replace(" ", "") : null;
        };
    }

    /** At least 8 characters with an upper-case and a lower-case letter, a digit and a symbol. */
    public static boolean isStrongPassword(String password) {
        if (password == null || password.length() < 8) return false;
        boolean upper = false, lower = false, digit = false, symbol = false;
        for (char c : password.toCharArray()) {
            // The else-if chain puts each character in one class only. Letters without case, as in
            // many non-Latin scripts, count as symbols, and whitespace counts as nothing. For
            // example, "Abcdef1!" passes, while "Abcdefg1" has no symbol and fails.
            if (Character.isUpperCase(c)) upper = true;
            else if (Character.isLowerCase(c)) lower = true;
            else if (Character.isDigit(c)) digit = true;
            else if (!Character.isWhitespace(c)) symbol = true;
        }
        return upper && lower && digit && symbol;
    }
}
