/*
 * Holds helpers shared by screens: a top-level subscription slot that one screen sets and another
 * reads, alert dialogs and toasts, keyboard control, dp conversion and number or time formatting.
 * Most of them take their context from ApplicationLevel, so they work without an Activity.
 * showError chooses between a dialog and a toast by message length.
 */
package com.galridex.reader.utility

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.Subscription
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import resources.StringRes
import java.util.Locale

// used to share objects across activities/fragments
// SharedState helps different activities/fragments share data by setting the value and then getting the value on
// other screen



var subscription: Subscription? = null

/**
 * Does nothing when the context is null. The OK handler does nothing, and the dialog closes itself
 * when the button is pressed.
 */
fun showAlertDialog(context: Context?, title: String?, message: String?) {
    if (context == null) return
    MaterialAlertDialogBuilder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(ApplicationLevel.getInstance().getLocalizedString(StringRes.ok, "ok")) { dialog: DialogInterface, which: Int ->
            onDialogOkClicked(dialog, which)
        }
        .show()
}

private fun onDialogOkClicked(dialog: DialogInterface, which: Int) {
    // It's a generic handler for AlertDialog OK button.
}

/**
 * Scales by the display density and cuts off the fraction; for example, 16 dp at density 2.0 gives
 * 32 px.
 */
fun dpToPx(dp: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp
        .toFloat(), ApplicationLevel.getInstance().resources.displayMetrics)
        .toInt()
}

/**
 * Returns "" for null. For example, 3.0 becomes "3" and 2.5 stays "2.5".
 */
fun formatDouble(value: Double?): String {
    value ?: return ""

    val valueString = value.toString()
    var formattedString: String

    if (valueString.endsWith(".0")) {
        formattedString = valueString.replace(".0", "")
    } else {
        formattedString = valueString
    }

    return formattedString
}

/**
 * For example, "12.00" becomes "12", "7.0" becomes "7", and "4.50" is returned as it is.
 */
fun trimDecimalZeros(value: String?): String {
    // Handle null or empty string
    if (value.isNullOrEmpty()) return ""

    // If the value is "0.0" or "0.00", return just "0"
    if (value == "0.0" || value == "0.00" || value == "00.00" || value == "00.0") return "0"

    // Remove trailing ".0" if it exists
    if (value.endsWith(".0")) {
        return value.replace(".0", "")
    }

    // Remove trailing ".00" if it exists
    return if (value.endsWith(".00")) {
        value.replace(".00", "")
    } else {
        value // Return it as it is
    }
}

/**
 * Subtracts the whole hours before counting minutes. For example, 125 gives 0 hours, 2 minutes and
 * 5 seconds, which is "02:05".
 */
fun formatSecondsToClock(seconds: Int): String {
    // function to convert from seconds to clock format m:s
    var durationInClockFormat = ""
    var sec = seconds
    val hours = sec / 3600
    sec -= hours * 3600
    val minutes = sec / 60
    sec -= minutes * 60
    if (minutes < 10) {
        durationInClockFormat = durationInClockFormat + '0'
    }
    durationInClockFormat = durationInClockFormat + minutes + ":"
    if (sec < 10) {
        durationInClockFormat += "0"
    }
    durationInClockFormat += sec
    return durationInClockFormat
}

/**
 * Does nothing when the activity is null or no view has focus.
 */
fun hideKeyboard(activity: Activity?) {
    val view = activity?.currentFocus
    if (view != null) {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/**
 * Uses the given view's application window token, so the view does not need to have focus.
 */
fun hideKeyboardForView(activity: Activity?, view: View) {
    val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.applicationWindowToken,
        0)
}

/**
 * Opens the system details page for this app's own package.
 */
fun openAppSettings(mActivity: Activity) {
    val i = Intent()
    i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    i.data = Uri.fromParts("package", mActivity.packageName, null)
    mActivity.startActivity(i)
}

/**
 * A null or empty error, or one that contains "failed to connect to" in any case, becomes the
 * localized generic message. Messages over 30 characters go to a dialog titled with the localized
 * error string; for example, an 11-character message shows as a long toast.
 */
fun showError(context: Context?, error: String?) {
    if (context == null) return

    val errorMessage = if (error.isNullOrEmpty() || error.contains(
            "failed to connect to",
            true)
    ) {
        ApplicationLevel.getInstance().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
    } else {
        error
    }

    if (errorMessage.length > 30) {
        val title = ApplicationLevel.getInstance().getLocalizedString(StringRes.error, "error")
        showAlertDialog(context, title, errorMessage)
    } else {
        showLongToast(errorMessage)
    }
}


/**
 * Ignores a null message. It uses the application context, so it needs no Activity.
 */
fun showLongToast(message: String?) {
    if (message != null) Toast.makeText(ApplicationLevel.getInstance(),
        message,
        Toast.LENGTH_LONG)
        .show()
}

fun showShortToast(message: String?) {
    Toast.makeText(ApplicationLevel.getInstance(), message, Toast.LENGTH_SHORT).show()
}

/**
 * SHOW_FORCED asks the system to show the keyboard even though no user action requested it.
 */
fun EditText.showKeyboard(context: Context) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)
}

fun roundToTwoDecimals(value: Double): Double {
    return "%.2f".format(Locale.US, value).toDouble()
}
