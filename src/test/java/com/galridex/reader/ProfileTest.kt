package com.galridex.reader

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ReportBlockActivity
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The account page: settings (language, deleting the account), editing the profile, reporting a user. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: apiserver.ApiServer
    private val email = "ann@example.com"
    private val locale = Locale.getDefault()

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser(email, "s3cret!", "Ann")
    }

    @After fun stop() {
        server.stop()
        Locale.setDefault(locale)
    }

    private fun session() = SessionUtility.getInstance(ApplicationLevel.getInstance())

    /** Logs Ann in with her password and opens home's account tab. */
    private fun accountTab(): HomeActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        screen.binding.edtEmail.setText(email)
        screen.binding.edtPassword.setText("s3cret!")
        AppTestSupport.tap(screen.binding.btnSubmit)
        AppTestSupport.idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        AppTestSupport.tap(home.findViewById(R.id.account))
        AppTestSupport.idleUntil { withText(home.window.decorView, home.getString(R.string.settings)) != null }
        return home
    }

    /** The view showing [text] under [root], or null. */
    private fun withText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The settings screen, opened from the account page. */
    private fun settings(home: HomeActivity): SettingsActivity {
        AppTestSupport.tap(withText(home.window.decorView, home.getString(R.string.settings))!!)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun settingsChangeTheAppLanguage() {
        server.org().addProperty("canChooseLang", true)
        session().saveOrganisation(server.orgJson(), 1)
        val settings = settings(accountTab())
        assertEquals(View.VISIBLE, settings.binding.languageLayout.visibility)
        // français, as the user picks it (the app restarts a second later; the test stops before)
        settings.binding.languageSpinner.setSelection(3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("fr", session().userDefaultLang)
        assertEquals("fr", settings.resources.configuration.locales[0].language)
    }

    @Test
    fun editedNameAndPhoneAreSavedOnTheServer() {
        server.org().add("userProfileFields", JsonParser.parseString(
            """[{"key":"fname","displayName":"Name","type":"text"},{"key":"phone","displayName":"Phone","type":"phone","isRequired":false}]"""
        ) as JsonArray)
        session().saveOrganisation(server.orgJson(), 1)
        val home = accountTab()
        AppTestSupport.tap(withText(home.window.decorView, home.getString(R.string.edit_profile))!!)
        AppTestSupport.idleUntil { home.findViewById<View>(R.id.save_button) != null }
        home.findViewById<EditText>(R.id.first_name).setText("Annie")
        home.findViewById<EditText>(R.id.edit_profile_phone).setText("9876543210")
        AppTestSupport.tap(home.findViewById(R.id.save_button))
        AppTestSupport.idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals(home.getString(R.string.profile_updated_msg), ShadowToast.getTextOfLatestToast())
        val saved = server.userByEmail(email)
        assertEquals("Annie", saved.get("fname").asString)
        assertEquals("+919876543210", saved.get("phone").asString)
        assertEquals("Annie", session().getUserJsonString("fname"))
    }

    @Test
    fun deletingTheAccountRequestsItAndLogsOut() {
        val settings = settings(accountTab())
        AppTestSupport.tap(settings.binding.deleteAccountText)
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idleUntil { ShadowDialog.getLatestDialog() !== confirm }
        assertTrue(server.userByEmail(email).getAsJsonObject("deletionRequest").get("isValid").asBoolean)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun reportingAUserReachesTheServer() {
        val bob = server.createUser("bob@example.com", "pass123", "Bob")
        accountTab()
        val intent = Intent(ApplicationLevel.getInstance(), ReportBlockActivity::class.java)
            .putExtra("IS_REPORT_USER", true).putExtra("userID", bob)
        val report = Robolectric.buildActivity(ReportBlockActivity::class.java, intent).setup().get()
        val list = report.binding.reasonList
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val reason = list.getChildAt(0) as RadioButton
        reason.performClick()
        AppTestSupport.tap(report.binding.submitButton)
        AppTestSupport.idleUntil { server.profiles().reports().isNotEmpty() && ShadowDialog.getLatestDialog() != null }
        val sent = server.profiles().reports().single()
        assertEquals("user", sent.get("type").asString)
        assertEquals(bob, sent.get("id").asString)
        assertEquals(reason.text.toString(), sent.get("reason").asString)
        assertEquals(ApplicationLevel.getInstance().userId, sent.get("reporter").asString)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
