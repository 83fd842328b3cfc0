/*
 * Drives the store screens under Robolectric against a local test API server. Each test seeds the
 * server's store or organisation, then reaches home as a guest or a logged-in user. It then taps
 * rows, banners or buttons and checks the next started intent, the texts shown or the dialog that
 * appears. The start hook creates the test user, gives the organisation an empty androidOptions
 * object and copies the organisation into the session. A test that changes organisation fields
 * calls saveOrg again before it builds any screen. Helpers find the store fragment and its content
 * list, open a package page by tapping its row, and read a WebView's loaded HTML.
 */
package com.galridex.reader

import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.membership.MembershipPlanDialog
import app.membership.StoreFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.StoreTestSupport.composeTexts
import com.galridex.reader.StoreTestSupport.guestHome
import com.galridex.reader.StoreTestSupport.home
import com.galridex.reader.StoreTestSupport.layOut
import com.galridex.reader.StoreTestSupport.logIn
import com.galridex.reader.StoreTestSupport.tapText
import com.galridex.reader.StoreTestSupport.texts
import com.galridex.reader.StoreTestSupport.withText
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.activity.RazorPayActivity
import com.galridex.reader.activity.SingleClickCheckoutActivity
import com.galridex.reader.activity.StorePackageDetailActivity
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.fragments.BillingDetailsFragment2
import com.galridex.reader.fragments.BookDescriptionFragment
import com.galridex.reader.fragments.BookstoreBooksFragment
import com.galridex.reader.fragments.CourseDescriptionFragment
import com.galridex.reader.fragments.StoreContentFragment
import com.galridex.reader.fragments.StoreFilterFragment
import com.galridex.reader.fragments.StoreVideosFragment
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.anyfeed.AnyFeedCourseViewAllActivity
import com.galridex.reader.models.HomeFeedCategories
import com.galridex.reader.models.HomeFeedCourse
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.SessionUtility
import com.google.gson.JsonParser
import livesession.adapter.AnyFeedCategoryAdapter
import livesession.adapter.StoreOfferFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.Category
import unnamed.CategoryListView
import unnamed.PackageData

/** The store's pages: a package, a course item's description, filters, categories, offers, buying. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * A fresh server for each test, set in start and shut down in stop.
     */
    private lateinit var server: apiserver.ApiServer

    /**
     * Order matters: the user and androidOptions must exist on the server before saveOrg copies
     * the organisation JSON into the session.
     */
    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser(StoreTestSupport.EMAIL, StoreTestSupport.PASSWORD, "Ann")
        // The filter test later adds this same key again, this time with a store theme.
        server.org().add("androidOptions", JsonParser.parseString("{}"))
        saveOrg()
    }

    @After fun stop() { server.stop() }

    /**
     * Copies the server's current organisation JSON into the app session, which is where the app
     * reads organisation settings. Server-side changes made after this call need another call
     * before screens are built.
     */
    private fun saveOrg() = SessionUtility.getInstance(ApplicationLevel.getInstance()).saveOrganisation(server.orgJson(), 1)

    /**
     * single() fails the test unless exactly one StoreFragment is attached to home.
     */
    private fun storeFragment(home: HomeActivity) = home.supportFragmentManager.fragments.filterIsInstance<StoreFragment>().single()

    /** Taps the row of [title] in home's store list, once the list shows it. */
    private fun tapRow(home: HomeActivity, title: String) {
        // The store list is the one StoreContentFragment among the store fragment's children;
        // requireView throws if it has no view yet.
        val list = storeFragment(home).childFragmentManager.fragments.filterIsInstance<StoreContentFragment>().single().requireView()
        // Rows come from the server asynchronously, so the helper waits until the title is among
        // the visible texts before touching it.
        AppTestSupport.idleUntil { title in texts(list) }
        // A fresh layout gives the row views bounds before the click.
        layOut(list)
        (withText(list, title)!!.parent as View).performClick()
    }

    /** The package page that a tap on the package [title] in home's store opens. */
    private fun packagePage(title: String): StorePackageDetailActivity {
        val home = guestHome()
        tapRow(home, title)
        // A start is only recorded by Robolectric, not launched, so the page is built from the
        // captured intent by hand.
        val opened = shadowOf(home).nextStartedActivity
        // Fails here, with the class name, if the tap opened some other screen.
        assertEquals(StorePackageDetailActivity::class.java.name, opened.component?.className)
        return Robolectric.buildActivity(StorePackageDetailActivity::class.java, opened).setup().get()
    }

    /**
     * Returns the HTML last loaded into the description WebView, waiting until something has been
     * loaded. For a package without a description this is the no-data string, as the next test
     * shows.
     */
    private fun description(page: StorePackageDetailActivity): String? {
        val web = page.supportFragmentManager.fragments.filterIsInstance<BookDescriptionFragment>().single()
            .requireView().findViewById<WebView>(R.id.bookstore_book_description_textview)
        AppTestSupport.idleUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        return shadowOf(web).lastLoadDataWithBaseURL?.data
    }

    @Test
    fun packageTabsListItsCoursesBooksVideosAndDescription() {
        // Seeds a package holding one course, one eBook and one video. A further course outside
        // the package must not appear on the page.
        val store = server.store()
        val pack = store.addItem("packages", "Full Stack", "999")
        store.item(pack).addProperty("galridex:description", "<p>Everything you need</p>")
        val course = store.addItem("courses", "Kotlin Basics", "499")
        store.item(course).addProperty("galridex:subject-category", "Programming")
        val book = store.addItem("eBooks", "Kotlin Book", "99")
        store.item(book).addProperty("galridex:authors", "Bea Writer")
        val video = store.addItem("videos", "Intro Video", "0")
        listOf(course, book, video).forEach { store.addToPackage(pack, it) }
        // The exact row lists checked below prove that this item is not shown.
        store.addItem("courses", "Not In Package", "10")

        val page = packagePage("Full Stack")
        // Courses and eBooks share BookstoreBooksFragment and are told apart by the ITEM_TYPE
        // argument; videos have their own fragment.
        val tabs = page.supportFragmentManager.fragments.filterIsInstance<BookstoreBooksFragment>()
        val courses = tabs.single { it.arguments?.getString("ITEM_TYPE") == "courses" }.requireView()
        val books = tabs.single { it.arguments?.getString("ITEM_TYPE") == "eBooks" }.requireView()
        val videos = page.supportFragmentManager.fragments.filterIsInstance<StoreVideosFragment>().single().requireView()
        // All three tabs load on their own, so the test waits for all of them before the exact
        // comparisons.
        AppTestSupport.idleUntil { "Kotlin Basics" in texts(courses) && "Kotlin Book" in texts(books) && "Intro Video" in texts(videos) }
        // A row reads title, then the subject category for a course or the authors for an eBook,
        // then the free label. The item's own store price is not among the texts.
        assertEquals(listOf("Kotlin Basics", "Programming", page.getString(R.string.free)), texts(courses))
        assertEquals(listOf("Kotlin Book", "Bea Writer", page.getString(R.string.free)), texts(books))
        assertTrue("Intro Video" in texts(videos))
        assertEquals("<p>Everything you need</p>", description(page))
        assertEquals("Full Stack", page.findViewById<android.widget.TextView>(R.id.package_title).text.toString())
        // the rows are what the package holds: a course opens its contents, an eBook nothing
        (withText(books, "Kotlin Book")!!.parent as View).performClick()
        // An eBook row starts no activity.
        assertNull(shadowOf(page).nextStartedActivity)
        (withText(courses, "Kotlin Basics")!!.parent as View).performClick()
        val contents = shadowOf(page).nextStartedActivity
        assertEquals(CourseTocActivity2::class.java.name, contents.component?.className)
        // The table of contents gets the course id and title as extras.
        assertEquals(listOf(course, "Kotlin Basics"), listOf(contents.getStringExtra("COURSE_ID"), contents.getStringExtra("TITLE")))
    }

    @Test
    fun aPackageWithoutDescriptionShowsNoDataFound() {
        // No galridex:description property is set on this package.
        server.store().addItem("packages", "Bare Package", "5")
        val page = packagePage("Bare Package")
        assertEquals(page.getString(R.string.no_data_found), description(page))
    }

    @Test
    fun courseVideoDescriptionIsTheServersText() {
        // The course holds one video item whose description is this HTML; the item id is chosen by
        // the test.
        val course = server.store().addItem("courses", "Kotlin Basics", "499")
        val item = "item-1"
        server.store().addCourseItem(course, item, "video", "Lesson 1", "<p>Set up the compiler</p>")
        // The fragment is added straight into a logged-in home's frame container rather than
        // reached through navigation.
        val home = home(logIn())
        val fragment = CourseDescriptionFragment().apply {
            arguments = bundleOf("COURSE_ID" to course, "ITEM_ID" to item, "IS_SAMPLE" to false, "IS_ITEM_DOWNLOADED" to true)
        }
        // commitNow makes the view exist at once for requireView.
        home.supportFragmentManager.beginTransaction().add(R.id.frame_container, fragment).commitNow()
        val web = fragment.requireView().findViewById<WebView>(R.id.webview)
        AppTestSupport.idleUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        // The server's HTML is wrapped in a body element inside a larger page, so only containment
        // is checked.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<body><p>Set up the compiler</p></body>"))
    }

    @Test
    fun removingAFilterChipListsTheStoreWithoutIt() {
        // Switches the store to the filter view; the saveOrg that follows makes the home built
        // below use it.
        server.org().add("androidOptions", JsonParser.parseString("""{"storeTheme":"filterview"}"""))
        saveOrg()
        val store = server.store()
        // Two courses carry the Maths filter value and one carries Science.
        for ((title, filter) in listOf("Algebra" to "Maths", "Physics" to "Science", "Geometry" to "Maths")) {
            store.item(store.addItem("courses", title, "0")).addProperty("galridex:filter1", filter)
        }
        val home = guestHome()
        val filterScreen = storeFragment(home).childFragmentManager.fragments.filterIsInstance<StoreFilterFragment>().single().requireView()
        AppTestSupport.idleUntil { texts(filterScreen).containsAll(listOf("Maths", "Science", "Algebra")) }
        // Tapping the Maths chip removes that filter. The chip and both Maths courses must then
        // vanish, while Science and Physics stay.
        withText(filterScreen, "Maths")!!.performClick()
        AppTestSupport.idleUntil { "Algebra" !in texts(filterScreen) }
        val shown = texts(filterScreen)
        // The shown list is the assertion message, so a failure prints what was on screen.
        assertFalse(shown.toString(), shown.any { it == "Maths" || it == "Algebra" || it == "Geometry" })
        assertTrue(shown.containsAll(listOf("Science", "Physics")))
    }

    @Test
    fun aFeedCategoryOpensItsCourseList() {
        val home = guestHome()
        // The category count is 3 but its list holds one course. The row therefore shows the count
        // field, and the started entity carries 3, not the list size.
        val category = HomeFeedCategories("Programming", 3, listOf(HomeFeedCourse("course-1", 2, null)))
        // A standalone RecyclerView that is never attached to a window; texts lays it out so its
        // one row binds.
        val list = RecyclerView(home).apply {
            layoutManager = LinearLayoutManager(home)
            adapter = AnyFeedCategoryAdapter(home, arrayListOf(category), null)
        }
        assertEquals(listOf("Programming", "3 courses"), texts(list))
        // The first child is the only row.
        list.getChildAt(0).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(AnyFeedCourseViewAllActivity::class.java.name, opened.component?.className)
        val entity = opened.getSerializableExtra(IntentKeys.storeCategoryEntityKey) as StoreCategoryEntity
        // From this input the entity's level comes out as 1 and its count as 3.
        assertEquals(listOf("Programming", "1", "3"), listOf(entity.title, entity.level.toString(), entity.count.toString()))
    }

    @Test
    fun bannersOpenTheBrowserOrTheMembershipPlans() {
        // The organisation's own domains. The first banner points elsewhere and must open the
        // browser; the second is on an own domain and must open the membership sheet inside the
        // app.
        server.org().add("domainName", JsonParser.parseString("""["school.example"]"""))
        server.org().add("banners", JsonParser.parseString(
            """[{"image":"/offers/1.png","url":"https://elsewhere.example/deal"},{"image":"/offers/2.png","url":"https://school.example/membership"}]"""))
        saveOrg()
        val home = guestHome()
        val store = storeFragment(home)
        val opened = ArrayList<String?>()
        // Records each MembershipPlanDialog as its tag plus its source argument. The false
        // argument limits this to fragments of home's own manager, not nested managers.
        home.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                if (f is MembershipPlanDialog) opened.add(f.tag + " " + f.requireArguments().getString(IntentKeys.instance.sourceKey))
            }
        }, false)
        // Selects a banner page and lets the pager settle. It then clicks the image of the resumed
        // offer fragment, because several offer fragments can be attached at once and only the
        // current page is resumed.
        fun tapBanner(page: Int) {
            store.binding.bannerPager.currentItem = page
            shadowOf(android.os.Looper.getMainLooper()).idle()
            store.childFragmentManager.fragments.filterIsInstance<StoreOfferFragment>().single { it.isResumed }.binding.image.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        tapBanner(0)
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://elsewhere.example/deal", browser.dataString)
        tapBanner(1)
        // Exactly one sheet was opened, tagged membership_sheet_tag, with store_image_slider as
        // its source.
        assertEquals(listOf("membership_sheet_tag store_image_slider"), opened)
        // The in-app banner starts no activity, so the browser intent was the only one.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun categoryListShowsThreeItemsAndViewAll() {
        // Four courses, of which the list must show only the first three; the fields other than
        // the title are not checked.
        val courses = (1..4).map { PackageData("course-$it", "", "Course $it", "by Acme", "", false, 1) }
        var viewAll: Category? = null
        // A bare ComponentActivity hosts the composable on its own, without the app's screens.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val category = Category.Courses("Popular", courses)
        activity.setContent {
            // The second category is empty and must not be drawn at all; the last two callbacks do
            // nothing.
            CategoryListView.CategoryList(listOf(category, Category.Packages("Empty", emptyList())), { viewAll = it }, {}, {})
        }
        // composeTexts lets 100 ms of frames run before it reads.
        val shown = composeTexts(activity.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Popular", "Course 1", "Course 3", "View all")))
        // Course 4 lies beyond the three shown, and the Empty category has no items.
        assertFalse(shown.contains("Course 4") || shown.contains("Empty"))
        tapText(activity.window.decorView, "View all")
        // The view-all callback receives the whole category object, compared here by equality.
        assertEquals(category, viewAll)
    }

    @Test
    fun aLoggedInBuyerGoesToTheOrderScreen() {
        // With checkoutV2 on, a logged-in buyer's tap on a course leads to the order screen.
        server.org().addProperty("checkoutV2", true)
        saveOrg()
        val course = server.store().addItem("courses", "Kotlin Basics", "499")
        val home = home(logIn())
        tapRow(home, "Kotlin Basics")
        val order = shadowOf(home).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, order.component?.className)
        // The order entity carries the item id, the name, and the price string as its subtotal.
        val item = order.getSerializableExtra("ITEM") as ShoppingCartOrderEntity
        assertEquals(listOf(course, "Kotlin Basics", "499"), listOf(item.itemId, item.itemName, item.subTotal))
    }

    @Test
    fun withoutCheckoutV2ACourseIsBoughtOnTheOneStepCheckout() {
        // Without checkoutV2 the one-step checkout opens instead; the price 750 reappears in the
        // total text.
        val course = server.store().addItem("courses", "Kotlin Basics", "750")
        val home = home(logIn())
        tapRow(home, "Kotlin Basics")
        val checkout = Robolectric.buildActivity(SingleClickCheckoutActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("Kotlin Basics", checkout.getBinding().itemTitle.text.toString())
        // The total reads as the label, two spaces, the rupee sign and the price as the server
        // gave it.
        assertEquals("${checkout.getString(R.string.total)}  ₹750", checkout.getBinding().totalText.text.toString())
        (checkout.supportFragmentManager.findFragmentById(R.id.fragment_container) as BillingDetailsFragment2).binding.edtEmail.setText(StoreTestSupport.EMAIL)
        // The tap comes after the billing email is filled in.
        AppTestSupport.tap(checkout.getBinding().checkoutButton)
        // Checkout reaches the server first, so the test waits for the started payment screen.
        AppTestSupport.idleUntil { shadowOf(checkout).peekNextStartedActivity() != null }
        assertEquals(RazorPayActivity::class.java.name, shadowOf(checkout).nextStartedActivity.component?.className)
        // The server recorded exactly one order, unpaid at this point, whose first item is the
        // course id.
        val order = server.checkout().orders().single()
        assertEquals(listOf("unpaid", course), listOf(order.get("status").asString, order.getAsJsonArray("items")[0].asString))
    }

    @Test
    fun aGuestBuyerIsAskedToLogInOrSignUp() {
        // A gateway is set, so the purchase gets as far as the login prompt; the empty-gateway
        // test below shows the other path.
        server.org().addProperty("paymentGateway", "payu")
        saveOrg()
        val course = server.store().addItem("courses", "Kotlin Basics", "499")
        val home = guestHome()
        // The neutral button leads to login and the negative one to sign-up. Each pass taps the
        // row again because a button closes the dialog.
        for ((button, signUp) in listOf(DialogInterface.BUTTON_NEUTRAL to false, DialogInterface.BUTTON_NEGATIVE to true)) {
            tapRow(home, "Kotlin Basics")
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(button).performClick()
            // Lets the button's work run on the main looper before the started intent is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val login = shadowOf(home).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, login.component?.className)
            // The course id travels as sourceId.
            assertEquals(course, login.getStringExtra("sourceId"))
            assertEquals(signUp, login.getBooleanExtra("IS_SIGN_UP", false))
        }
    }

    @Test
    fun withoutAPaymentGatewayNothingIsBought() {
        // An empty gateway string.
        server.org().addProperty("paymentGateway", "")
        saveOrg()
        server.store().addItem("courses", "Kotlin Basics", "499")
        val home = guestHome()
        tapRow(home, "Kotlin Basics")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(home).nextStartedActivity)
        // This dialog is the AppCompat AlertDialog, unlike the framework one in the guest test.
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(alert.isShowing)
        // The dialog's message is the pgmissing string.
        assertEquals(home.getString(R.string.pgmissing), alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }
}
