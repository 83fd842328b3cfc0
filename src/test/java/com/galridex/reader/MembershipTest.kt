/*
 * Tests membership checkout under Robolectric against an in-process API server seeded with one
 * user and one membership, which has a monthly and a discounted yearly subscription. The plans
 * dialog is reached from a locked community fragment and shows prices derived from those
 * subscriptions. When the user is logged in, choosing a plan starts billing at once. A guest's
 * choice waits in the shared subscription value until a later login, so that value is reset after
 * every test. A final test binds the pricing plan adapter in a bare RecyclerView to check the card
 * text for recurring and instalment plans and how the selection moves.
 */
package com.galridex.reader

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.PricingPlanAdapter
import app.membership.CommunityLockedFragment
import app.membership.MembershipPlanDialog
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.entities.ProductVariantOld
import com.galridex.reader.entities.Subscription
import com.galridex.reader.fragments.PlanSelectionListener
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.subscription
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Membership plans: listed from the server, chosen, and checked out (also after a login); pricing plan cards. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    private lateinit var server: apiserver.ApiServer
    private val app get() = ApplicationLevel.getInstance()

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser("ann@example.com", "s3cret!", "Ann")
        // Monthly at 299.0, and yearly at 2400.0 with a 25% discount to 1800.0; there is no
        // quarterly subscription.
        server.checkout().setMembership(JsonParser.parseString(
            """{"id":"club","title":"Club","currency":"INR","benefits":["Live classes"],"subscriptions":[
               {"subscriptionRecurPeriod":"monthly","subscriptionInterval":1,"subscriptionAmount":299.0,"paymentGateway":"razorpay","subscriptionPlanId":"plan_m","enabled":true},
               {"subscriptionRecurPeriod":"yearly","subscriptionInterval":1,"subscriptionAmount":2400.0,"subscriptionDiscount":25.0,
                "subscriptionDiscountedAmount":1800.0,"paymentGateway":"razorpay","subscriptionPlanId":"plan_y","enabled":true}]}""").asJsonObject)
    }

    @After fun stop() {
        // subscription is top-level shared state that a guest's choice can leave set, so it is
        // cleared to keep it out of the next test.
        subscription = null
        server.stop()
    }

    private fun logIn() = AppTestSupport.logIn("ann@example.com", "s3cret!")

    /** The locked community on [home]; its button opens the plans, once they have arrived from the server. */
    private fun plans(home: HomeActivity): View {
        // commitNow attaches the fragment and creates its view synchronously, so its become-member
        // button can be found at once.
        home.supportFragmentManager.beginTransaction().add(R.id.frame_container, CommunityLockedFragment()).commitNow()
        AppTestSupport.tap(home.findViewById(R.id.become_member_button))
        // The dialog shows its content view only after the plans arrive from the server, so the
        // wait is on that visibility and not on the dialog merely existing.
        AppTestSupport.idleUntil {
            home.supportFragmentManager.fragments.filterIsInstance<MembershipPlanDialog>().firstOrNull()
                ?.view?.findViewById<View>(R.id.content_view)?.visibility == View.VISIBLE
        }
        // single() requires exactly one plans dialog.
        return home.supportFragmentManager.fragments.filterIsInstance<MembershipPlanDialog>().single().requireView()
    }

    /**
     * Reads the text of the TextView child with the given id as a String.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aChosenPlanGoesToCheckoutWithItsItem() {
        val home = Robolectric.buildActivity(HomeActivity::class.java, logIn()).setup().get()
        val plans = plans(home)
        assertEquals("Club", plans.text(R.id.membership_title))
        assertEquals("₹299.0", plans.text(R.id.monthly_price))
        // Yearly prices are shown per month: 2400.0 / 12 = 200.0, and the discounted 1800.0 / 12 =
        // 150.0, whose expected text ends in a space.
        assertEquals("₹200.0", plans.text(R.id.yearly_price))
        assertEquals("₹150.0 ", plans.text(R.id.yearly_discounted_price))
        // The membership has no quarterly subscription, so its card is hidden.
        assertEquals(View.GONE, plans.findViewById<View>(R.id.quarterly_card).visibility)

        // Tapping the yearly card while logged in starts billing at once.
        AppTestSupport.tap(plans.findViewById(R.id.yearly_card))
        val next = shadowOf(home).nextStartedActivity
        assertEquals(BillingDetailsActivity::class.java.name, next.component?.className)
        @Suppress("DEPRECATION") val item = next.getSerializableExtra("ITEM") as BookEntity
        // The membership id and the discounted yearly amount travel as a BookEntity, so the price
        // is 1800.0, not 2400.0.
        assertEquals("club", item.bookId)
        assertEquals("1800.0", item.price)
        @Suppress("DEPRECATION")
        assertEquals("yearly", next.getParcelableExtra<Subscription>(IntentKeys.subscriptionDetailsKey)!!.subscriptionRecurPeriod)
    }

    @Test
    fun aPlanChosenBeforeLoginIsCheckedOutAfterIt() {
        val guestHome = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // For a guest the tap only shows the login toast and starts nothing.
        AppTestSupport.tap(plans(guestHome).findViewById(R.id.monthly_card))
        assertEquals(guestHome.getString(R.string.login_alert_on_checkout), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(guestHome).nextStartedActivity)

        // After login, home itself starts billing for the monthly plan chosen earlier, so the test
        // only waits for it.
        val home = Robolectric.buildActivity(HomeActivity::class.java, logIn()).setup().get()
        AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val next = shadowOf(home).nextStartedActivity
        assertEquals(BillingDetailsActivity::class.java.name, next.component?.className)
        @Suppress("DEPRECATION") val item = next.getSerializableExtra("ITEM") as BookEntity
        assertEquals("299.0", item.price)
        // The choice held for after login is expected to be cleared once checkout starts.
        assertNull(subscription)
    }

    @Test
    fun pricingPlanCardsShowThePriceTheirTypeAsksForAndSelectOne() {
        // Two variants: a recurring monthly plan with a seven-day trial, and an instalment plan of
        // three monthly payments of 1000 with a one-time price of 3000.
        val variants = Gson().fromJson(
            """[{"id":"p1","productType":"Monthly access","validityVariants":[{"label":"Every month","price":"499",
                 "pricingPlanType":"RECURRING","freeTrial":true,"trialDays":7,"setupFee":"0"}]},
                {"id":"p2","productType":"Full course","validityVariants":[{"label":"3 payments","price":"1000",
                 "pricingPlanType":"INSTALMENT","recurPeriod":"monthly","totalPayments":3,"oneTimePrice":"3000"}]}]""",
            Array<ProductVariantOld>::class.java)
        val home = Robolectric.buildActivity(HomeActivity::class.java, logIn()).setup().get()
        val chosen = ArrayList<ProductVariantOld>()
        val list = RecyclerView(home).apply {
            layoutManager = LinearLayoutManager(home)
            // arrayListOf(*variants) copies the array into a new list but keeps the same variant
            // objects, so selection flags set by the adapter show on variants.
            adapter = PricingPlanAdapter(home, arrayListOf(*variants), "₹", object : PlanSelectionListener {
                override fun onPlanSelected(plan: ProductVariantOld) { chosen.add(plan) }
            }, "")
            // Measuring the list and laying it out at 1000 by 2000 makes it create and bind both
            // cards, so getChildAt can reach them without attaching the list to a window.
            measure(0, 0)
            layout(0, 0, 1000, 2000)
        }
        val recurring = list.getChildAt(0)
        val instalment = list.getChildAt(1)
        // The recurring plan shows its price per month, and the trial label is visible for the
        // plan whose freeTrial is true.
        assertEquals("₹499/ month", recurring.text(R.id.plan_details_textview))
        assertEquals(View.VISIBLE, recurring.findViewById<View>(R.id.free_trial_label).visibility)
        // The instalment plan shows the payment times the count, 1000 x 3 months, and a total of
        // 3000.
        assertEquals("₹1000 x 3 months", instalment.text(R.id.plan_details_textview))
        assertEquals("${home.getString(R.string.total)}: ₹3000", instalment.text(R.id.plan_total_amount))
        // The first plan is selected before any tap.
        assertTrue(variants[0].isSelected)

        // Clicking a card reports that plan to the listener and moves the selection to it alone.
        instalment.performClick()
        assertEquals(listOf("p2"), chosen.map { it.id })
        assertTrue(variants[1].isSelected && !variants[0].isSelected)
    }
}
