/*
 * Robolectric tests that drive the home screen against a local API server, started fresh for each
 * test with one user created on it. Each test first shapes server state (organisation JSON, store
 * items, avatars) or the session cart. It then builds the home activity through logIn/home or
 * guestHome and inspects its fragments, bottom navigation and started intents. Organisation edits
 * reach the app only once saveOrg writes the server's org JSON into the session, so every test
 * that edits the org calls it before home is built. Asynchronous results are awaited with an
 * idleUntil condition or a fixed 300 ms of main-looper time.
 */
package com.galridex.reader

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.membership.CommunityFragment
import app.membership.LibraryFragment
import app.membership.LoginRequiredDialog
import app.membership.StoreFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.StoreTestSupport.guestHome
import com.galridex.reader.StoreTestSupport.home
import com.galridex.reader.StoreTestSupport.logIn
import com.galridex.reader.StoreTestSupport.texts
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.fragments.AccountFragment
import com.galridex.reader.fragments.CartSheet
import com.galridex.reader.fragments.ReferNEarnActivity
import com.galridex.reader.fragments.StoreContentFragment
import com.galridex.reader.fragments.WebViewFragment
import com.galridex.reader.home.activities.AffiliateActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home's tabs: the store with its banners and items, library, AI tutor, account, start tabs, the cart bar. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A new server for every test; stop() shuts it down after each one, so no server outlives its
     * test.
     */
    private lateinit var server: apiserver.ApiServer
    private lateinit var userId: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        userId = server.createUser(StoreTestSupport.EMAIL, StoreTestSupport.PASSWORD, "Ann")
    }

    @After fun stop() { server.stop() }

    /**
     * The session the app reads organisation data, currency code and cart from; it is looked up
     * again on each call.
     */
    private fun session() = SessionUtility.getInstance(ApplicationLevel.getInstance())

    /**
     * Copies the server's current org JSON into the session. It is called after the server.org()
     * edits so the saved JSON includes them, and before home is built so the app reads it on
     * start.
     */
    private fun saveOrg() = session().saveOrganisation(server.orgJson(), 1)

    @Test
    fun storeShowsTheBannersAndTheServersItems() {
        // Two banners should give two pager pages and two indicator dots.
        server.org().add("banners", JsonParser.parseString("""[{"image":"https://cdn.example/1.png"},{"image":"https://cdn.example/2.png"}]"""))
        server.org().add("androidOptions", JsonParser.parseString("{}"))
        saveOrg()
        // Only courses are expected on the store list; the eBook added below must not appear.
        val course = server.store().addItem("courses", "Kotlin Basics", "499")
        server.store().item(course).addProperty("galridex:publisher", "Acme")
        // A price of "0" is shown as the free label, while 499 is shown as the currency code, a
        // space, then 499.
        server.store().addItem("courses", "Free Intro", "0")
        server.store().addItem("eBooks", "A Book", "99")
        val home = home(logIn())
        val store = home.supportFragmentManager.fragments.filterIsInstance<StoreFragment>().single()
        assertEquals(2, store.binding.bannerPager.adapter!!.count)
        assertEquals(2, store.binding.dotsLayout.childCount)
        val list = store.childFragmentManager.fragments.filterIsInstance<StoreContentFragment>().single().requireView()
        // Items arrive asynchronously, so the list is read only after the first title has
        // appeared.
        AppTestSupport.idleUntil { texts(list).contains("Kotlin Basics") }
        val shown = texts(list)
        assertTrue(shown.toString(), shown.containsAll(listOf("Kotlin Basics", "Acme", session().organisationCurrencyCode + " 499", "Free Intro", home.getString(R.string.free))))
        assertFalse(shown.contains("A Book"))
    }

    @Test
    fun bottomTabsOpenLibraryAiTutorCommunityAndAccount() {
        // This test relies on avatarLogInPublish plus an avatar published for android_logged_in
        // for the AI tutor tab, and on discussion for the community tab.
        server.org().add("androidOptions", JsonParser.parseString("""{"avatarLogInPublish":true}"""))
        server.org().addProperty("discussion", true)
        saveOrg()
        server.store().addAvatar("Tutor Kim", "tutor-kim", "android_logged_in")
        val home = home(logIn())
        assertEquals("AI Tutor", home.binding.bottomNavigation.menu.findItem(R.id.graphyai).title.toString())
        AppTestSupport.tap(home.findViewById(R.id.library))
        AppTestSupport.idleUntil { home.supportFragmentManager.fragments.any { it is LibraryFragment } }
        assertTrue(home.supportFragmentManager.fragments.any { it is LibraryFragment && it.isAdded })

        AppTestSupport.tap(home.findViewById(R.id.graphyai))
        AppTestSupport.idleUntil { home.supportFragmentManager.fragments.any { it is WebViewFragment } }
        val web = home.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().single().requireView() as WebView
        val app = ApplicationLevel.getInstance()
        // The tutor URL takes the org id, auth token and user id from ApplicationLevel. botUrl is
        // built from the app domain and the avatar slug tutor-kim with only the colon escaped
        // (https%3A//), and the name Tutor Kim becomes Tutor%20Kim.
        assertEquals(
            "https://${server.host()}/readerapi/ai/bot?orgId=${app.orgId}&mobile=mobile&os=android&authToken=${app.authToken}" +
                "&userId=${app.userId}&botUrl=https%3A//${app.domain}/talk/tutor-kim&botName=Tutor%20Kim",
            shadowOf(web).lastLoadedUrl
        )

        AppTestSupport.tap(home.findViewById(R.id.community))
        // Community is checked after a fixed 300 ms of looper time rather than a condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(home.supportFragmentManager.fragments.any { it is CommunityFragment && it.isAdded })

        AppTestSupport.tap(home.findViewById(R.id.account))
        AppTestSupport.idleUntil { home.supportFragmentManager.fragments.any { it is AccountFragment } }
        assertTrue(home.supportFragmentManager.fragments.any { it is AccountFragment && it.isAdded })
    }

    @Test
    fun aGuestWhoTapsTheLibraryIsAskedToLogIn() {
        // A guest home has no logged-in user, so the library tab is expected to open
        // LoginRequiredDialog instead of the library.
        val home = guestHome()
        AppTestSupport.tap(home.findViewById(R.id.library))
        AppTestSupport.idleUntil { home.supportFragmentManager.fragments.any { it is LoginRequiredDialog } }
        assertFalse(home.supportFragmentManager.fragments.any { it is LibraryFragment })
        val dialog = home.supportFragmentManager.fragments.filterIsInstance<LoginRequiredDialog>().single()
        dialog.requireDialog().findViewById<View>(R.id.continue_button).performClick()
        // nextStartedActivity consumes the intent that the dialog's continue button started.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun aGuestWhoIsAskedToLogInForTheLibraryIsBackOnTheStore() {
        val home = guestHome()
        AppTestSupport.tap(home.findViewById(R.id.library))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The tab selection is rolled back: the bottom bar stays on home and the store fragment
        // stays shown.
        assertEquals(R.id.home, home.binding.bottomNavigation.selectedItemId)
        assertTrue(home.supportFragmentManager.fragments.any { it is StoreFragment && it.isAdded && !it.isHidden })
    }

    @Test
    fun goToTabOpensTheScreenItNames() {
        val toHome = logIn()
        // Builds a new home for each call from the logged-in intent plus GO_TO_TAB; a null
        // ORDER_ID is put when no extra is given. peekNextStartedActivity waits without consuming
        // the intent, then nextStartedActivity takes it.
        fun opened(tab: String, extra: String? = null): Intent? {
            val home = home(Intent(toHome).putExtra("GO_TO_TAB", tab).putExtra("ORDER_ID", extra))
            AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
            return shadowOf(home).nextStartedActivity
        }
        val order = opened("ORDER_DETAILS", "order-7")!!
        assertEquals(OrderDetailsActivity::class.java.name, order.component?.className)
        assertEquals("order-7", order.getStringExtra("ORDER_ID"))
        // is_login is expected to be true because the order is opened from a logged-in home.
        assertTrue(order.getBooleanExtra("is_login", false))
        assertEquals(AffiliateActivity::class.java.name, opened("AFFILIATE")!!.component?.className)
        assertEquals(ReferNEarnActivity::class.java.name, opened("REFERRERS")!!.component?.className)
        // LIBRARY starts no activity; it only selects the library tab, so the wait is on the
        // selected item.
        val library = home(Intent(toHome).putExtra("GO_TO_TAB", "LIBRARY"))
        AppTestSupport.idleUntil { library.binding.bottomNavigation.selectedItemId == R.id.library }
        assertEquals(R.id.library, library.binding.bottomNavigation.selectedItemId)
    }

    @Test
    fun cartBarShowsTheCountAndTotalAndOpensTheCart() {
        // Cart entries need only an id, a name and a subtotal here; the name doubles as the id.
        fun item(name: String, price: String) = ShoppingCartOrderEntity().apply {
            itemId = name
            itemName = name
            subTotal = price
        }
        val toHome = logIn()
        session().addToShoppingCart(item("Kotlin Basics", "640"))
        session().addToShoppingCart(item("Java Intro", "275.5"))
        // The cart is filled before home is built, so the cart bar is expected to show on
        // creation.
        val home = home(toHome)
        assertEquals(View.VISIBLE, home.binding.cartLayout.visibility)
        assertEquals(home.getString(R.string.items_count, 2), home.binding.cartTitleText.text.toString())
        // 640 + 275.5 = 915.5, placed right after the currency code with no space, unlike the
        // store's prices.
        assertEquals(session().organisationCurrencyCode + "915.5", home.binding.cartTotalText.text.toString())
        AppTestSupport.tap(home.binding.checkoutButton)
        AppTestSupport.idleUntil { home.supportFragmentManager.fragments.any { it is CartSheet } }
        assertTrue(home.supportFragmentManager.fragments.any { it is CartSheet && it.isAdded })
        // Dismisses the open sheet through CartSheet's static instance before the test ends.
        CartSheet.instance.dismissNow()
    }
}
