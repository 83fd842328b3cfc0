/*
 * Robolectric tests that drive the library screens end to end against a local API server, which is
 * started fresh before each test and stopped after it. Each test seeds books, grants, downloads or
 * annotations on the server, logs Ann in, opens HomeActivity's library tab, then finds pager tabs
 * and rows by their visible text and taps their buttons. The helpers build on each other in a
 * fixed order: logIn gives the intent that libraryTab opens, tab selects a page and waits for its
 * row count, and row and downloadButton find views inside that list. Downloads are finished by
 * hand: the test reads the request the app queued on the shadow DownloadManager, writes the served
 * file itself and sends the completion broadcast. After each tap the main looper is idled or
 * polled, so that work the app posted has run before anything is asserted.
 */
package com.galridex.reader

import adapters.TrackItemsAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.AnnotationsActivity2
import com.galridex.reader.activity.BookReaderActivity
import com.galridex.reader.activity.BookSampleActivity
import com.galridex.reader.activity.WebviewActivity
import com.galridex.reader.entities.TrackItem
import com.galridex.reader.fragments.CartSheet
import com.galridex.reader.fragments.LibraryBooksFragment
import com.galridex.reader.fragments.SampleReaderFragment
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.DownloadNotificationManager
import com.galridex.reader.utility.SessionUtility
import com.rajat.pdfviewer.PdfViewerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.net.URL

/** The library's eBooks: its tabs, reading, downloading and removing, the sync at login, samples, annotations, shipped items. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A new server per test, so books, users and download records never carry over from one test
     * to the next.
     */
    private lateinit var server: apiserver.ApiServer
    /**
     * The user id that createUser returns; every grant, download record and annotation lookup on
     * the server is keyed by it.
     */
    private lateinit var ann: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        // Segment's client, made once per process, ends its start on the main looper: a test that
        // never idles it would leave the client unstarted for every later test
        val segment = com.segment.analytics.Analytics.with(app())
        // Reads the client's private integrations field by reflection: it stays null until the
        // client's start has run on the main looper, which gives idleUntil something to poll.
        val integrations = segment.javaClass.getDeclaredField("integrations").apply { isAccessible = true }
        AppTestSupport.idleUntil { integrations.get(segment) != null }
    }

    @After fun stop() {
        // Stopping the server here pairs with the start in start(), so the next test can start its
        // own.
        server.stop()
    }

    private fun library() = server.library()
    private fun app() = ApplicationLevel.getInstance()
    private fun session() = SessionUtility.getInstance(app())

    /** Logs Ann in with her password, as the login screen does; returns the screen that opened next. */
    private fun logIn(): Intent = AppTestSupport.logIn("ann@example.com", "s3cret!")

    /** Ann logged in, on home's library tab. */
    private fun libraryTab(toHome: Intent = logIn()): HomeActivity {
        // setup() runs create, start and resume, and the intent that login produced opens home the
        // same way the app does after login.
        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        AppTestSupport.tap(home.findViewById(R.id.library))
        // The pager is added after the tap, not during it, so the test polls until it exists.
        AppTestSupport.idleUntil { home.findViewById<View>(R.id.library_books_pager) != null }
        return home
    }

    /**
     * Walks depth-first through every fragment and its child managers, so fragments nested inside
     * other fragments, such as pager pages, are found too.
     */
    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The eBook tab [title] of the library, selected, once it lists [rows] books. */
    private fun tab(home: HomeActivity, title: String, rows: Int): RecyclerView {
        val pager = home.findViewById<ViewPager>(R.id.library_books_pager)
        // Chooses the page index by its title; first() throws NoSuchElementException when no tab
        // has that title.
        pager.currentItem = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == title }
        // Idling lets the pager create and attach the fragment for the page just chosen.
        shadowOf(Looper.getMainLooper()).idle()
        // Each tab has its own LibraryBooksFragment, so the one for this tab is picked by its
        // currentTab.
        val fragment = fragments(home.supportFragmentManager).filterIsInstance<LibraryBooksFragment>().first { it.currentTab == title }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.library_books_list)
        // Waits for an exact count: with rows = 0 it waits for an empty list, and with 24 it
        // passes once the first page has loaded, even if more is still to come.
        AppTestSupport.idleUntil { list.adapter!!.itemCount == rows }
        return list
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; it only sees
     * attached views, so rows the RecyclerView has not bound return null.
     */
    private fun View.findText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** The row of the book [title]. */
    private fun row(list: RecyclerView, title: String): View {
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test at once when no attached view shows the title.
        var view: View = list.findText(title)!!
        // Climbs from the title's TextView to the RecyclerView's direct child, which is the row's
        // item view.
        while (view.parent !== list) view = view.parent as View
        return view
    }

    /**
     * Looked up again on every call, because the list may rebind rows and swap the views it shows.
     */
    private fun downloadButton(list: RecyclerView, title: String) = row(list, title).findViewById<Button>(R.id.library_button_download)

    /**
     * Taps Download on the book's row and completes the download that the app queued, as the
     * system's download manager does: the file the server serves, then the completion broadcast.
     */
    private fun download(home: HomeActivity, list: RecyclerView, title: String) {
        AppTestSupport.tap(downloadButton(list, title))
        // The app keeps the queued download as a JSON string in the session; its download_id is
        // the id the DownloadManager gave the request.
        val id = JSONObject(session().pendingDownloadId).getString("download_id").toLong()
        // The inner shadow gives the queued Request for that id, and the outer one exposes its
        // destination, uri and status so the test can play the system's part.
        val request = shadowOf(shadowOf(home.getSystemService(DownloadManager::class.java)).getRequest(id))
        val file = File(request.destination.path!!)
        file.parentFile!!.mkdirs()
        // Fetches the book from the local server through the request's uri and copies its bytes
        // into the destination the app chose.
        URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // Set before the broadcast, so that a query of this id made while the broadcast is handled
        // reports success.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        home.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The row's button shows Remove only once the app has handled the completed download, so
        // the test waits for that label.
        AppTestSupport.idleUntil { downloadButton(list, title).text == "Remove" }
    }

    /** The folder the book's download was unpacked into. */
    private fun bookFolder(bookId: String) = File(session().getDownloadPath("") + "/" + app().userId + "/" + bookId)

    /**
     * 30 books are granted to Ann and one is not; the list must show all 30 and never the 31st.
     */
    @Test
    fun allEBooksListsTheUsersBooksAndTheRestAtTheEnd() {
        for (i in 1..30) library().grant(ann, library().addBook("Book $i", "Author $i", "reflow", "0", "0", "<p>Text $i</p>"), false)
        library().addBook("Not Hers", "Someone", "reflow", "0", "0", "<p>Text</p>")
        val home = libraryTab()
        val pager = home.findViewById<ViewPager>(R.id.library_books_pager)
        // The library pager always has these three tabs, in this order.
        assertEquals(listOf("Recent", "Downloaded", "All eBooks"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        // The first load gives 24 rows, fewer than the 30 Ann owns.
        val all = tab(home, "All eBooks", 24)
        assertNotNull(all.findText("Book 1"))
        assertNotNull(all.findText("Author 1"))
        // Scrolling to the last loaded row, index 23, makes the list fetch the rest: 24 + 6 = 30.
        all.scrollToPosition(23)
        AppTestSupport.idleUntil { all.adapter!!.itemCount == 30 }
        all.scrollToPosition(29)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(all.findText("Book 30"))
        // 30, not 31: the book that was never granted to Ann is left out of her list.
        assertEquals(30, all.adapter!!.itemCount)
    }

    @Test
    fun readingOnlineOpensTheBooksReaderAndTheBookBecomesRecent() {
        val moby = library().addBook("Moby Dick", "Melville", "reflow", "0", "0", "<p>Call me Ishmael.</p>", "<p>The carpet-bag.</p>")
        // A pdf book of three bytes; its row should not offer reading online.
        val manual = library().addPdfBook("Manual", "Acme", "0", "0", byteArrayOf(1, 2, 3))
        library().grant(ann, moby, false)
        library().grant(ann, manual, false)
        val home = libraryTab()
        val all = tab(home, "All eBooks", 2)
        // a pdf is read once downloaded: until then its row offers only the download
        assertEquals(View.GONE, row(all, "Manual").findViewById<View>(R.id.library_button_read).visibility)
        AppTestSupport.tap(row(all, "Moby Dick").findViewById(R.id.library_button_read))
        // The shadow records the started intent without running the activity, so the test builds
        // the reader from that intent itself.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(BookReaderActivity::class.java.name, intent.component?.className)
        assertEquals("reflow", intent.getStringExtra("BOOK_TYPE"))
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup().get()
        val page = reader.findViewById<TextView>(R.id.reader_page)
        AppTestSupport.idleUntil { page.text.contains("Call me Ishmael") }
        assertEquals("Call me Ishmael.", page.text.toString().trim())
        // A reflow book is read in sections, so after Next the counter reads Section 2 of 2; a
        // fixed book counts in pages instead.
        AppTestSupport.tap(reader.findViewById(R.id.reader_next))
        AppTestSupport.idleUntil { page.text.contains("carpet-bag") }
        assertEquals("Section 2 of 2", reader.findViewById<TextView>(R.id.reader_page_number).text.toString())
        // Opening the book online was enough to put it on the Recent tab, as its only row.
        val recent = tab(home, "Recent", 1)
        assertNotNull(recent.findText("Moby Dick"))
    }

    @Test
    fun downloadedBookIsStoredOnTheDeviceAndOpensOffline() {
        // A fixed-layout book with two pages, which are unpacked as files once the book is
        // downloaded.
        val atlas = library().addBook("Atlas", "Mercator", "fixed", "0", "0", "<p>Page one</p>", "<p>Page two</p>")
        library().grant(ann, atlas, false)
        val home = libraryTab()
        val all = tab(home, "All eBooks", 1)
        assertEquals("Download", downloadButton(all, "Atlas").text)
        download(home, all, "Atlas")
        // The server now records exactly one device for this book, the device id of this app.
        assertEquals(listOf(AppUtils.getDeviceId(app())), library().devices(ann, atlas))
        // p1.html is the unpacked first page, inside the folder named by the user id and the book
        // id.
        assertTrue(File(bookFolder(atlas), "p1.html").isFile)
        assertNotNull(tab(home, "Downloaded", 1).findText("Atlas"))
        AppTestSupport.tap(row(tab(home, "All eBooks", 1), "Atlas").findViewById(R.id.library_button_read))
        val intent = shadowOf(home).nextStartedActivity
        // A downloaded book opens with IS_OFFLINE true, so the reader loads it from the unpacked
        // files.
        assertTrue(intent.getBooleanExtra("IS_OFFLINE", false))
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup().get()
        AppTestSupport.idleUntil { reader.findViewById<TextView>(R.id.reader_page).text.contains("Page one") }
        assertEquals("Page 1 of 2", reader.findViewById<TextView>(R.id.reader_page_number).text.toString())
    }

    @Test
    fun downloadPastTheDeviceLimitShowsTheLimit() {
        val atlas = library().addBook("Atlas", "Mercator", "fixed", "0", "0", "<p>Page one</p>")
        library().grant(ann, atlas, false)
        library().recordDownload(ann, atlas, "phone-1")
        library().recordDownload(ann, atlas, "tablet-1")
        val home = libraryTab()
        val all = tab(home, "All eBooks", 1)
        AppTestSupport.tap(downloadButton(all, "Atlas"))
        shadowOf(Looper.getMainLooper()).idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The dialog text is also the assertion's message, so a failure shows what the dialog
        // said.
        assertTrue(message, message.contains("You can download this book on 2 device only"))
        assertEquals("Download", downloadButton(all, "Atlas").text)
        // A refused download never reaches the DownloadManager: no request was queued.
        assertEquals(0, shadowOf(home.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun downloadedPdfOpensInThePdfViewer() {
        // The pdf's bytes are readable text, so the opened file can be compared as a string.
        val manual = library().addPdfBook("Manual", "Acme", "0", "0", "%PDF-1.4 manual".toByteArray())
        library().grant(ann, manual, false)
        val home = libraryTab()
        val all = tab(home, "All eBooks", 1)
        download(home, all, "Manual")
        AppTestSupport.tap(row(all, "Manual").findViewById(R.id.library_button_read))
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, intent.component?.className)
        // FILE_URL holds a path on the device, and that file holds exactly the bytes the server
        // served.
        assertEquals("%PDF-1.4 manual", File(intent.getStringExtra(PdfViewerActivity.FILE_URL)!!).readText())
    }

    @Test
    fun removingADownloadTellsTheServerAndDeletesTheFiles() {
        val atlas = library().addBook("Atlas", "Mercator", "fixed", "0", "0", "<p>Page one</p>")
        library().grant(ann, atlas, false)
        val home = libraryTab()
        val all = tab(home, "All eBooks", 1)
        download(home, all, "Atlas")
        AppTestSupport.tap(downloadButton(all, "Atlas"))
        // Idling shows the confirmation dialog; its neutral button is the one that confirms
        // removal.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The label goes back to Download once the server has been told and the files are gone.
        AppTestSupport.idleUntil { downloadButton(all, "Atlas").text == "Download" }
        assertEquals("Book removed from the device.", ShadowToast.getTextOfLatestToast())
        // Removing the book cleared this device from the server's download records for it.
        assertEquals(listOf<String>(), library().devices(ann, atlas))
        assertFalse(bookFolder(atlas).exists())
        // The Downloaded tab now has no rows, and the view next to the list shows the empty
        // message.
        val downloaded = tab(home, "Downloaded", 0)
        assertEquals(View.VISIBLE, (downloaded.parent as View).findViewById<View>(R.id.library_empty_message).visibility)
    }

    @Test
    fun aDownloadThatEndsAfterTheLibraryIsOpenedAgainLetsTheNextBookDownload() {
        library().grant(ann, library().addBook("Atlas", "Mercator", "fixed", "0", "0", "<p>Page one</p>"), false)
        library().grant(ann, library().addBook("Globe", "Behaim", "fixed", "0", "0", "<p>Page one</p>"), false)
        val toHome = logIn()
        // The controller is kept, so this first home can be paused, stopped and destroyed while
        // its download is still running.
        val first = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup()
        AppTestSupport.tap(first.get().findViewById(R.id.library))
        AppTestSupport.idleUntil { first.get().findViewById<View>(R.id.library_books_pager) != null }
        AppTestSupport.tap(downloadButton(tab(first.get(), "All eBooks", 2), "Atlas"))
        // Read right after the tap: this is the id the later broadcast will name.
        val id = JSONObject(session().pendingDownloadId).getString("download_id").toLong()
        val downloads = shadowOf(first.get().getSystemService(DownloadManager::class.java))
        // Marked as running, so anything that queries the request while the first home is closing
        // sees it as in progress.
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_RUNNING
        // Ann leaves the app while the book downloads, opens her library again, and the download ends
        first.pause().stop().destroy()
        // The same login intent opens a second home; the session still holds the pending download
        // id from the first.
        val home = libraryTab(toHome)
        val all = tab(home, "All eBooks", 2)
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast reaches the new home, which did not queue this download.
        home.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        AppTestSupport.idleUntil { downloadButton(all, "Atlas").text == "Remove" }
        AppTestSupport.tap(downloadButton(all, "Globe"))
        // A second request was queued, so the finished first download no longer blocks a new one.
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun loginRemovesABookTheServerNoLongerLists() {
        val atlas = library().addBook("Atlas", "Mercator", "fixed", "0", "0", "<p>Page one</p>")
        val globe = library().addBook("Globe", "Behaim", "fixed", "0", "0", "<p>Round</p>")
        library().grant(ann, atlas, false)
        library().grant(ann, globe, false)
        val home = libraryTab()
        val all = tab(home, "All eBooks", 2)
        download(home, all, "Atlas")
        download(home, all, "Globe")
        // the download of Atlas on this device is removed elsewhere (another app, the school)
        library().dropDownload(ann, atlas, AppUtils.getDeviceId(app()))
        // Logging in again runs that sync, without opening the library.
        logIn()
        assertFalse(bookFolder(atlas).exists())
        assertTrue(bookFolder(globe).exists())
        // After the sync the session lists only the id of Globe.
        assertEquals(globe, session().downloadedBooksIdList)
    }

    /** Opens the sample of the library's book [title] from its row. */
    private fun sample(title: String): BookSampleActivity {
        val home = libraryTab()
        // The row itself, not its Read button, is tapped to open the sample.
        AppTestSupport.tap(row(tab(home, "All eBooks", 1), title))
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(BookSampleActivity::class.java.name, intent.component?.className)
        val sample = Robolectric.buildActivity(BookSampleActivity::class.java, intent).setup().get()
        // The pager gets its adapter only once the sample's pages have loaded.
        AppTestSupport.idleUntil { sample.pager.adapter != null }
        return sample
    }

    /**
     * Taps Buy. CartUtility then reports to Facebook's SDK, which this build does not set up yet
     * (checkout's part): the cart or the library has the book before that call fails.
     */
    private fun buyAsCartUtilityAllows(buy: View) {
        // Only FacebookSdkNotInitializedException is swallowed; any other failure of the tap still
        // fails the test.
        try {
            AppTestSupport.tap(buy)
        } catch (e: com.facebook.FacebookSdkNotInitializedException) {
        }
        // Idles afterwards, so the work the tap posted before that call has run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun samplePagesEndWithBuyThatPutsTheBookInTheCart() {
        // Price 150 against 200, with three sections, one per sample page.
        val sea = library().addBook("Sea Tales", "Verne", "reflow", "150", "200", "<p>It was a dark night.</p>", "<p>The storm.</p>", "<p>Land!</p>")
        library().grant(ann, sea, true)
        val sample = sample("Sea Tales")
        // One pager page per section of the book: 3.
        assertEquals(3, sample.pager.adapter!!.count)
        val first = sample.supportFragmentManager.fragments.filterIsInstance<SampleReaderFragment>().first()
        AppTestSupport.idleUntil { first.pageView.text.contains("dark night") }
        // Index 2 is the last page, the one that shows Buy and the price.
        sample.pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        val buy = sample.findViewById<Button>(R.id.sample_buy_button)
        assertTrue(buy.text.toString(), buy.text.startsWith("Buy ") && buy.text.endsWith("150"))
        // The discount is taken from the two prices: (200 − 150) / 200 = 25 %.
        assertEquals(" (25 % OFF)", sample.findViewById<TextView>(R.id.sample_discount).text.toString())
        buyAsCartUtilityAllows(buy)
        assertEquals(listOf(sea), CartSheet.instance.cartItems.map { it.itemId })
        // A paid book goes into the cart, not into Ann's library on the server.
        assertFalse(library().owns(ann, sea))
        // CartSheet.instance is shared across tests, so it is dismissed here when it is attached.
        if (CartSheet.instance.isAdded) CartSheet.instance.dismiss()
    }

    @Test
    fun buyingAFreeSampleAddsTheBookToTheLibrary() {
        // Price 0 with two sections, so the sample has pages 0 and 1.
        val verse = library().addBook("Free Verse", "Anon", "reflow", "0", "0", "<p>Roses.</p>", "<p>Violets.</p>")
        library().grant(ann, verse, true)
        val sample = sample("Free Verse")
        // ViewPager clamps an index past the end to the last page, so 2 lands on page 1, where Buy
        // is.
        sample.pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        buyAsCartUtilityAllows(sample.findViewById(R.id.sample_buy_button))
        // A free book is added straight to the app's library items, and granted on the server,
        // instead of going to the cart.
        AppTestSupport.idleUntil { app().libraryItems.contains(verse) }
        assertTrue(app().libraryItems.contains(verse))
        assertTrue(library().owns(ann, verse))
    }

    @Test
    fun annotationsAndBookmarksOfABookOpenTheirPageAndAnnotationsDelete() {
        val moby = library().addBook("Moby Dick", "Melville", "reflow", "0", "0", "<p>Call me Ishmael.</p>", "<p>The carpet-bag.</p>", "<p>The chapel.</p>")
        library().grant(ann, moby, false)
        // The first annotation has no note; the second one's note, Pack light, is the text used
        // later to find its row.
        val kept = library().addAnnotation(ann, moby, "p1", "Call me Ishmael", null)
        val deleted = library().addAnnotation(ann, moby, "p2", "carpet-bag", "Pack light")
        library().addBookmark(ann, moby, "p3", "The chapel")
        val home = libraryTab()
        AppTestSupport.tap(row(tab(home, "All eBooks", 1), "Moby Dick").findViewById(R.id.library_button_read))
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Waits until the reader is on its first section before opening the annotations screen.
        AppTestSupport.idleUntil { reader.pageIndex == 0 }
        AppTestSupport.tap(reader.findViewById(R.id.reader_annotations))
        // The annotations screen is started for a result; the request is kept so that result can
        // be handed back to the reader.
        val request = shadowOf(reader).nextStartedActivityForResult
        val notes = Robolectric.buildActivity(AnnotationsActivity2::class.java, request.intent).setup().get()
        val root = notes.window.decorView
        AppTestSupport.idleUntil { root.findText("Pack light") != null }
        assertNotNull(root.findText("Call me Ishmael"))
        var row: View = root.findText("Pack light")!!
        // Climbs to the row whose parent is a RecyclerView; the annotations screen holds more than
        // one list, so the test cannot name one in advance.
        while (row.parent !is RecyclerView) row = row.parent as View
        AppTestSupport.tap(row.findViewById(R.id.annotation_delete_btn))
        AppTestSupport.idleUntil { root.findText("Pack light") == null }
        // The server now holds only the annotation that was not deleted.
        assertEquals(listOf(kept), library().annotations(ann, moby))
        assertEquals("Annotation removed.", ShadowToast.getTextOfLatestToast())
        // Page 1 of the annotations pager lists bookmarks.
        notes.findViewById<ViewPager>(R.id.annotations_pager).currentItem = 1
        AppTestSupport.idleUntil { root.findText("The chapel") != null }
        var bookmark: View = root.findText("The chapel")!!
        while (bookmark.parent !is RecyclerView) bookmark = bookmark.parent as View
        AppTestSupport.tap(bookmark)
        // Tapping a bookmark sets a result and finishes the annotations screen.
        assertTrue(notes.isFinishing)
        // Robolectric does not pass results between activities by itself, so the notes screen's
        // result code and intent are given to the reader by hand.
        shadowOf(reader).receiveResult(request.intent, shadowOf(notes).resultCode, shadowOf(notes).resultIntent)
        AppTestSupport.idleUntil { reader.findViewById<TextView>(R.id.reader_page).text.contains("The chapel") }
        // The bookmark was on p3, the third section, which is index 2.
        assertEquals(2, reader.pageIndex)
        assertTrue(deleted !in library().annotations(ann, moby))
    }

    @Test
    fun trackOpensTheItemsTrackingPage() {
        // A bare Activity hosts the adapter on its own, without the screen that normally holds it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parcel = TrackItem().apply { itemName = "Printed workbook"; pickrrTrackingId = "PK123" }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = TrackItemsAdapter(activity, arrayListOf(parcel))
        }
        activity.setContentView(list)
        // Measuring and laying the list out by hand, at 1000 × 1000 px, makes it create and bind
        // its rows right away.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // The row shows a fixed Item Name label next to the parcel's name.
        assertNotNull(list.findText("Item Name"))
        var row: View = list.findText("Printed workbook")!!
        while (row.parent !== list) row = row.parent as View
        row.findViewById<View>(R.id.txt_track).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component?.className)
        // The tracking page's address ends with the parcel's tracking id, PK123, and is passed to
        // the web view as URL.
        assertEquals("https://www.pickrr.com/tracking/#/?tracking_id=PK123", intent.getStringExtra("URL"))
    }

    @Test
    fun downloadNotificationShowsProgressThenTheEnd() {
        // The shadow keeps every notification posted, by id, so each can be read back after each
        // call.
        val notifications = shadowOf(app().getSystemService(NotificationManager::class.java))
        val downloads = DownloadNotificationManager.getInstance(app())
        downloads.showProgressNotificationWithIntent(Intent(app(), HomeActivity::class.java), "Starting", "Atlas", 8)
        val started = notifications.getNotification(8)
        // At the start the notification is ongoing, and its progress is indeterminate.
        assertTrue(started.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(started.extras.getBoolean(android.app.Notification.EXTRA_PROGRESS_INDETERMINATE))
        // Here max is 100 and progress 40, and the id is the same 8, so the same notification is
        // updated.
        downloads.updateProgressNotification("Atlas", "40%", 100, 40, 8)
        assertEquals(40, notifications.getNotification(8).extras.getInt(android.app.Notification.EXTRA_PROGRESS))
        downloads.showCompleteNotification("Atlas", 8)
        val done = notifications.getNotification(8)
        // The completed notification under id 8 can be dismissed by a tap and is no longer
        // ongoing.
        assertTrue(done.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(0, done.flags and android.app.Notification.FLAG_ONGOING_EVENT)
        downloads.showFailedNotification("Globe", 9)
        // A failure gets its own id, 9, and the category "err", which is
        // Notification.CATEGORY_ERROR.
        assertEquals("err", notifications.getNotification(9).category)
        // Called last, after every notification has been checked.
        downloads.release()
    }
}
