/*
 * Runs the sign-up path end to end under Robolectric against an API server started before and
 * stopped after every test. Each test builds its screens from the intents the previous screen
 * queued, fills the views, then checks the next queued intent, what the server stored and what the
 * session holds. The helpers chain: signUpForm builds the form in sign-up mode, fillIn types the
 * three fields and taps the button, and signUp adds the wait for the next started screen and takes
 * it off the queue. The custom-fields test seeds the organisation's profile fields on the server
 * and in the session before signing up.
 */
package com.galridex.reader

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.canhub.cropper.CropImageActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.CreateNewAccountActivity
import com.galridex.reader.onboarding.activities.CustomFieldsActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.gson.JsonParser
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Sign up with name, email and password; an org's required profile fields on the custom fields screen. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    /**
     * Reassigned by start for every test; the tests read users, the organisation and uploaded
     * files back from it.
     */
    private lateinit var server: apiserver.ApiServer

    @Before fun start() { server = AppTestSupport.startServer() }
    @After fun stop() { server.stop() }

    /**
     * Builds the form directly with IS_SIGN_UP true, the same extra the login screen sets in
     * sign-up mode (checked in the first test), so the login and chooser screens are skipped.
     */
    private fun signUpForm(): CreateNewAccountActivity = Robolectric.buildActivity(CreateNewAccountActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), CreateNewAccountActivity::class.java).putExtra("IS_SIGN_UP", true)).setup().get()

    /**
     * Name and password are fixed and only the email varies, so a test can choose a free or an
     * already taken address. Nothing is awaited after the tap: the caller waits for a started
     * screen on success or for a toast on failure.
     */
    private fun fillIn(screen: CreateNewAccountActivity, email: String) {
        screen.binding.nameEditText.setText("Bob")
        screen.binding.emailEditText.setText(email)
        screen.binding.passwordEditText.setText("S3cret!pass")
        AppTestSupport.tap(screen.binding.btnGetStarted)
    }

    /** Fills the sign-up form and taps "get started"; returns the next screen the app opens. */
    private fun signUp(screen: CreateNewAccountActivity, email: String): Intent {
        fillIn(screen, email)
        // Peek leaves the intent queued, so the next line can still take it; taking it inside the
        // condition would consume it.
        AppTestSupport.idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        // Removes the intent from the queue, so a later call returns the following started screen
        // or null.
        return shadowOf(screen).nextStartedActivity
    }

    /** The next screen [activity] started for a result, taken off both of Robolectric's queues. */
    private fun startedForResult(activity: Activity) =
        shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }

    @Test
    fun signUpWithNameEmailAndPasswordOpensHome() {
        // Starts from the real login screen to check that the sign-up label switches it into
        // sign-up mode.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.ll_login_signup_label).performClick()
        // The label click queues another LoginActivity intent carrying IS_SIGN_UP; the chooser is
        // then built from that intent.
        val signUpMode = shadowOf(login).nextStartedActivity
        assertTrue(signUpMode.getBooleanExtra("IS_SIGN_UP", false))
        val chooser = Robolectric.buildActivity(LoginActivity::class.java, signUpMode).setup().get()
        // In sign-up mode the big email button leads to CreateNewAccountActivity, checked just
        // below.
        chooser.findViewById<View>(R.id.btn_login_email_big).performClick()
        val form = shadowOf(chooser).nextStartedActivity
        assertEquals(CreateNewAccountActivity::class.java.name, form.component?.className)

        // Building the form from the chooser's intent keeps the extras the chooser set rather than
        // those signUpForm would set.
        val home = signUp(Robolectric.buildActivity(CreateNewAccountActivity::class.java, form).setup().get(), "bob@example.com")
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // The sign-up flag is carried on to the home intent.
        assertTrue(home.getBooleanExtra("IS_SIGN_UP", false))
        val user = server.userByEmail("bob@example.com")
        assertEquals("Bob", user.get("fname").asString)
        val session = SessionUtility.getInstance(ApplicationProvider.getApplicationContext())
        assertTrue(session.isLoggedIn)
        // The session's user_id must equal the server's userId for the new account, so the client
        // is logged in as the user just created.
        assertEquals(user.get("userId").asString, session.credentialsMap["user_id"])
    }

    @Test
    fun signUpWithATakenEmailShowsTheErrorAndStays() {
        // The existing account has a different name and password, so only the email collides.
        server.createUser("bob@example.com", "Other1!pass", "Robert")
        val form = signUpForm()
        fillIn(form, "bob@example.com")
        // Waits for any toast, then compares the text of the latest one.
        AppTestSupport.idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast())
        // Null means the failed sign-up queued no screen at all.
        assertNull(shadowOf(form).nextStartedActivity)
        assertFalse(SessionUtility.getInstance(form).isLoggedIn)
    }

    @Test
    fun requiredProfileFieldsAreFilledUploadedAndSavedAtSignUp() {
        // Seeds six profile fields, one of each type the custom-fields screen renders: text, date,
        // radio, list, number and file. Only city is marked requiredAtSignup; with it, sign-up
        // leads to CustomFieldsActivity instead of home, as asserted below.
        server.org().add("userProfileFields", JsonParser.parseString(
            """[{"name":"city","label":"City","type":"text","display":true,"required":true,"requiredAtSignup":true},
                {"name":"dob","label":"Birthday","type":"date","display":true},
                {"name":"level","label":"Level","type":"radio","display":true,"listValues":["Beginner","Advanced"]},
                {"name":"course","label":"Course","type":"list","display":true,"listValues":["Art","Music"]},
                {"name":"phone","label":"Phone","type":"number","display":true},
                {"name":"photo","label":"Photo","type":"file","display":true}]"""))
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Also stores the seeded organisation, new fields included, in the session before any
        // screen is built.
        SessionUtility.getInstance(app).saveOrganisation(server.orgJson(), 1)

        val next = signUp(signUpForm(), "eve@example.com")
        assertEquals(CustomFieldsActivity::class.java.name, next.component?.className)
        val fields = Robolectric.buildActivity(CustomFieldsActivity::class.java, next).setup().get()

        // findViewById returns the first matching view; that suffices because each field type
        // appears once in the seeded list.
        fields.findViewById<EditText>(R.id.edt).setText("Pune")
        fields.findViewById<View>(R.id.value).performClick()
        // The date field opens its MaterialDatePicker under the tag "tag"; confirming without
        // picking keeps the picker's preselection, which the final check expects to be today.
        AppTestSupport.idleUntil { fields.supportFragmentManager.findFragmentByTag("tag") != null }
        val picker = fields.supportFragmentManager.findFragmentByTag("tag") as DialogFragment
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        // Child 1 is the second listed value, Advanced, as asserted at the end.
        fields.findViewById<RadioGroup>(R.id.options).getChildAt(1).performClick()
        // Passing false as the filter sets the choice without opening the dropdown.
        fields.findViewById<MaterialAutoCompleteTextView>(R.id.auto_complete).setText("Music", false)
        fields.findViewById<EditText>(R.id.edt_phone_number).setText("9876543210")
        // Read from the picker rather than hard-coded, because the stored phone is expected to be
        // this code followed by the digits.
        val dialCode = fields.findViewById<CountryCodePicker>(R.id.country_picker).selectedCountryCodeWithPlus

        // the file field: Gallery, a picked picture, then the cropper's result as the activity-result API hands it back
        fields.findViewById<View>(R.id.button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // A real 40×40 blue PNG, so that the uploaded bytes can later decode as a bitmap.
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Taken off both queues, so the crop request that follows is the next one found.
        val gallery = startedForResult(fields)
        // Answers the gallery request with the file's URI as the picked image; the crop request is
        // then expected on the queue.
        shadowOf(fields).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = startedForResult(fields)
        @Suppress("DEPRECATION")
        val cropped = crop.intent.getParcelableExtra<Uri>(CropImageActivity.EXTRA_OUTPUT)!!
        // Overwrite is needed in case a file already exists at the output path.
        picked.copyTo(File(cropped.path!!), overwrite = true)
        // Hands back the cropped URI under the same EXTRA_OUTPUT key the request carried.
        shadowOf(fields).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(CropImageActivity.EXTRA_OUTPUT, cropped))
        // Treats the progress view returning to GONE as the end of the upload, before submitting.
        AppTestSupport.idleUntil { fields.findViewById<View>(R.id.progress).visibility == View.GONE }

        AppTestSupport.tap(fields.findViewById(R.id.btn_submit))
        AppTestSupport.idleUntil { shadowOf(fields).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(fields).nextStartedActivity.component?.className)
        // Exactly one screen was started: home, with nothing queued after it.
        assertNull(shadowOf(fields).nextStartedActivity)

        val user = server.userByEmail("eve@example.com")
        // Today as the picker counts it: its UTC-midnight milliseconds formatted in UTC as
        // yyyy-MM-dd, so the expected value does not shift with the machine's time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(MaterialDatePicker.todayInUtcMilliseconds()))
        assertEquals("Pune", user.get("city").asString)
        assertEquals(today, user.get("dob").asString)
        assertEquals("Advanced", user.get("level").asString)
        assertEquals("Music", user.get("course").asString)
        // For example, a picker showing +44 would give a stored phone of +449876543210.
        assertEquals(dialCode + "9876543210", user.get("phone").asString)
        // The photo field holds an upload id. The bytes fetched by that id must decode as a
        // bitmap, which shows the cropped PNG reached the server.
        val photo = server.uploadedFile(user.get("photo").asString)
        assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.size))
        assertTrue(SessionUtility.getInstance(app).isLoggedIn)
        assertEquals(user.get("userId").asString, SessionUtility.getInstance(app).credentialsMap["user_id"])
    }
}
