/*
 * Drives the order details screen of checkout v2 under Robolectric against the test's API server,
 * for a one-item course order and a monthly membership order. Each test either logs in or fills in
 * guest details, builds OrderDetailsActivity with the cart item as the ITEM extra, and taps
 * checkout. The assertions then read the started intent and the server's saved users, orders and
 * library. start() must run first: it turns on checkoutV2 and saves the organisation into the
 * session, so every screen built afterwards sees the flag. Tests that change org properties save
 * the organisation again before they build a screen.
 */
package com.galridex.reader

import android.content.Intent
import android.view.View
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.CheckoutV2PostPaymentActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.activity.RazorPayActivity
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.fragments.BillingDetailsFragment2
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.SessionUtility
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The one-item checkout (order details with the buyer's personal details) and the post-payment onboarding. */
@RunWith(RobolectricTestRunner::class)
class OrderCheckoutTest {
    /**
     * An empty compose rule hosts no content of its own; it lets the tests find and click nodes in
     * the compose views that the activities set, such as the account chooser.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Started fresh in start() and stopped in stop(); every helper reads or changes it.
     */
    private lateinit var server: apiserver.ApiServer
    /**
     * The user id that createUser returns for the account that logs in; orders and library entries
     * are compared against it.
     */
    private lateinit var ann: String
    /** The course the order screen sells (its id in the store). */
    private lateinit var algebra: String
    /**
     * Getters rather than stored values, so each use reads the current application singleton and
     * the session bound to it.
     */
    private val app get() = ApplicationLevel.getInstance()
    private val session get() = SessionUtility.getInstance(app)

    /**
     * Runs before every test; the FREE code registered here is the one applyFreeCode enters to
     * bring a total down to ₹0.
     */
    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        // The flag is set on the server's org before saveOrganisation copies the org JSON into the
        // session; swapping these two lines would leave the session without the flag.
        server.org().addProperty("checkoutV2", true)
        session.saveOrganisation(server.orgJson(), 1)
        server.checkout().addPromoCode("FREE", 100.0, 10000.0, false)
    }

    /** The order screens opened; their compositions (the email chooser) must not outlive the test. */
    private val screens = ArrayList<ActivityController<OrderDetailsActivity>>()

    /**
     * Pauses, stops and destroys every order screen recorded in screens, then stops the server.
     */
    @After fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    private fun logIn() = AppTestSupport.logIn("ann@example.com", "s3cret!")

    /** The order screen for a course the server sells, opened as the store's purchase flow opens it. */
    private fun orderScreen(): OrderDetailsActivity {
        // Adds the course to the store on each call and keeps its id, which the item JSON and
        // itemId carry so the created order can be matched to it.
        algebra = server.store().addItem("courses", "Algebra", "499")
        // The cart entity as the purchase flow passes it: a subtotal and mrp of 499.0 give the
        // ₹499 total that the first test reads, and no signature is required.
        val item = ShoppingCartOrderEntity().apply {
            itemJsonObject = """{"_id":"$algebra","title":"Algebra","type":"courses","price":499.0}"""
            itemId = algebra
            itemName = "Algebra"
            title = "Algebra"
            itemType = "courses"
            setSubTotal("499.0")
            mrp = "499.0"
            setSignRequired(false)
        }
        // The extras name the payment gateway and the INR currency; the ₹ symbol is what appears
        // in the total text.
        val intent = Intent(app, OrderDetailsActivity::class.java).putExtra("ITEM", item)
            .putExtra("PAYMENT_GATEWAY", "razorpay").putExtra("currency_code", "INR").putExtra("CURRENCY_SYMBOL", "₹")
        // setup() takes the activity through create, start and resume; the controller is recorded
        // in screens so that stop() can tear it down.
        return Robolectric.buildActivity(OrderDetailsActivity::class.java, intent).setup().also { screens.add(it) }.get()
    }

    /** The order screen of the school's monthly membership, as CheckoutHelper opens it. */
    private fun membershipOrderScreen(): OrderDetailsActivity {
        // Registers the membership and its single monthly plan on the server before the screen
        // opens, so the order can be matched to the plan.
        server.checkout().setMembership(com.google.gson.JsonParser.parseString(
            """{"id":"club","title":"Club","currency":"INR","subscriptions":[{"subscriptionRecurPeriod":"monthly",
               "subscriptionAmount":299.0,"paymentGateway":"razorpay","enabled":true}]}""").asJsonObject)
        // Marked as a membership by both category and courseType, with the plan id club and a
        // 299.0 subtotal.
        val item = ShoppingCartOrderEntity().apply {
            itemJsonObject = """{"type":"membership","id":"club","title":"Club","price":299.0,"recurPeriod":"monthly"}"""
            itemId = "club"
            category = "membership"
            courseType = "membership"
            setSubTotal("299.0")
        }
        val intent = Intent(app, OrderDetailsActivity::class.java).putExtra("ITEM", item)
            .putExtra("PAYMENT_GATEWAY", "razorpay").putExtra("currency_code", "INR").putExtra("CURRENCY_SYMBOL", "₹")
        return Robolectric.buildActivity(OrderDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * Enters FREE and waits until the total text ends in ₹0; tests that expect the post-payment
     * screen instead of payment call this before checking out.
     */
    private fun applyFreeCode(order: OrderDetailsActivity) {
        order.getBinding().promoCodeInput.setText("FREE")
        order.getBinding().applyPromoButton.performClick()
        AppTestSupport.idleUntil { order.getBinding().totalText.text.endsWith("₹0") }
    }

    /**
     * The binding of the billing details fragment hosted in fragment_container; the cast fails if
     * a different fragment is there.
     */
    private fun details(order: OrderDetailsActivity) =
        (order.supportFragmentManager.findFragmentById(R.id.fragment_container) as BillingDetailsFragment2).binding

    /** Fills the guest's personal details: name, email, phone and a state. */
    private fun fillGuestDetails(order: OrderDetailsActivity, email: String, phone: String) {
        val details = details(order)
        details.edtEmail.setText(email)
        details.edtPhoneNumber.setText(phone)
        // Chooses the second entry of state_list without filtering the dropdown.
        details.stateActv.setText(order.resources.getStringArray(R.array.state_list)[1], false)
        // With email, phone and state filled in but no name yet, checkout must still be disabled;
        // the name typed next is what completes the form.
        assertFalse(order.getBinding().checkoutButton.isEnabled)
        details.edtName.setText("Dan")
    }

    /**
     * Waits for one of two outcomes: a started activity (payment or post-payment), or the compose
     * view becoming visible (the chooser shown when the phone has several accounts).
     */
    private fun checkout(order: OrderDetailsActivity) {
        assertTrue(order.getBinding().checkoutButton.isEnabled)
        AppTestSupport.tap(order.getBinding().checkoutButton)
        AppTestSupport.idleUntil { shadowOf(order).peekNextStartedActivity() != null || order.getBinding().composeView.visibility == View.VISIBLE }
    }

    @Test
    fun theOneItemCheckoutSavesTheProfileAndCreatesTheOrder() {
        // Logged in, the name is prefilled from the profile, but checkout stays disabled until the
        // email is typed.
        logIn()
        val order = orderScreen()
        assertEquals("Algebra", order.getBinding().itemTitle.text.toString())
        // The expected text is the total label and ₹499 joined by two spaces.
        assertEquals("${order.getString(R.string.total)}  ₹499", order.getBinding().totalText.text.toString())
        val details = details(order)
        assertEquals("Ann", details.edtName.text.toString())
        assertFalse(order.getBinding().checkoutButton.isEnabled)
        details.edtEmail.setText("ann@example.com")
        checkout(order)
        val next = shadowOf(order).nextStartedActivity
        assertEquals(RazorPayActivity::class.java.name, next.component?.className)
        // Checkout saves the profile on the server, including the checkout flag and a gstState of
        // Outside India, even though this test never sets the state field.
        val saved = server.userByEmail("ann@example.com")
        assertTrue(saved.get("checkout").asBoolean)
        assertEquals("Outside India", saved.get("gstState").asString)
        // single() fails unless exactly one order was created; its id must equal the ORDER_ID
        // extra passed to the payment screen, and the order belongs to the logged-in user and is
        // still unpaid.
        val created = server.checkout().orders().single()
        assertEquals(next.getStringExtra("ORDER_ID"), created.get("orderId").asString)
        assertEquals(ann, created.get("userId").asString)
        assertEquals("unpaid", created.get("status").asString)
    }

    @Test
    fun aGuestPicksWhichAccountOfTheirPhoneTheOrderIsFor() {
        // Two accounts share the number the guest types (9876543210, stored as +919876543210), and
        // the guest's email matches neither account, so checkout shows the chooser.
        server.createUser("bob@example.com", "pw1", "Bob")
        val cara = server.createUser("cara@example.com", "pw2", "Cara")
        server.setPhone("bob@example.com", "+919876543210")
        server.setPhone("cara@example.com", "+919876543210")
        val order = orderScreen()
        fillGuestDetails(order, "dan@example.com", "9876543210")
        checkout(order)
        // Choosing an account and confirming with use_this_email resumes checkout; the order then
        // belongs to the chosen account.
        compose.onNodeWithText("cara@example.com").performClick()
        compose.onNodeWithText(order.getString(R.string.use_this_email)).performClick()
        AppTestSupport.idleUntil { shadowOf(order).peekNextStartedActivity() != null }
        assertEquals(RazorPayActivity::class.java.name, shadowOf(order).nextStartedActivity.component?.className)
        assertEquals(cara, server.checkout().orders().single().get("userId").asString)
    }

    @Test
    fun aLoggedInMemberGoesOnToTheCommunity() {
        // The community flag must reach the session before the screen is built.
        server.org().addProperty("orgCommunityEnabled", true)
        session.saveOrganisation(server.orgJson(), 1)
        logIn()
        val order = membershipOrderScreen()
        applyFreeCode(order)
        details(order).edtEmail.setText("ann@example.com")
        checkout(order)
        // With the free code the total is zero, so checkout skips payment and opens the
        // post-payment screen with the community flag set; the membership id is now in the buyer's
        // library.
        val next = shadowOf(order).nextStartedActivity
        assertEquals(CheckoutV2PostPaymentActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(IntentKeys.communityCheckoutKey(), false))
        assertEquals(listOf("club"), server.library().library(ann))

        // Built from the same intent; for a logged-in buyer, btn_login reads open_community and
        // opens home on the COMMUNITY_CHAT tab.
        val done = Robolectric.buildActivity(CheckoutV2PostPaymentActivity::class.java, next).setup().get()
        val button = done.findViewById<android.widget.Button>(R.id.btn_login)
        assertEquals(done.getString(R.string.open_community), button.text.toString())
        AppTestSupport.tap(button)
        val home = shadowOf(done).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals("COMMUNITY_CHAT", home.getStringExtra("GO_TO_TAB"))
    }

    @Test
    fun aGuestMemberWithAnAccountLogsInOnTheWayToTheCommunity() {
        server.org().addProperty("orgCommunityEnabled", true)
        session.saveOrganisation(server.orgJson(), 1)
        val order = membershipOrderScreen()
        applyFreeCode(order)
        // The guest uses the email of an existing account, so the post-payment button leads to
        // LoginActivity, which carries the COMMUNITY_CHAT destination for after login.
        fillGuestDetails(order, "ann@example.com", "9812345678")
        checkout(order)
        val next = shadowOf(order).nextStartedActivity
        assertEquals(CheckoutV2PostPaymentActivity::class.java.name, next.component?.className)

        val done = Robolectric.buildActivity(CheckoutV2PostPaymentActivity::class.java, next).setup().get()
        AppTestSupport.tap(done.findViewById(R.id.btn_login))
        val login = shadowOf(done).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals("COMMUNITY_CHAT", login.getStringExtra("GO_TO_TAB"))
    }

    @Test
    fun aNewBuyerIsLoggedInWithTheOrdersPasswordAndVerifiesTheirPhone() {
        // Phone is set as the primary field and IN is saved as the country code; the number entry
        // appears on the post-payment screen, and the number is sent with +91.
        server.org().addProperty("primaryFieldPhone", true)
        session.saveOrganisation(server.orgJson(), 1)
        session.saveCountryCode("IN")
        val order = orderScreen()
        applyFreeCode(order)
        fillGuestDetails(order, "dan@example.com", "9812345678")
        checkout(order)
        val next = shadowOf(order).nextStartedActivity
        assertEquals(CheckoutV2PostPaymentActivity::class.java.name, next.component?.className)
        // Checkout created a new account for the guest email, and the course is in that account's
        // library.
        val dan = server.userByEmail("dan@example.com")
        assertEquals(listOf(algebra), server.library().library(dan.get("userId").asString))

        val done = Robolectric.buildActivity(CheckoutV2PostPaymentActivity::class.java, next).setup().get()
        // By the time the number entry shows, building the post-payment screen has logged the new
        // buyer in, as the session and app.userId confirm.
        AppTestSupport.idleUntil { done.findViewById<View>(R.id.layout_number_entry).visibility == View.VISIBLE }
        assertTrue(session.isLoggedIn)
        assertEquals(dan.get("userId").asString, app.userId)
        // Next sends an OTP to +919812345678 and opens the OTP screen for that number.
        AppTestSupport.tap(done.findViewById(R.id.btn_login_phone_number_next))
        AppTestSupport.idleUntil { shadowOf(done).peekNextStartedActivity() != null }
        val verify = shadowOf(done).nextStartedActivity
        assertEquals(EmailPhoneLoginActivity::class.java.name, verify.component?.className)
        assertEquals("+919812345678", verify.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW"))
        assertTrue(server.lastOtpFor("+919812345678") != null)
    }
}
