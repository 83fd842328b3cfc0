/*
 * Drives the checkout screens under Robolectric against a local API server that is started fresh
 * for each test. An item goes into the cart from home, the shared cart sheet hands it to billing,
 * and the billing activity shows the form fragment and then the payment fragment. The helpers
 * build on each other: billing() reaches the form, paymentStep() picks the state and waits for the
 * payment step to finish loading, and payment()/total() read that step's views. Each test seeds
 * the server's organisation, store, credits or codes before opening any screen. It saves the
 * organisation into the session whenever the app must see a changed setting. Results are checked
 * both on screen and in the server's orders, uploads and library.
 */
package com.galridex.reader

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.os.Looper
import java.time.Duration
import com.galridex.reader.fragments.TransactionFilterSheet
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.activity.PayuActivity
import com.galridex.reader.activity.PostPaymentActivity
import androidx.appcompat.app.AlertDialog
import com.canhub.cropper.CropImageActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.fragments.CartSheet
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.CartUtility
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The cart and its checkout: the cart sheet, billing details, promo codes and credits, paying. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    /**
     * Started anew in start() and stopped in stop(), so no store items, orders or users carry over
     * from one test to the next.
     */
    private lateinit var server: apiserver.ApiServer
    /**
     * The id the server returned for the test user; credits, library lookups and the signed
     * payment string below are keyed by it.
     */
    private lateinit var ann: String
    /**
     * Getters, not stored values: each read fetches the current application and session
     * singletons.
     */
    private val app get() = ApplicationLevel.getInstance()
    private val session get() = SessionUtility.getInstance(app)

    /**
     * The server must be up before the user can be created on it.
     */
    @Before fun start() {
        server = AppTestSupport.startServer()
        AppTestSupport.startFacebookSdk()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
    }

    @After fun stop() {
        // the cart sheet is one shared instance: it must not stay attached to this test's screen
        if (CartSheet.instance.isAdded) CartSheet.instance.dismissNow()
        server.stop()
    }

    /** Logs Ann in with her password; home as it opens after the login. */
    private fun home(): HomeActivity = homeController().get()

    /**
     * Logs in through AppTestSupport and runs home up to resumed; tests that pause and resume home
     * keep this controller instead of calling home().
     */
    private fun homeController(): ActivityController<HomeActivity> =
        Robolectric.buildActivity(HomeActivity::class.java, AppTestSupport.logIn("ann@example.com", "s3cret!")).setup()

    /** A course the store sells, as the store hands it to the cart. */
    private fun course(title: String, price: Double) = BookEntity().apply {
        // The id comes from the store, and the same id goes into the JSON the cart reads, so cart
        // entries and server orders refer to the store's item.
        bookId = server.store().addItem("courses", title, price.toString())
        // The price is written without quotes, so 499.0 appears in the JSON as a number.
        bookJsonObject = """{"_id":"$bookId","title":"$title","type":"courses","price":$price}"""
        this.title = title
        // Price and mrp hold the same text, e.g. "499.0" for 499.0.
        this.price = price.toString()
        mrp = price.toString()
        productType = "courses"
        category = "course"
    }

    /**
     * Depth-first search for the first TextView whose whole text equals [text], hidden views
     * included; returns null when nothing matches.
     */
    private fun View.findText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** The row of the billing form's field [key] (its error view is tagged with the key). */
    private fun field(form: ViewGroup, key: String) = form.findViewWithTag<View>("tag_$key").parent as ViewGroup

    /** Puts [item] in the cart from home and goes on from the cart sheet to billing. */
    private fun billing(home: HomeActivity, item: BookEntity): BillingDetailsActivity {
        // Adding to the cart shows the shared cart sheet, which is why the next line waits on that
        // single instance.
        CartUtility.addToCart(item, home, false)
        AppTestSupport.idleUntil { CartSheet.instance.isResumed }
        // The checkout button is found by its label, so its text must equal the string resource
        // exactly; !! fails the test when it is missing.
        CartSheet.instance.requireView().findText(home.getString(R.string.checkout))!!.performClick()
        // Robolectric only records the started intent, so the billing activity is built from that
        // intent by hand.
        AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(BillingDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun aPaidItemGoesIntoTheCartAndHomesCartBar() {
        // The controller is kept because the cart bar is read only after home has been paused and
        // resumed.
        val controller = homeController()
        val home = controller.get()
        val algebra = course("Algebra", 499.0)
        CartUtility.addToCart(algebra, home, false)
        AppTestSupport.idleUntil { CartSheet.instance.isResumed }
        val sheet = CartSheet.instance.requireView()
        // Rows read as title, two spaces, the rupee sign and the price as Double text: 499.0 gives
        // "Algebra  ₹499.0".
        assertNotNull(sheet.findText("Algebra  ₹499.0"))
        assertNotNull(sheet.findText("${home.getString(R.string.total)}  ₹499.0"))
        // The session's cart stores item ids; after one add it holds exactly this item's id.
        assertEquals(listOf(algebra.bookId), session.shoppingCartList.map { it.itemId })

        CartSheet.instance.dismissNow()
        controller.pause().resume()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cart_layout).visibility)
        assertEquals("Algebra", home.findViewById<TextView>(R.id.cart_title_text).text.toString())

        // the cart bar opens the sheet again, where the item is removed
        home.findViewById<View>(R.id.checkout_button).performClick()
        // The checkout button on home's cart bar opens the same shared sheet instance again.
        AppTestSupport.idleUntil { CartSheet.instance.isResumed }
        CartSheet.instance.requireView().findText(home.getString(R.string.remove))!!.performClick()
        // Removing empties the session cart at once, and the sheet's total drops to ₹0.0.
        assertTrue(session.shoppingCartList.isEmpty())
        assertNotNull(CartSheet.instance.requireView().findText("${home.getString(R.string.total)}  ₹0.0"))
        CartSheet.instance.dismissNow()
        controller.pause().resume()
        // With the cart empty, the bar is gone after the next resume.
        assertEquals(View.GONE, home.findViewById<View>(R.id.cart_layout).visibility)
    }

    @Test
    fun billingDetailsAskTheSchoolsFieldsAndCheckTheGstin() {
        // Two required, validated fields from the organisation, a text field and a file field; the
        // form labels each required field with a trailing asterisk.
        server.org().add("fields", JsonParser.parseString(
            """[{"key":"company","type":"text","label":"Company","required":true,"isValidated":true},
                {"key":"idProof","type":"file","label":"ID proof","required":true,"isValidated":true}]""") as JsonArray)
        server.org().add("userProfileFields", JsonParser.parseString("""[{"name":"idProof","label":"ID proof","type":"file"}]""") as JsonArray)
        server.org().addProperty("invoiceUserGSTSupport", true)
        // The form reads the session's copy of the organisation, so the changed JSON is saved
        // before billing opens.
        session.saveOrganisation(server.orgJson(), 1)
        val billing = billing(home(), course("Algebra", 499.0))
        val form = billing.billingFragment!!.binding
        assertNotNull(form.llMain.findText("Company*"))
        assertNotNull(form.llMain.findText("ID proof*"))
        // an INR checkout asks for the GST state
        assertEquals(View.VISIBLE, form.stateLayout.visibility)

        // continuing with the required company empty and no state chosen shows their errors and stays
        AppTestSupport.tap(form.continueButton)
        // The error view tagged with the field's key turns visible.
        assertEquals(View.VISIBLE, form.llMain.findViewWithTag<View>("tag_company").visibility)
        assertEquals(View.VISIBLE, form.stateError.visibility)
        // No payment fragment means the form refused to continue.
        assertNull(billing.paymentFragment)
        // Any entry of state_list will do; index 3 is used here and in paymentStep.
        val state = billing.resources.getStringArray(R.array.state_list)[3]
        // setText with filtering off sets the choice without opening the dropdown.
        form.stateDropdown.setText(state, false)

        // the ID proof: Gallery, a picked picture, the cropped result, uploaded to the server
        field(form.llMain, "idProof").findViewById<View>(R.id.card).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // A 40 by 40 blue PNG in the cache directory is the picture the gallery returns.
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Item 1 of the dialog started a gallery request; its result carries the file's URI and
        // leads on to a crop request.
        val gallery = shadowOf(billing).nextStartedActivityForResult
        shadowOf(billing).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The cropper's output URI is read from its own intent, and the picture is copied there
        // before the crop result comes back.
        val crop = shadowOf(billing).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val cropped = crop.intent.getParcelableExtra<Uri>(CropImageActivity.EXTRA_OUTPUT)!!
        picked.copyTo(File(cropped.path!!), overwrite = true)
        shadowOf(billing).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(CropImageActivity.EXTRA_OUTPUT, cropped))
        // The upload runs asynchronously; when it is done, the form data holds the server's file
        // reference under the field key, and the server can resolve that reference.
        AppTestSupport.idleUntil { billing.billingFragment!!.formData.has("idProof") }
        assertNotNull(server.uploadedFile(billing.billingFragment!!.formData.getString("idProof")))

        // a malformed GSTIN shows the GST error; a valid one goes on to the payment step
        field(form.llMain, "company").findViewById<EditText>(R.id.edt).setText("Acme")
        // Ticking GST shows the GSTIN and company fields that the next lines fill in.
        form.gstCheckbox.performClick()
        // The test expects this GSTIN to be refused with the valid_gstin_alert toast and the one
        // further down to be accepted.
        form.gstinEdit.setText("22ABCDE1234F1Z5")
        form.companyNameEdit.setText("Acme")
        form.companyAddressEdit.setText("1 Main Road, Pune")
        AppTestSupport.tap(form.continueButton)
        assertEquals(billing.getString(R.string.valid_gstin_alert), ShadowToast.getTextOfLatestToast())
        assertNull(billing.paymentFragment)
        form.gstinEdit.setText("22ABCDE1234F1ZA")
        AppTestSupport.tap(form.continueButton)
        // Success shows as the payment fragment reaching resumed.
        AppTestSupport.idleUntil { billing.paymentFragment?.isResumed == true }
        // one step at a time: the billing form is gone under the payment step
        assertFalse(form.continueButton.isShown)
        // Continuing saved the company and the chosen state into the session's user JSON.
        assertEquals("Acme", session.getUserJsonString("company"))
        assertEquals(state, session.getUserJsonString("gstState"))
    }

    /** Billing with the cart's [item], on to the payment step once its credits and codes have arrived. */
    private fun paymentStep(item: BookEntity): BillingDetailsActivity {
        // Reaches billing with no organisation fields, so the GST state is the only thing needed
        // before continuing.
        val billing = billing(home(), item)
        billing.billingFragment!!.binding.stateDropdown.setText(billing.resources.getStringArray(R.array.state_list)[3], false)
        AppTestSupport.tap(billing.billingFragment!!.binding.continueButton)
        // Also waits for the progress bar to disappear, so that totals and credits are read only
        // after the payment step has finished loading.
        AppTestSupport.idleUntil { billing.paymentFragment?.isResumed == true && billing.payment<View>(R.id.progress_bar).visibility == View.GONE }
        return billing
    }

    @Test
    fun backFromThePaymentStepShowsTheFormAsTheUserLeftIt() {
        val billing = paymentStep(course("Algebra", 499.0))
        val form = billing.billingFragment!!.binding
        // Back from the payment step returns to the form with the chosen state still set; later,
        // one back leaves payment and the next back finishes the activity.
        billing.onBackPressed()
        // The fragment change that back triggers runs on the main looper, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(form.continueButton.isShown)
        assertEquals(billing.resources.getStringArray(R.array.state_list)[3], form.stateDropdown.text.toString())
        AppTestSupport.tap(form.continueButton)
        AppTestSupport.idleUntil { billing.payment<View>(R.id.total_text).isShown }
        assertFalse(form.continueButton.isShown)
        billing.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        billing.onBackPressed()
        assertTrue(billing.isFinishing)
    }

    /**
     * Throws when the payment step is not showing, which fails the calling test.
     */
    private fun <T : View> BillingDetailsActivity.payment(id: Int): T = paymentFragment!!.requireView().findViewById(id)

    /**
     * The total exactly as shown, e.g. "₹399.0".
     */
    private fun BillingDetailsActivity.total() = payment<TextView>(R.id.total_text).text.toString()

    /** Opens the promo code sheet of the payment step. */
    private fun promoSheet(billing: BillingDetailsActivity): ViewGroup {
        AppTestSupport.tap(billing.payment(R.id.apply_promo_button))
        // The promo sheet is found by this tag; the second lookup returns the same resumed
        // fragment.
        AppTestSupport.idleUntil { billing.supportFragmentManager.findFragmentByTag("tag_sheet_transaction_fragment")?.isResumed == true }
        // Its children are read by position: 0 is the code field, 1 the apply button, 2 the list
        // of codes.
        return billing.supportFragmentManager.findFragmentByTag("tag_sheet_transaction_fragment")!!.requireView() as ViewGroup
    }

    @Test
    fun promoCodesAndCreditsGiveTheTotalTheServerComputes() {
        // Promo codes are offered only with this setting on, saved to the session before billing
        // opens.
        server.org().addProperty("promoCodeSupport", true)
        session.saveOrganisation(server.orgJson(), 1)
        // SAVE10 is current, while OLD is flagged with true and the server answers it as expired.
        server.checkout().addPromoCode("SAVE10", 10.0, 100.0, false)
        server.checkout().addPromoCode("OLD", 50.0, 500.0, true)
        // These credits show as ₹100.0 and come off the 499 price: 499 − 100 = ₹399.0.
        server.checkout().setCredits(ann, 10.0, 10.0)
        val billing = paymentStep(course("Algebra", 499.0))
        assertEquals(View.VISIBLE, billing.payment<View>(R.id.promo_code_layout).visibility)
        assertEquals("₹100.0", billing.payment<TextView>(R.id.credits_value_text).text.toString())
        assertEquals("₹399.0", billing.total())

        // an expired code shows the server's reason, and the total stays
        val sheet = promoSheet(billing)
        (sheet.getChildAt(0) as EditText).setText("OLD")
        sheet.getChildAt(1).performClick()
        // The server's reason reaches the user as a toast, so the wait ends at the first toast.
        AppTestSupport.idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("This promo code has expired", ShadowToast.getTextOfLatestToast())
        assertEquals("₹399.0", billing.total())

        // the sheet lists the applicable codes; applying one shows its discount and the new total
        val codes = promoSheet(billing).getChildAt(2) as RecyclerView
        // The list is measured and laid out by hand so that its rows exist to be read; only SAVE10
        // is listed, and the expired code is not.
        codes.measure(0, 0)
        codes.layout(0, 0, 1000, 2000)
        assertEquals(1, codes.childCount)
        assertNotNull(codes.findText("SAVE10"))
        // its saving is the server's discount, credits aside
        assertEquals(49.9, codes.getChildAt(0).findViewById<TextView>(R.id.save_text).text.removePrefix("Save ₹").toString().toDouble(), 1e-6)
        codes.getChildAt(0).findViewById<View>(R.id.apply_button).performClick()
        AppTestSupport.idleUntil { billing.payment<View>(R.id.promo_discount_text).visibility == View.VISIBLE }
        assertEquals("-₹49.9", billing.payment<TextView>(R.id.promo_discount_text).text.toString())
        // 399 − 49.9 = 349.1: both the discount and the credits come off.
        assertEquals("₹349.1", billing.total())
    }

    @Test
    fun anOrderPaidWithCreditsCompletesAndTheItemIsInTheLibrary() {
        // These credits cover the whole 499 price, so the total reads ₹0.
        server.checkout().setCredits(ann, 100.0, 10.0)
        // A reflow eBook with price and mrp 499; the returned id is reused in the cart entry
        // below.
        val poems = server.library().addBook("Poems", "Ann Lee", "reflow", "499", "499", "<p>One</p>")
        val billing = paymentStep(BookEntity().apply {
            bookJsonObject = """{"_id":"$poems","title":"Poems","type":"eBooks","price":499}"""
            bookId = poems
            title = "Poems"
            price = "499"
            mrp = "499"
            productType = "eBooks"
        })
        assertEquals("₹0", billing.total())
        AppTestSupport.tap(billing.payment(R.id.pay_button))
        AppTestSupport.idleUntil { shadowOf(billing).peekNextStartedActivity() != null }
        // A completed order opens the post-payment screen, and the server's single order is marked
        // paid.
        assertEquals(PostPaymentActivity::class.java.name, shadowOf(billing).nextStartedActivity.component?.className)
        assertEquals("paid", server.checkout().orders().single().get("status").asString)
        // the library tab's library: the book is bought, not a sample
        assertTrue(server.library().owns(ann, poems))
    }

    @Test
    fun withPlayBillingThePurchaseAnswersUnpaidAndGrantsNothing() {
        // With these settings, the test expects paying to toast billing_unavailable and to leave
        // no order and nothing in the library.
        server.org().add("androidOptions", JsonParser.parseString("""{"googlePlayBilling":true}"""))
        server.org().addProperty("inAppProductsAvailable", true)
        session.saveOrganisation(server.orgJson(), 1)
        // as on a device, unbinding Play Billing's service does not report it disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val billing = paymentStep(course("Algebra", 499.0))
        AppTestSupport.tap(billing.payment(R.id.pay_button))
        AppTestSupport.idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals(billing.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(server.checkout().orders().isEmpty())
        assertTrue(server.library().library(ann).isEmpty())
    }

    @Test
    fun aPaidOrderOpensPayuWithTheServersHashAndStaysUnpaid() {
        // These settings pick the payubiz gateway with this key; the key is the first field of the
        // signed string below.
        server.org().addProperty("type", "course-platform")
        server.org().addProperty("paymentGateway", "payubiz")
        server.org().addProperty("payubizKey", "school-key")
        session.saveOrganisation(server.orgJson(), 1)
        val billing = paymentStep(course("Algebra", 499.0))
        AppTestSupport.tap(billing.payment(R.id.pay_button))
        AppTestSupport.idleUntil { shadowOf(billing).peekNextStartedActivity() != null }
        val next = shadowOf(billing).nextStartedActivity
        // The order exists, unpaid, before the gateway screen opens.
        assertEquals(PayuActivity::class.java.name, next.component?.className)
        val order = server.checkout().orders().single()
        assertEquals("unpaid", order.get("status").asString)
        val orderId = order.get("orderId").asString

        // The gateway activity is built from the recorded intent; the first child of its content
        // view is the WebView that loads a generated form.
        val payu = Robolectric.buildActivity(PayuActivity::class.java, next).setup().get()
        val page = payu.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        AppTestSupport.idleUntil { shadowOf(page).lastLoadData != null }
        // The pipe-joined fields the server signs, in order: key, order id, amount with two
        // decimals, title, name, email, user id, order id again, org id, WAP, empty fields and the
        // salt. The page must carry their SHA-512 hash.
        val signed = "school-key|$orderId|499.00|Algebra|Ann|ann@example.com|$ann|$orderId|${app.orgId}|WAP|||||||${server.checkout().payuSalt()}"
        val form = shadowOf(page).lastLoadData.data
        // The form is passed as the failure message, so a mismatch prints the whole page.
        assertTrue(form, form.contains("action='https://secure.payu.in/_payment'"))
        assertTrue(form, form.contains("value='${apiserver.CheckoutApi.sha512(signed)}'"))
        // Opening the gateway grants nothing.
        assertTrue(server.library().library(ann).isEmpty())
        // the gateway's page hands the payment to a UPI app, and the payment screen stays open
        val link = "intent://pay?pa=school@upi&pn=School&am=499.00#Intent;scheme=upi;package=com.phonepe.app;end"
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, link))
        assertFalse(payu.isFinishing)
    }

    @Test
    fun theTransactionFilterSuggestsItemsAndHandsOnTheChoice() {
        // Three store items, of which only the two Algebra titles contain "alg".
        server.store().addItem("courses", "Algebra", "499")
        val pack = server.store().addItem("packages", "Algebra bundle", "899")
        server.store().addItem("eBooks", "Poems", "99")
        val home = home()
        // The listener records its four arguments in order, or "cleared".
        val chosen = ArrayList<String?>()
        val listener = object : TransactionFilterSheet.FilterListener {
            override fun applyFilters(status: String?, channel: String?, itemId: String?, itemTitle: String?) {
                chosen.addAll(listOf(status, channel, itemId, itemTitle))
            }

            override fun clearFilters() {
                chosen.add("cleared")
            }
        }
        val sheet = TransactionFilterSheet().apply { setListener(listener) }
        sheet.show(home.supportFragmentManager, "filters")
        AppTestSupport.idleUntil { sheet.isResumed }
        val view = sheet.requireView()
        // Positions 1 and 2 of the spinners come back as "Success" and "Web", as the final
        // assertion shows.
        view.findViewById<Spinner>(R.id.status_spinner).setSelection(1)
        view.findViewById<Spinner>(R.id.channel_spinner).setSelection(2)
        val title = view.findViewById<AutoCompleteTextView>(R.id.item_title)
        // the items found for "alg" are filtered by what the user types next
        title.setText("alg")
        // Advances the main looper's clock by 300 ms before waiting for the suggestions popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        AppTestSupport.idleUntil { title.isPopupShowing }
        title.setText("alge")
        // Typing more narrows the list to the two Algebra items; Poems never matches.
        AppTestSupport.idleUntil { title.adapter.count == 2 }
        assertEquals(listOf("Algebra", "Algebra bundle"), (0 until 2).map { title.adapter.getItem(it).toString() })
        // Selecting row 1 and completing picks "Algebra bundle", so applying passes the package's
        // id and title.
        title.listSelection = 1
        title.performCompletion()
        AppTestSupport.tap(view.findViewById(R.id.apply_filter_button))
        assertEquals(listOf("Success", "Web", pack, "Algebra bundle"), chosen)

        chosen.clear()
        // A new sheet starts with no choice, and clearing calls only clearFilters.
        val again = TransactionFilterSheet().apply { setListener(listener) }
        again.show(home.supportFragmentManager, "filters")
        AppTestSupport.idleUntil { again.isResumed }
        AppTestSupport.tap(again.requireView().findViewById(R.id.clear_filter_button))
        assertEquals(listOf("cleared"), chosen)
    }
}
