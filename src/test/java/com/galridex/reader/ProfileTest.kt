/*
 * Covers the account tab under Robolectric against the test's API server: logout, profile editing
 * with server-defined fields, avatar and file uploads, phone re-verification, and the settings
 * screen (language, deletion, web pages and password change). Every test logs the user in through
 * LoginActivity and the email screen, builds HomeActivity from the intent that login started, and
 * taps the account tab. Helpers then find views by their text. Org changes such as profile fields
 * reach the app only after saveOrganisation. stop() restores the default locale, which a language
 * change may have altered.
 */
package com.galridex.reader

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ChangePasswordActivity
import com.galridex.reader.activity.WebviewActivity
import com.galridex.reader.fragments.AccountFragment
import com.galridex.reader.fragments.EditProfileFragment
import com.galridex.reader.home.activities.BlockedUsersActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.activities.SettingsActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility
import com.google.gson.JsonArray
import com.google.gson.JsonParser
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
import java.util.Locale

/** The account page: settings (language, deleting the account), editing the profile. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: apiserver.ApiServer
    private val email = "ann@example.com"
    /**
     * The default locale at construction, restored in stop() after the language test has run.
     */
    private val locale = Locale.getDefault()

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser(email, "s3cret!", "Ann")
    }

    @After fun stop() {
        server.stop()
        Locale.setDefault(locale)
    }

    /**
     * Read anew on each call from the application singleton.
     */
    private fun session() = SessionUtility.getInstance(ApplicationLevel.getInstance())

    /** The email login screen after Ann submits [password]: it opens home, or tells what went wrong. */
    private fun logIn(password: String): EmailPhoneLoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        screen.binding.edtEmail.setText(email)
        screen.binding.edtPassword.setText(password)
        // Toasts are reset before submitting, so the wait below ends on this attempt's toast and
        // not on an earlier one.
        ShadowToast.reset()
        AppTestSupport.tap(screen.binding.btnSubmit)
        // Returns once home has started or any toast has appeared; callers tell the two apart by
        // the started intent or the toast text.
        AppTestSupport.idleUntil { shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0 }
        return screen
    }

    /** Logs Ann in with her password and opens home's account tab. */
    private fun accountTab(): HomeActivity {
        // Built from the intent that the successful login started.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(logIn("s3cret!")).nextStartedActivity).setup().get()
        openAccount(home)
        return home
    }

    private fun openAccount(home: HomeActivity) {
        AppTestSupport.tap(home.findViewById(R.id.account))
        // The tab counts as open once a view showing the settings text exists.
        AppTestSupport.idleUntil { withText(home.window.decorView, home.getString(R.string.settings)) != null }
    }

    /** The profile editor, opened from the account tab; a closed editor stays hidden until this replaces it. */
    private fun editProfile(home: HomeActivity): HomeActivity {
        // single() requires exactly one visible AccountFragment; hidden ones left over from
        // earlier openings are skipped.
        val account = home.supportFragmentManager.fragments.single { it is AccountFragment && it.isVisible }
        AppTestSupport.tap(withText(account.requireView(), home.getString(R.string.edit_profile))!!)
        AppTestSupport.idleUntil { home.supportFragmentManager.fragments.any { it is EditProfileFragment && it.isVisible } }
        return home
    }

    /**
     * Adds the field definitions to the org as a JSON array and saves the org into the session, so
     * editors opened afterwards build these fields.
     */
    private fun profileFields(json: String) {
        server.org().add("userProfileFields", JsonParser.parseString(json) as JsonArray)
        session().saveOrganisation(server.orgJson(), 1)
    }

    /** Picks a new 64 x 48 image in the gallery where [picker] asks for one. */
    private fun pickImage(home: HomeActivity, picker: View) {
        // The write permission is granted before the tap that asks for an image.
        shadowOf(ApplicationLevel.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppTestSupport.tap(picker)
        // The tap starts an activity for a result; its request intent is needed to deliver the
        // answer.
        val request = shadowOf(home).nextStartedActivityForResult.intent
        // Creates a real image: a MediaStore row is inserted, its DATA path is read, and a 64 x 48
        // PNG is written to that path, so the app is handed something it can decode.
        val image = home.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        })!!
        val file = home.contentResolver.query(image, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); File(it.getString(0)) }
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers RESULT_OK with the image's content URI, as a gallery would.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, Intent().setData(image))
    }

    /** The view showing [text] under [root], or null. */
    private fun withText(root: View, text: String): View? {
        // Depth-first; the first match in child order wins, so when several views show the same
        // text, the earliest is returned.
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The settings screen, opened from the account page. */
    private fun settings(home: HomeActivity): SettingsActivity {
        // Takes the started intent and builds a new settings activity on every call, so org
        // changes saved between calls are seen by the new screen.
        AppTestSupport.tap(withText(home.window.decorView, home.getString(R.string.settings))!!)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun accountTabShowsTheUserAndLogsOut() {
        val home = accountTab()
        val page = home.window.decorView
        assertNotNull(withText(page, "Ann"))
        assertNotNull(withText(page, email))
        // Logout starts LoginActivity and clears the session.
        AppTestSupport.tap(withText(page, home.getString(R.string.logout))!!)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun editedProfileIsSavedOnTheServerAndShownAgain() {
        // Three fields: a name, an optional phone and a required city.
        profileFields("""[{"key":"fname","displayName":"Name","type":"text"},{"key":"phone","displayName":"Phone","type":"phone","isRequired":false},
            {"key":"city","displayName":"City","type":"text","isRequired":true}]""")
        val home = editProfile(accountTab())
        home.findViewById<EditText>(R.id.first_name).setText("Annie")
        home.findViewById<EditText>(R.id.edit_profile_phone).setText("9876543210")
        // the required city is empty
        AppTestSupport.tap(home.findViewById(R.id.save_button))
        // The check runs in the app: after idling, the error dialog names the missing field and
        // the server still has no city.
        shadowOf(Looper.getMainLooper()).idle()
        val error = ShadowDialog.getLatestDialog()
        // The field's display name is passed into the message with a leading space.
        assertEquals(home.getString(R.string.please_enter_post_parameter, " City"), error.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(server.userByEmail(email).has("city"))
        error.dismiss()
        // Dynamic fields are found by their key, used as a view tag inside inner_container.
        home.findViewById<View>(R.id.inner_container).findViewWithTag<EditText>("city").setText("Pune")
        AppTestSupport.tap(home.findViewById(R.id.save_button))
        AppTestSupport.idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals(home.getString(R.string.profile_updated_msg), ShadowToast.getTextOfLatestToast())
        val saved = server.userByEmail(email)
        assertEquals("Annie", saved.get("fname").asString)
        // The ten typed digits are saved with the +91 prefix.
        assertEquals("+919876543210", saved.get("phone").asString)
        assertEquals("Pune", saved.get("city").asString)
        // closed, and opened again from the account tab
        AppTestSupport.tap(home.findViewById(R.id.img_close))
        // After reopening, the new name shows on the account tab and in the editor, and the city
        // is kept.
        openAccount(home)
        assertNotNull(withText(home.window.decorView, "Annie"))
        editProfile(home)
        assertEquals("Annie", home.findViewById<EditText>(R.id.first_name).text.toString())
        assertEquals("Pune", home.findViewById<View>(R.id.inner_container).findViewWithTag<EditText>("city").text.toString())
    }

    @Test
    fun pickedPhotoIsUploadedAndShownAsTheAvatar() {
        val home = editProfile(accountTab())
        pickImage(home, home.findViewById(R.id.icon_image_view))
        val userId = ApplicationLevel.getInstance().userId
        // The upload is done when the session's profilePicVersion becomes 2; the server then holds
        // a picture for the user.
        AppTestSupport.idleUntil { session().getUserJsonString("profilePicVersion") == "2" }
        assertNotNull(server.profiles().picture(userId))
        // opened again, the avatar is the picture from profile/{userId}/thumb, cropped to a circle
        // (the placeholder is 48 x 24)
        AppTestSupport.tap(home.findViewById(R.id.img_close))
        openAccount(home)
        editProfile(home)
        val avatar = home.findViewById<ImageView>(R.id.zoom_out_image)
        AppTestSupport.idleUntil { avatar.drawable?.let { it.intrinsicWidth == it.intrinsicHeight } == true }
        assertEquals(avatar.drawable.intrinsicWidth, avatar.drawable.intrinsicHeight)
    }

    @Test
    fun fileFieldUploadIsSavedInTheProfile() {
        // One required file field; its upload button fills in the label tagged with the field key.
        profileFields("""[{"key":"idproof","name":"idproof","displayName":"ID proof","type":"file","isRequired":true}]""")
        val home = editProfile(accountTab())
        pickImage(home, home.findViewById(R.id.dynamic_upload_button))
        val label = home.findViewById<View>(R.id.inner_container).findViewWithTag<TextView>("idproof")
        // Once the upload is done, the label shows the picked file's name, which ends in .png and
        // no longer starts with the field's display name.
        AppTestSupport.idleUntil { label.text.endsWith(".png") && !label.text.startsWith("ID proof") }
        home.findViewById<EditText>(R.id.first_name).setText("Ann")
        AppTestSupport.tap(home.findViewById(R.id.save_button))
        // the app keeps the saved profile after the server has answered
        AppTestSupport.idleUntil { server.userByEmail(email).has("idproof") && session().getUserJsonString("idproof").isNotEmpty() }
        // The server keeps the upload under a name starting idproof_, stores the file under that
        // name, and the session's user JSON holds the same name.
        val kept = server.userByEmail(email).get("idproof").asString
        assertTrue(kept.startsWith("idproof_"))
        assertNotNull(server.uploadedFile(kept))
        assertEquals(kept, session().getUserJsonString("idproof"))
    }

    @Test
    fun changedPhoneInALockedCountryIsVerifiedByCode() {
        // The saved number is +919876543210; the edit below changes it to 9123456780.
        server.setPhone(email, "+919876543210")
        profileFields("""[{"key":"fname","displayName":"Name","type":"text"},{"key":"phone","displayName":"Phone","type":"phone"}]""")
        // a learner who signed up at a checkout in India: the country is locked
        session().setCheckoutV2LoginSignupFlow()
        session().saveCountryCode("IN")
        val home = editProfile(accountTab())
        home.findViewById<EditText>(R.id.edit_profile_phone).setText("9123456780")
        // Saving a changed phone does not write it: the verify screen opens with IS_VERIFY_PHONE,
        // and the server keeps the old number.
        AppTestSupport.tap(home.findViewById(R.id.save_button))
        AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val verify = shadowOf(home).nextStartedActivity
        assertEquals(EmailPhoneLoginActivity::class.java.name, verify.component?.className)
        assertTrue(verify.getBooleanExtra("IS_VERIFY_PHONE", false))
        assertEquals("+919876543210", server.userByEmail(email).get("phone").asString)
        // Building the verify screen sends an OTP to the new number; once the code is typed, the
        // screen finishes and the server stores the new number as verified.
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, verify).setup().get()
        AppTestSupport.idleUntil { screen.binding.otpView.visibility == View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        screen.binding.otpView.setText(server.lastOtpFor("+919123456780"))
        AppTestSupport.idleUntil { screen.isFinishing }
        val user = server.userByEmail(email)
        assertEquals("+919123456780", user.get("phone").asString)
        assertTrue(user.get("phoneVerified").asBoolean)
    }

    @Test
    fun settingsChangeTheAppLanguage() {
        // Each settings() call builds a new SettingsActivity, so the second one reads the org
        // saved with canChooseLang.
        val home = accountTab()
        // without the school's option there is no picker
        assertEquals(View.GONE, settings(home).binding.languageLayout.visibility)
        server.org().addProperty("canChooseLang", true)
        session().saveOrganisation(server.orgJson(), 1)
        val settings = settings(home)
        assertEquals(View.VISIBLE, settings.binding.languageLayout.visibility)
        // français, as the user picks it (the app restarts a second later; the test stops before)
        settings.binding.languageSpinner.setSelection(3)
        shadowOf(Looper.getMainLooper()).idle()
        // The choice is saved as the user's default language and applied to the activity's
        // configuration at once.
        assertEquals("fr", session().userDefaultLang)
        assertEquals("fr", settings.resources.configuration.locales[0].language)
    }

    @Test
    fun deletingTheAccountRequestsItAndLogsOut() {
        val settings = settings(accountTab())
        // asked first, the user cancels: nothing changes
        AppTestSupport.tap(settings.binding.deleteAccountText)
        // Idling lets the confirmation dialog appear before its button is read.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(server.userByEmail(email).has("deletionRequest"))
        assertTrue(session().isLoggedIn)
        assertNull(shadowOf(settings).peekNextStartedActivity())
        AppTestSupport.tap(settings.binding.deleteAccountText)
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming, the wait is for a different AlertDialog; by then the server holds a
        // valid deletion request.
        AppTestSupport.idleUntil { ShadowDialog.getLatestDialog().let { it !== confirm && it is AlertDialog } }
        assertTrue(server.userByEmail(email).getAsJsonObject("deletionRequest").get("isValid").asBoolean)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun settingsShowTheVersionAndOpenTheSchoolPagesAndScreens() {
        // domainName is an array; the page links are built on its single entry, school.example.
        server.org().add("domainName", JsonParser.parseString("[\"school.example\"]"))
        session().saveOrganisation(server.orgJson(), 1)
        val settings = settings(accountTab())
        assertEquals("Version 1.0", settings.binding.versionText.text.toString())
        // Each of the four texts is tapped in turn and its started intent taken, so opened lists
        // the intents in that order.
        val opened = listOf(settings.binding.termsOfUseText, settings.binding.privacyPolicyText,
            settings.binding.blockedAccountsText, settings.binding.changePasswordText).map {
            AppTestSupport.tap(it)
            shadowOf(settings).nextStartedActivity
        }
        // no browser with custom tabs here: the pages open in the app's web view
        assertEquals(WebviewActivity::class.java.name, opened[0].component?.className)
        assertEquals("https://school.example/termsofuse?mobile", opened[0].getStringExtra("URL"))
        assertEquals("https://school.example/privacypolicy?mobile", opened[1].getStringExtra("URL"))
        assertEquals(BlockedUsersActivity::class.java.name, opened[2].component?.className)
        assertEquals(ChangePasswordActivity::class.java.name, opened[3].component?.className)
    }

    @Test
    fun changingThePasswordNeedsTheCurrentOne() {
        // A wrong current password gets a toast and the screen stays open; the right one finishes
        // the screen with password_changed.
        val settings = settings(accountTab())
        AppTestSupport.tap(settings.binding.changePasswordText)
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        screen.currentPassword.setText("not-my-password")
        screen.newPassword.setText("N3w-secret!")
        ShadowToast.reset()
        AppTestSupport.tap(screen.submit)
        AppTestSupport.idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("Your current password is not correct", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.currentPassword.setText("s3cret!")
        AppTestSupport.tap(screen.submit)
        AppTestSupport.idleUntil { screen.isFinishing }
        assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast())
        // the old password no longer logs in; the new one does
        val withOld = logIn("s3cret!")
        // logIn resets toasts before each submit, so this text comes from the attempt with the old
        // password, which starts nothing.
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(withOld).nextStartedActivity)
        assertEquals(HomeActivity::class.java.name, shadowOf(logIn("N3w-secret!")).nextStartedActivity.component?.className)
    }
}
