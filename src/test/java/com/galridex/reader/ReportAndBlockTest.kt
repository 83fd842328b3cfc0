/*
 * Drives the report and block screens under Robolectric against a test ApiServer holding Ann and
 * Bob, with Ann logged in. report opens the report screen with extras naming what is reported,
 * picks a reason row by index and taps submit. successMessage waits for the confirmation dialog,
 * reads it and dismisses it. The stored reports must match the reasons array by index and keep the
 * order of submission. A second test unblocks accounts from the settings' blocked list and then
 * runs UserVerificationTask directly for Ann's id and for Bob's.
 */
package com.galridex.reader

import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ReportBlockActivity
import com.galridex.reader.home.activities.BlockedUsersActivity
import com.galridex.reader.home.activities.SettingsActivity
import com.galridex.reader.utility.UserVerificationTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Reporting a post, a comment or a user; the accounts a user blocked; a user's check. */
@RunWith(RobolectricTestRunner::class)
class ReportAndBlockTest {
    /**
     * A fresh server for each test, stopped in stop.
     */
    private lateinit var server: apiserver.ApiServer
    /**
     * Ann, who is logged in and must be stored as the reporter and the blocker.
     */
    private lateinit var ann: String
    /**
     * Bob, the account that is reported and blocked.
     */
    private lateinit var bob: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        bob = server.createUser("bob@example.com", "s3cret!", "Bob")
        AppTestSupport.logIn("ann@example.com", "s3cret!")
    }

    @After fun stop() = server.stop()

    /** The report screen as [extras] open it; picks its [reason]th reason (none when null) and submits. */
    private fun report(reason: Int?, extras: Intent.() -> Unit): ReportBlockActivity {
        // extras run on the intent; the IS_REPORT_* flag chooses whether a user, a post or a
        // comment is reported.
        val intent = Intent(ApplicationLevel.getInstance(), ReportBlockActivity::class.java).apply(extras)
        val screen = Robolectric.buildActivity(ReportBlockActivity::class.java, intent).setup().get()
        val list = screen.binding.reasonList
        // The list is measured and laid out with a fixed size, so that its reason rows exist as
        // children for getChildAt.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // With a null reason no row is picked, so submit must refuse.
        if (reason != null) (list.getChildAt(reason) as RadioButton).performClick()
        AppTestSupport.tap(screen.binding.submitButton)
        return screen
    }

    /** The text of the report-success dialog, once it shows. */
    private fun successMessage(): String {
        // Because each dialog is dismissed after reading, the next call waits for a newly shown
        // one rather than reading the old one.
        AppTestSupport.idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
    }

    @Test
    fun postsCommentsAndUsersAreReportedForAReason() {
        // report(i) picks row i, so the stored reason must equal reasons[i].
        val reasons = ApplicationLevel.getInstance().resources.getStringArray(R.array.report_reasons)
        // no reason: refused
        report(null) { putExtra("IS_REPORT_USER", true).putExtra("userID", bob) }
        assertEquals(ApplicationLevel.getInstance().getString(R.string.please_select_reason), ShadowToast.getTextOfLatestToast())
        assertTrue(server.profiles().reports().isEmpty())

        // The user report's reply is awaited through its dialog; the post and comment reports
        // below wait for the server's count instead.
        report(0) { putExtra("IS_REPORT_USER", true).putExtra("userID", bob) }
        assertEquals(ApplicationLevel.getInstance().getString(R.string.user_reported_success), successMessage())
        report(1) { putExtra("IS_REPORT_POST", true).putExtra("FEED_ID", "feed-7").putExtra("COURSE_ID", "course-3") }
        AppTestSupport.idleUntil { server.profiles().reports().size == 2 }
        assertEquals(ApplicationLevel.getInstance().getString(R.string.post_reported_success), successMessage())
        report(2) { putExtra("IS_REPORT_COMMENT", true).putExtra("COMMENT_ID", "comment-9").putExtra("FEED_ID", "feed-7") }
        AppTestSupport.idleUntil { server.profiles().reports().size == 3 }
        AppTestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == ApplicationLevel.getInstance().getString(R.string.comment_reported_success) }

        val stored = server.profiles().reports().map { listOf(it.get("type").asString, it.get("id").asString, it.get("reason").asString, it.get("reporter").asString) }
        // Stored in submission order: user, post, comment, each with Ann as reporter.
        assertEquals(listOf(listOf("user", bob, reasons[0], ann), listOf("post", "feed-7", reasons[1], ann), listOf("comment", "comment-9", reasons[2], ann)), stored)
        // Only the post report, the second stored, carries the course id it was sent with.
        assertEquals("course-3", server.profiles().reports()[1].get("courseId").asString)
    }

    @Test
    fun theBlockedAccountsListUnblocksAndAUsersCheckIsRefusedForAnother() {
        val cleo = server.createUser("cleo@example.com", "s3cret!", "Cleo")
        server.community().blockMember(ann, bob)
        server.community().blockMember(ann, cleo)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        AppTestSupport.tap(settings.binding.blockedAccountsText)
        // Robolectric does not launch the screen the tap started, so it is built from the intent
        // the settings recorded.
        val screen = Robolectric.buildActivity(BlockedUsersActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Each row holds the name at child 0 and the unblock button at child 1.
        val names = { (0 until screen.list.childCount).map { ((screen.list.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() } }
        AppTestSupport.idleUntil { names() == listOf("Bob", "Cleo") }
        // Unblocking the first row, Bob, leaves only Cleo both on the screen and on the server.
        AppTestSupport.tap((screen.list.getChildAt(0) as ViewGroup).getChildAt(1) as Button)
        AppTestSupport.idleUntil { names() == listOf("Cleo") }
        assertEquals(setOf(cleo), server.community().blockedBy(ann))
        AppTestSupport.tap((screen.list.getChildAt(0) as ViewGroup).getChildAt(1) as Button)
        // With no accounts left, the empty text shows and Ann's block list is empty.
        AppTestSupport.idleUntil { screen.emptyText.visibility == View.VISIBLE }
        assertTrue(server.community().blockedBy(ann).isEmpty())

        // the check passes for the user's own id and is refused, with the code's toast, for another's
        // (a caller hands the task its two strings as a String array)
        @Suppress("UNCHECKED_CAST")
        val verify = { id: String ->
            (UserVerificationTask(screen) as AsyncTask<String, Void, Any>).execute(id, "verify").get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Resetting makes the toast count start at 0, so a toast for Ann's own id would show.
        ShadowToast.reset()
        verify(ann)
        assertEquals(0, ShadowToast.shownToastCount())
        // For Bob's id the task shows the somethingwentwrong toast.
        verify(bob)
        assertEquals(ApplicationLevel.getInstance().getString(R.string.somethingwentwrong), ShadowToast.getTextOfLatestToast())
    }
}
