/*
 * Groups app-wide helpers in one singleton: a login gate that opens a dialog, number, currency and
 * discount formatting, dp-to-pixel conversion, URL opening, a colored terms line, analytics
 * bundle-to-JSON conversion and soft-keyboard control. The public flags courseLinkPending and
 * isExpired are process-wide state that any caller can read or set. requireLogin passes its
 * arguments through showLoginDialog into a LoginRequiredDialog's arguments. setTermsPrivacyText
 * builds colored text, then registers a click rule that reaches openUrl through openWebsite.
 */
package com.galridex.reader.utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.Subscription
import app.membership.LoginRequiredDialog
import resources.ColorRes
import resources.StringRes

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Currency
import java.util.HashMap
import java.util.TimeZone
import java.util.regex.Pattern

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppPreferences {

    private const val TAG = "GenUtil"

    /**
     * requireLogin sets this to true whenever a non-empty course web URL is passed, even when the
     * user is already logged in, and nothing in this object resets it.
     */
    var courseLinkPending = false

    /** Set when the player finds on stop that the course it played has expired. */
    var isExpired = false

    /**
     * Adds a signupParams object to user and returns that same object, because JSONObject.put
     * returns its receiver. A missing "source" extra becomes "other". A missing "sourceId" is
     * null, and org.json's put with a null value leaves that key out.
     */
    fun addSignupParams(user: JSONObject, intent: Intent): JSONObject =
        user.put("signupParams", JSONObject().apply {
            put("source", intent.getStringExtra("source") ?: "other")
            put("sourceId", intent.getStringExtra("sourceId"))
        })


    /**
     * Returns false when the session is logged in and true after it shows the login dialog, so
     * callers should go on only when it returns false. On the logged-out path the activity is cast
     * to AppCompatActivity, so it must be one. A null or empty message falls back to the localized
     * login_my_course_alert text.
     */
    fun requireLogin(
        activity: Activity,
        fromTab: String,
        message: String?,
        source: String? = null,
        sourceId: String? = null,
        courseWebUrl: String? = null
    ): Boolean {

        // This runs before the login check, so the flag is raised for logged-in users too.
        if (!courseWebUrl.isNullOrEmpty())
            courseLinkPending = true

        return if (SessionUtility.getInstance(activity).isLoggedIn) {
            false
        } else {
            val safeMessage = message ?: ""
            showLoginDialog(
                activity as AppCompatActivity,
                if (safeMessage.isEmpty())
                    ApplicationLevel.getInstance().getLocalizedString(StringRes.login_my_course_alert, "login_my_course_alert")
                else
                    safeMessage,
                fromTab,
                source,
                sourceId,
                courseWebUrl
            )
            true
        }
    }


    /**
     * Puts every argument into the dialog's arguments bundle under fixed keys. A null source,
     * sourceId or courseWebUrl is stored as a null value.
     */
    private fun showLoginDialog(
        activity: AppCompatActivity, message: String,
        goToTab: String, source: String?, sourceId: String?, courseWebUrl: String?
    ) {
        val bundle = Bundle().apply {
            putString("GO_TO_TAB", goToTab)
            putString("MESSAGE", message)
            putString("source", source)
            putString("sourceId", sourceId)
            putString("COURSE_WEB_URL", courseWebUrl)
        }

        val fragment = LoginRequiredDialog().apply {
            arguments = bundle
        }

        fragment.show(activity.supportFragmentManager, fragment.tag)
    }

    /**
     * Splits on single spaces and uppercases only the first character of each piece, leaving the
     * rest unchanged, so "hELLO wORLD" becomes "HELLO WORLD". Runs of spaces are kept, because the
     * empty pieces are joined back as they are.
     */
    fun String.capitalizeWords(): String {
        return split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * A null subscription, or an enabled value that is not true, gives false.
     */
    fun isSubscriptionEnabled(subscription: Subscription?): Boolean {
        return subscription?.enabled == true
    }


    /**
     * A default Calendar carries the device's default time zone.
     */
    fun getDeviceTimeZone(): TimeZone {
        val tz = Calendar.getInstance().timeZone
        return tz
    }

    /**
     * Builds a new map on each call, so a caller can change it without affecting other callers.
     * Each name maps to a one-character string, and an unknown name gives null.
     */
    fun getIconCodeMap(): HashMap<String, String> {
        val customIconValuesWithCodes = HashMap<String, String>()
        customIconValuesWithCodes["OutlineCommunicationBullhorn"] = "\ue9b3";
        customIconValuesWithCodes["OutlineCommunicationChat"] = "\ue9b4";
        customIconValuesWithCodes["OutlineCommunicationComment"] = "\ue9b8";
        customIconValuesWithCodes["OutlineCommunicationEnvelope"] = "\ue9bc";
        customIconValuesWithCodes["OutlineCommunicationForward"] = "\ue9bd";
        customIconValuesWithCodes["OutlineCommunicationLike"] = "\ue9be";
        customIconValuesWithCodes["OutlineCommunicationPhone"] = "\ue9c3";
        customIconValuesWithCodes["OutlineCommunicationReply"] = "\ue9c4";
        customIconValuesWithCodes["OutlineCommunicationSend"] = "\ue9c5";
        customIconValuesWithCodes["OutlineCommunicationShare"] = "\ue9c7";
        customIconValuesWithCodes["OutlineCommunicationUser"] = "\ue9cb";
        customIconValuesWithCodes["OutlineCommunicationUserPlus"] = "\ue9ca";
        customIconValuesWithCodes["OutlineDevicesBatteryFull"] = "\ue9a1";
        customIconValuesWithCodes["OutlineDevicesCamera"] = "\ue9a7";
        customIconValuesWithCodes["OutlineDevicesDesktop"] = "\ue9a8";
        customIconValuesWithCodes["OutlineDevicesGamepad"] = "\ue9aa";
        customIconValuesWithCodes["OutlineDevicesMobilePhone"] = "\ue9ab";
        customIconValuesWithCodes["OutlineDevicesMouseAlt"] = "\ue9ac";
        customIconValuesWithCodes["OutlineDevicesPrinter"] = "\ue9ae";
        customIconValuesWithCodes["OutlineStatusUniversity"] = "\ue923";
        customIconValuesWithCodes["OutlineDevicesVideo"] = "\ue9b1";
        customIconValuesWithCodes["OutlineDevicesWatch"] = "\ue9b2";
        customIconValuesWithCodes["OutlineFilesBook"] = "\ue986";
        customIconValuesWithCodes["OutlineFilesBookMark"] = "\ue985";
        customIconValuesWithCodes["OutlineFilesClipboard"] = "\ue988";
        customIconValuesWithCodes["OutlineFilesCloud"] = "\ue98d";
        customIconValuesWithCodes["OutlineFilesCloudCheck"] = "\ue989";
        customIconValuesWithCodes["OutlineFilesCloudDownload"] = "\ue98a";
        customIconValuesWithCodes["OutlineFilesCloudUpload"] = "\ue98c";
        customIconValuesWithCodes["OutlineFilesDocument"] = "\ue98f";
        customIconValuesWithCodes["OutlineFilesFiles"] = "\ue994";
        customIconValuesWithCodes["OutlineFilesFileUser"] = "\ue993";
        customIconValuesWithCodes["OutlineFilesFolder"] = "\ue99b";
        customIconValuesWithCodes["OutlineFilesPicture"] = "\ue99e";
        customIconValuesWithCodes["OutlineStatusLightbulb"] = "\ue912";
        customIconValuesWithCodes["OutlineStatusPresent"] = "\ue91c";

        customIconValuesWithCodes["OutlineGeneralAlarm"] = "\ue96c";
        customIconValuesWithCodes["OutlineGeneralBag"] = "\ue96d";
        customIconValuesWithCodes["OutlineGeneralBank"] = "\ue96e";
        customIconValuesWithCodes["OutlineGeneralCalendar"] = "\ue970";
        customIconValuesWithCodes["OutlineGeneralCard"] = "\ue971";
        customIconValuesWithCodes["OutlineGeneralChartPieAlt"] = "\ue972";
        customIconValuesWithCodes["OutlineGeneralClock"] = "\ue974";
        customIconValuesWithCodes["OutlineGeneralFlaskAlt"] = "\ue976";
        customIconValuesWithCodes["OutlineGeneralHome"] = "\ue978";
        customIconValuesWithCodes["OutlineGeneralPalette"] = "\ue97b";
        customIconValuesWithCodes["OutlineGeneralPulse"] = "\ue97c";
        customIconValuesWithCodes["OutlineGeneralSun"] = "\ue980";
        customIconValuesWithCodes["OutlineGeneralShoppingBag"] = "\ue97d";
        customIconValuesWithCodes["OutlineGeneralUmbrella"] = "\ue982";
        customIconValuesWithCodes["OutlineGeneralWallet"] = "\ue983";

        customIconValuesWithCodes["OutlineInterfaceCheck"] = "\ue94c";
        customIconValuesWithCodes["OutlineInterfaceHotspot"] = "\ue956";
        customIconValuesWithCodes["OutlineInterfaceLayout"] = "\ue957";

        customIconValuesWithCodes["OutlineMediaFastForward"] = "\ue92e";
        customIconValuesWithCodes["OutlineMediaHeadphone"] = "\ue930";
        customIconValuesWithCodes["OutlineMediaMicrophone"] = "\ue933";
        customIconValuesWithCodes["OutlineMediaMusic"] = "\ue934";
        customIconValuesWithCodes["OutlineMediaShuffle"] = "\ue937";
        customIconValuesWithCodes["OutlineMediaVolumeUp"] = "\ue93c";

        customIconValuesWithCodes["OutlineNavigationExplore"] = "\ue926";
        customIconValuesWithCodes["OutlineNavigationGlobe"] = "\ue927";
        customIconValuesWithCodes["OutlineNavigationLocation"] = "\ue92b";


        customIconValuesWithCodes["OutlineStatusAward"] = "\ue900";
        customIconValuesWithCodes["OutlineStatusBookOpen"] = "\ue901";
        customIconValuesWithCodes["OutlineStatusBookmark"] = "\ue902";
        customIconValuesWithCodes["OutlineStatusDiamond"] = "\ue904";

        customIconValuesWithCodes["OutlineStatusFire"] = "\ue907";
        customIconValuesWithCodes["OutlineStatusHeart"] = "\ue90a";

        customIconValuesWithCodes["OutlineStatusEye"] = "\ue906";
        customIconValuesWithCodes["OutlineStatusInfoCircle"] = "\ue90c";
        customIconValuesWithCodes["OutlineStatusKey"] = "\ue90f";



        return customIconValuesWithCodes
    }

    fun getBaseUrl(): String {
        // A non-null override on ApplicationLevel takes priority over the configured BASE_URL.
        val url = ApplicationLevel.getInstance().baseUrlOverride ?: AppConfig.getApiUrl("BASE_URL")
        return url
    }

    /**
     * A null code falls back to INR. Currency.getInstance throws IllegalArgumentException for a
     * code that is not ISO 4217, and the symbol depends on the default locale.
     */
    fun getCurrencySymbol(code: String?): String {
        val currency = Currency.getInstance(code ?: "INR")
        val sym = currency.symbol
        return sym
    }

    fun openUrl(activity: Activity, url: String) {
        var uri = if ((url.startsWith("http://") || url.startsWith("https://"))) url else "http://$url"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /**
     * Multiplies by 0.66 and truncates toward zero, so 100f gives 66 and 10f gives 6.
     */
    fun scaleDown(value: Float): Int {
        return (value * 0.66).toInt()
    }

    /**
     * Null gives "0". The fraction is dropped first, then the decimal exponent picks a suffix for
     * each group of three digits. For example, 1500 has base 3 and suffix index 1, which gives
     * "1.5k", and 1234567 has base 6, which gives "1.2M". Values below 1000 use the grouped
     * whole-number pattern, so 999.9 gives "999".
     */
    fun formatCompactNumber(value: Float?): String {
        if (value == null) return "0"
        val suffixCharacters = charArrayOf(' ', 'k', 'M', 'B', 'T', 'P', 'E')
        val numValue = value.toLong()
        val base = floor(log10(numValue.toDouble())).toInt()
        val suffix = base / 3
        return if (base >= 3 && suffix < suffixCharacters.size) {
            val symbol = suffixCharacters[suffix]
            DecimalFormat("#0.0")
                        .format(numValue / 10.0.pow((suffix * 3).toDouble())) + symbol
        } else {
            DecimalFormat("#,##0").format(numValue)
        }
    }

    /**
     * Uses the system display metrics rather than any activity's and truncates the result. At
     * density 2.75, 10dp is 27.5 and comes back as 27. Null gives 0.
     */
    fun dipToPixels(dipValue: Float?): Int {
        if (dipValue == null) return 0
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dipValue, Resources.getSystem().displayMetrics
        ).toInt()
    }

    /**
     * Compact mode separates block elements with single line breaks.
     */
    fun AppCompatTextView.setHtmlText(html: String) {
        val text = """$html"""
        val spannedString = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        this.text = spannedString
    }

    /**
     * Returns the width in pixels of the activity's default display.
     */
    fun getScreenWidth(activity: Activity): Int {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    /**
     * Gives the percent saved relative to originalPrice, so 200 and 150 give 100 - 75 = 25. If
     * either price is NaN, the result is 0.0.
     */
    fun calculateDiscountPercent(originalPrice: Double, discountedPrice: Double): Double {
        if (originalPrice.isNaN() || discountedPrice.isNaN()) return 0.0

        return 100.0 - (discountedPrice * 100.0 / originalPrice)
    }

    /**
     * Unlike dipToPixels, this uses the given context's density and keeps the fractional Float.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * A null input gives null, as does any parse failure such as "abc" or "3.5". "12" gives 12.
     */
    fun parseIntOrNull(value: String?): Int? {
        return try {
            value?.toInt()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Joins three localized strings into one line, with the website string in the primary color
     * and the others in neutral. It sets the line as spannable text, then registers a TextLinker
     * rule on the same view so that a tap on the website string opens the session's domain.
     */
    fun setTermsPrivacyText(
        prefs: SessionUtility,
        activity: Activity,
        txtTermsPrivacy: AppCompatTextView,
    ) {
        // First text: the "in the meantime" message
        val text1 =
            SpannableString(ApplicationLevel.getInstance().getLocalizedString(StringRes.in_the_meantime_msg, "in_the_meantime_msg"))
        text1.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    activity,
                    ColorRes.colorNeutral50
                )
            ), 0, text1.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Second text: "visit our website" in the primary color
        val text2 =
            SpannableString(" ${ApplicationLevel.getInstance().getLocalizedString(StringRes.visit_our_website, "visit_our_website")}")
        // The leading space separates this segment from the first one. The same localized string
        // is matched again below to place the link.
        text2.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    activity,
                    ColorRes.colorPrimary40
                )
            ), 0, text2.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Third text: the products message
        val text3 =
            SpannableString(" ${ApplicationLevel.getInstance().getLocalizedString(StringRes.check_our_products, "check_our_products")}")
        text3.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    activity,
                    ColorRes.colorNeutral50
                )
            ), 0, text3.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Appending all parts together
        val combinedText = SpannableStringBuilder().apply {
            append(text1)
            append(text2)
            append(text3.toString())
        }
        txtTermsPrivacy.setText(combinedText, TextView.BufferType.SPANNABLE)

        // Applying the link to "visit our website"
        val linker = TextLinker().apply {
            // The localized website string is compiled as a regular expression, so any regex
            // metacharacters in a translation are treated as syntax rather than literal text. The
            // handler opens the domain whatever text was matched.
            addColoredRule(
                Pattern.compile(
                    ApplicationLevel.getInstance().getLocalizedString(
                        StringRes.visit_our_website,
                        "visit_our_website"
                    )
                ),
                ContextCompat.getColor(
                    activity,
                    ColorRes.colorPrimary40
                )
            ) { text -> openWebsite(activity, prefs, text) }

        }.linkifyView(txtTermsPrivacy)
    }

    private fun openWebsite(
        activity: Activity,
        prefs: SessionUtility,
        txt: String,
    ) {
        openUrl(activity, "https://${prefs.domainName}")
    }

    /**
     * Reads the stored UTM JSON string from the session and copies only the four utm_ keys that
     * are present. An empty string gives an empty map. Text that is not valid JSON makes the
     * JSONObject constructor throw JSONException.
     */
    fun getUtmParams2(): HashMap<String?, String?> {
        val map = HashMap<String?, String?>()

        val str = SessionUtility.getInstance(ApplicationLevel.getInstance())
                .getUtmParams()

        if (str.isNotEmpty()) {
            val jsonObject = JSONObject(str)

            if (jsonObject.has("utm_source")) {
                map["utm_source"] = jsonObject.getString("utm_source")
            }
            if (jsonObject.has("utm_medium")) {
                map["utm_medium"] = jsonObject.getString("utm_medium")
            }
            if (jsonObject.has("utm_campaign")) {
                map["utm_campaign"] = jsonObject.getString("utm_campaign")
            }
            if (jsonObject.has("utm_content")) {
                map["utm_content"] = jsonObject.getString("utm_content")
            }

        }
        return map
    }


    /**
     * Turns each bundle into a one-entry object keyed by its item_id value that holds all of the
     * bundle's entries. For example, a bundle with item_id "42" and price 5 gives
     * [{"42":{"item_id":"42","price":5}}]. A null array gives "[]".
     */
    @Throws(JSONException::class)
    fun bundleArrayToJson(bundles: Array<Bundle>?): String {
        val result = JSONArray()

        bundles?.forEach { bundle ->
            val entryObj = JSONObject()
            var value: String? = null
            bundle.keySet().forEach { key ->

                try {
                    if (key == "item_id")
                        value = JSONObject.wrap(bundle[key]).toString()

                    // If put rejects a value, that key is skipped silently and the rest of the
                    // bundle is still added.
                    entryObj.put(key, JSONObject.wrap(bundle[key]))
                } catch (e: JSONException) {
                }
            }
            result.put(JSONObject().put(value, entryObj))
        }

        return result.toString()
    }

    /**
     * Does the same conversion as bundleArrayToJson for an ArrayList; a null list gives "[]".
     */
    @Throws(JSONException::class)
    fun bundleListToJson(list: ArrayList<Bundle>?): String {
        val result = JSONArray()

        list?.forEach { bundle ->
            val entryObj = JSONObject()
            var value: String? = null

            bundle.keySet().forEach { key ->
                try {

                    if(key == "item_id")
                        value = JSONObject.wrap(bundle[key]).toString()

                    entryObj.put(key, JSONObject.wrap(bundle[key]))
                } catch (e: JSONException) {
                }
            }
            result.put(JSONObject().put(value, entryObj))
        }

        return result.toString()
    }

    /**
     * Hides whatever keyboard is attached to the view's window, with no flags.
     */
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Requests the soft keyboard for this field with SHOW_FORCED through the given context's input
     * method service.
     */
    fun EditText.showKeyboard(context: Context) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED)
    }

}
