/*
 * Keeps the signed-in session's fields in memory on the Application object and exposes the running
 * instance through a static accessor. onCreate stores the instance, registers foreground tracking,
 * installs local analytics, and then fills the user, org and domain fields from SessionUtility.
 * The remaining fields stay null or empty until their setters are called. It also resolves labels
 * from the org's language map, with resource strings as the fallback, and reports device facts,
 * the app version and two org-level feature flags.
 */
package com.galridex.applicationlevel;

import android.app.Application;

import analytics.LocalAnalytics;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import appstate.AppForegroundState;

/**
 * The application: holds the signed-in session in memory (restored from SessionUtility's
 * preferences by initializeSession), device facts sent with API calls, and the localized labels
 * (the org's "mlangs" strings for the user's language, else the app's resource strings).
 */
public class ApplicationLevel extends Application {

    /**
     * Set in onCreate. Before that, getInstance returns null.
     */
    private static ApplicationLevel instance;

    /**
     * These fields start as empty strings, while the fields below avoatarUrl start as null, so
     * readers of the two groups see different "unset" values.
     */
    private String userId = "";
    private String authToken = "";
    private String orgId = "";
    private String orgName = "";
    private String userName = "";
    private String email = "";
    private String phone = "";
    private String domain = "";
    private String avatarUrl;
    private String groupId;
    private String fullName;
    private String userType;
    private String sessionId;
    private String orgUserId;
    private String objectId;
    private String communityToken;
    private String microserviceAuthToken;
    private String customBaseUrl;
    private String baseUrlOverride;
    /**
     * The getter hands out this same list, so callers change it directly and share it across the
     * process.
     */
    private final List<String> libraryItems = new ArrayList<>();

    public static ApplicationLevel getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the calls below, so anything they run can already use getInstance.
        instance = this;
        registerActivityLifecycleCallbacks(AppForegroundState.INSTANCE);
        LocalAnalytics.install(this);
        // Runs last, after the lifecycle callbacks and analytics are in place.
        initializeSession();
    }

    public SessionUtility getSessionUtility() {
        return SessionUtility.getInstance(this);
    }

    /**
     * Restores the stored user (id, token, email, phone), the org id and the org domain into
     * memory; a logged-out session leaves them empty.
     */
    public void initializeSession() {
        SessionUtility session = getSessionUtility();
        // A raw Map. Its values are converted with valueOf, so a missing key becomes an empty
        // string rather than null.
        Map credentials = session.getCredentialsMap();
        userId = valueOf(credentials.get("user_id"));
        authToken = valueOf(credentials.get("session_auth_tocken"));
        email = valueOf(credentials.get("email"));
        phone = valueOf(credentials.get("phone"));
        orgId = session.getOrganisationId();
        userName = session.getFirstName();
        domain = session.getGalridexAppOrgDomain();
        // Falls back to the session's domain name when the org-specific domain is empty.
        if (domain.isEmpty()) domain = session.getDomainName();
    }

    /**
     * Turns a null value into an empty string and calls toString on anything else.
     */
    private static String valueOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The org's text for key in the user's language (its "mlangs"), else the app's string resource
     * resId; with formatArgs, that text formatted with them.
     */
    public String getLocalizedString(int resId, String key, Object... formatArgs) {
        SessionUtility session = getSessionUtility();
        // Looks up key in the map for the user's current language.
        Object text = session.getLanguageMap(session.getUserLanguage()).get(key);
        // A text that is missing or empty falls back to the string resource. Example: if
        // "annotations" has no text in the map, getString(resId) is returned.
        String value = text != null && !text.toString().isEmpty() ? text.toString() : getString(resId);
        // String.format is applied only when arguments are given, so a text containing % is
        // returned unchanged when called without arguments.
        return formatArgs.length == 0 ? value : String.format(value, formatArgs);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDomain() {
        return domain;
    }

    public void setOrgDomain(String domain) {
        this.domain = domain;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setOrgUserId(String orgUserId) {
        this.orgUserId = orgUserId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setCommunityToken(String communityToken) {
        this.communityToken = communityToken;
    }

    public String getMicroserviceAuthToken() {
        return microserviceAuthToken;
    }

    public void setMicroserviceAuthToken(String microserviceAuthToken) {
        this.microserviceAuthToken = microserviceAuthToken;
    }

    /** A full base address for course covers and images on another host; null when none. */
    public String getCustomBaseUrl() {
        return customBaseUrl;
    }

    /** The address of the school's API (AppConfig's BASE_URL, ".../readerapi/"). */
    public String getBaseUrl() {
        // The value is read from AppConfig on every call and is not cached.
        return com.galridex.reader.utility.AppConfig.INSTANCE.getApiUrl("BASE_URL");
    }

    /** The host (and port) that the school's API is on. */
    public String getHost() {
        return android.net.Uri.parse(getBaseUrl()).getEncodedAuthority();
    }

    /** An API base address that replaces the tenant's one; null when none. */
    public String getBaseUrlOverride() {
        return baseUrlOverride;
    }

    /** Ids of the items in the user's library known to this process. */
    public List<String> getLibraryItems() {
        return libraryItems;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The app's version name. */
    public String getVersion() {
        try {
            // getPackageInfo with flags 0 is enough to read versionName.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package info cannot be read, an empty string is returned in place of the
            // version.
            return "";
        }
    }

    /** Segment can only be used when the app carries its write key (string analytics_write_key). */
    public boolean isSegmentEnabled() {
        // getIdentifier returns 0 when no such string resource exists, and an empty value counts
        // as missing.
        int id = getResources().getIdentifier("analytics_write_key", "string", getPackageName());
        return id != 0 && !getString(id).isEmpty();
    }

    /** The org's option to keep screens out of screenshots and recordings. */
    public boolean isScreenCaptureBlocked() {
        // Reads a boolean flag named screenCaptureBlocked from the stored session response.
        return getSessionUtility().getResponseFlag("screenCaptureBlocked");
    }
}
