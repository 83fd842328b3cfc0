/*
 * Runs a two-step checkout, a billing form and then payment, for either one item passed in the
 * intent or the contents of the shared cart sheet. onCreate loads session and intent data into
 * fields, sums the price, builds parallel analytics lists and shows the billing fragment. Public
 * getters with private setters expose that state to other classes. Both step fragments share one
 * container and are switched with hide and show, so each keeps its state, while showingBilling
 * records which one is visible. Image picker results are routed to the billing fragment's crop
 * launcher.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.canhub.cropper.CropImageView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.entities.Subscription
import com.galridex.reader.fragments.BillingDetailsFragment
import com.galridex.reader.fragments.CartSheet
import com.galridex.reader.fragments.PaymentDetailsFragment
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.onboarding.mvi.models.OrgModel
import com.galridex.reader.utility.AppConstants
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.ImagePicker
import databinding.ActivityBillingDetailsBinding
import com.galridex.reader.R
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.options
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import com.galridex.reader.utility.AppPreferences

class BillingDetailsActivity : BaseActivity() {

    private val logTag = "BillingDetailsActivityN"

    lateinit var binding: ActivityBillingDetailsBinding

    /**
     * Only set in cart mode, where it becomes true once any cart item reports physical goods.
     */
    var hasPhysicalGoods: Boolean = false
        private set
    var isSingleItem: Boolean = false
        private set
    var isPromoCodeSupported: Boolean = false
        private set
    var isMemberV1: Boolean = false
        private set
    /**
     * Set equal to price at the end of computeTotals; both start at 0.0.
     */
    var totalAmount: Double = 0.0
        private set
    var cartFragment: CartSheet? = null
        private set
    var book: BookEntity? = null
        private set
    var orgModel: OrgModel? = null
        private set
    var discount = 0.0
    var price: Double = 0.0
    var currencyCode: String? = null
        private set
    var currencySymbol: String? = null
        private set
    var orgDomain: String? = null
        private set
    var courseCode: String? = null
        private set
    var subscription: Subscription? = null
        private set
    var paymentGateway: String? = null
        private set
    var supportEmail: String? = null
        private set
    var referrer: String? = null
        private set
    /**
     * Only set in cart mode, where it becomes true once any cart item's JSON contains
     * pgChargesLearnerPercent, and it never goes back to false.
     */
    var hasPgCharges: Boolean = false
        private set

    var couponCode: String? = null

    /**
     * collectAnalyticsItems fills this and analyticsItems in step, one entry per item. The Bundles
     * use Firebase parameter names and the JSON uses course fields.
     */
    val analyticsItemsJson = JSONArray()
    val analyticsItems: ArrayList<Bundle> = ArrayList()

    /**
     * True while the billing step is visible. onBackPressed uses it to choose between closing the
     * screen and stepping back.
     */
    private var showingBilling = false

    var billingFragment: BillingDetailsFragment? = null
        private set

    var paymentFragment: PaymentDetailsFragment? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyScreenSecurity()

        window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary99)

        binding = ActivityBillingDetailsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Order matters here: computeTotals needs isSingleItem, book and cartFragment from
        // initFromIntent, and collectAnalyticsItems uses the price from computeTotals for a single
        // item.
        initFromIntent()

        computeTotals()

        collectAnalyticsItems()

        showBillingFragment()
    }

    /**
     * Single-item mode is chosen only by the presence of the ITEM extra; without it the activity
     * works from CartSheet.instance.
     */
    private fun initFromIntent() {
        val orgJson = sessionUtility.getOrganisationResponse()
        orgModel = Gson().fromJson(orgJson.toString(), OrgModel::class.java)

        // When the default country code setting is off, the gateway is read from the stored
        // response under paymentGateway. This must come before addProfileFields, which
        // dereferences paymentGateway with !!.
        paymentGateway = when {
            sessionUtility.isDefaultCountryCodeEnabled() -> {
                if (subscription != null) {
                    intent.getStringExtra("PAYMENT_GATEWAY")
                } else {
                    sessionUtility.getOrganisationPaymentGateway()
                }
            }

            else -> {
                sessionUtility.getResponseString("paymentGateway")
            }
        }

        // addProfileFields may rebuild orgModel from an edited copy of the organisation JSON.
        addProfileFields(orgJson = orgJson)

        orgDomain = sessionUtility.getDomainName()

        // Falls back to the app's currency_symbol string when no symbol is known for the
        // organisation's currency code.
        currencySymbol = AppPreferences.getCurrencySymbol(sessionUtility.organisationCurrencyCode)
        if (currencySymbol.isNullOrEmpty()) {
            currencySymbol = getString(R.string.currency_symbol)
        }

        currencyCode = sessionUtility.getOrganisationCurrencyCode()
        // courseCode receives the organisation country code and stays null when that code is
        // empty.
        if (sessionUtility.organisationCountryCode.isNotEmpty()) {
            courseCode = sessionUtility.getOrganisationCountryCode()
        }

        if (intent.hasExtra("ITEM")) {
            isSingleItem = true
            book = intent.getSerializableExtra("ITEM") as BookEntity?
            isMemberV1 = intent.getBooleanExtra("mem_v1", false)
            subscription =
                intent.getParcelableExtra(IntentKeys.instance.subscriptionDetailsKey) as Subscription?
            referrer = intent.getStringExtra(IntentKeys.instance.membershipIdKey)

            // With a membership referrer, the currency code and symbol come from intent extras
            // instead of the organisation, and become null if those extras are absent.
            if (!referrer.isNullOrEmpty()) {
                currencyCode = intent.getStringExtra("currency_code")
                currencySymbol = intent.getStringExtra("CURRENCY_SYMBOL")
            }
        }
        supportEmail = sessionUtility.getResponseString("supportEmailBCC")

        if (supportEmail.isNullOrEmpty()) {
            supportEmail = AppConstants.supportEmail
        }

        cartFragment = CartSheet.instance

        // Promo codes are off for a single item and for a cart whose first item has an INSTALMENT
        // pricing plan; otherwise the promoCodeSupport flag decides. Cart mode reads cartItems[0],
        // so the cart must hold at least one item.
        isPromoCodeSupported = if (isSingleItem) {
            false
        } else {
            if (cartFragment!!.cartItems[0].getPricingPlanType() != "INSTALMENT") {
                sessionUtility.getResponseFlag("promoCodeSupport")
            } else
                false
        }
    }

    // These gateways need delivery address fields; they are added unless a country field already exists.
    private fun addProfileFields(orgJson: JSONObject) {
        if ("sslcommerz,shurjopay".contains(paymentGateway!!)) {
            val deliveryAddressField =
                JSONObject("{\"isEditable\":true,\"isRequired\":true,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Address\",\"key\":\"deliveryAddress\",\"type\":\"text\"}")
            val cityField =
                JSONObject("{\"isEditable\":true,\"isRequired\":true,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"City\",\"key\":\"city\",\"type\":\"text\"}")
            val postCodeField =
                JSONObject("{\"isEditable\":true,\"isRequired\":true,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Post Code\",\"key\":\"deliveryPinCode\",\"type\":\"text\"}")
            val countryField =
                JSONObject("{\"isEditable\":true,\"isRequired\":true,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Country\",\"key\":\"country\",\"type\":\"list\"}")

            // The four delivery fields are added together and only when no existing field has the
            // key country. A list that already has a country field is left as it is, even if it
            // lacks the address, city or post code fields.
            if (orgJson.has("userProfileFields")) {
                val profileFieldArr = orgJson.getJSONArray("userProfileFields")
                var hasCountryField = false
                for (i in 0 until profileFieldArr.length()) {
                    val fieldObj = profileFieldArr.getJSONObject(i)
                    if (fieldObj["key"] == "country") {
                        hasCountryField = true
                        break
                    }
                }
                if (!hasCountryField) {
                    profileFieldArr.put(deliveryAddressField)
                    profileFieldArr.put(cityField)
                    profileFieldArr.put(postCodeField)
                    profileFieldArr.put(countryField)
                }
            } else {
                // Without a userProfileFields array, a new one holding the four fields is put into
                // the organisation JSON.
                val array = JSONArray()
                array.put(deliveryAddressField)
                array.put(cityField)
                array.put(postCodeField)
                array.put(countryField)
                orgJson.put("userProfileFields", array)
            }

            // orgModel is rebuilt from the edited JSON so that it carries the added fields. For
            // other gateways the model parsed in initFromIntent stays.
            orgModel = Gson().fromJson(orgJson.toString(), OrgModel::class.java)
        }
    }

    /**
     * The price is parsed from the subtotal text with the default-locale NumberFormat, so the text
     * must match that locale. For example, 1,299.50 parses to 1299.5 in an English locale.
     * Quantity is always 1.
     */
    private fun cartItemBundle(entity: ShoppingCartOrderEntity, format: NumberFormat): Bundle {
        val item = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, entity.getItemId())
            putString(FirebaseAnalytics.Param.ITEM_NAME, entity.getItemName())
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, entity.getCategory())
            putDouble(FirebaseAnalytics.Param.PRICE, format.parse(entity.getSubTotal())!!.toDouble())
            putString(FirebaseAnalytics.Param.CURRENCY, currencyCode)
            putInt(FirebaseAnalytics.Param.QUANTITY, 1)
        }
        return item
    }

    /**
     * PRICE is the computed price, which already includes any setup fee. The fee text is also
     * added on its own when hasSetupFee is true.
     */
    private fun bookItemBundle(hasSetupFee: Boolean): Bundle {
        val item = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, book!!.getBookId())
            putString(FirebaseAnalytics.Param.ITEM_NAME, book!!.getTitle())
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, book!!.getCategory())
            putDouble(FirebaseAnalytics.Param.PRICE, price)
            putString(FirebaseAnalytics.Param.CURRENCY, currencyCode)
            putInt(FirebaseAnalytics.Param.QUANTITY, 1)
            if (hasSetupFee) {
                putString("setupFee", book!!.getSetupFee())
            }
        }
        return item
    }


    /**
     * discount is the percent from AppPreferences.calculateDiscountPercent given MRP and subtotal.
     * type is package when the item type text contains package, and course otherwise.
     */
    private fun cartItemJson(entity: ShoppingCartOrderEntity): JSONObject {
        val item = JSONObject().apply {
            put("courseId", entity.getItemId())
            put("courseName", entity.getItemName())
            put("value", entity.getSubTotal())
            put(
                "discount",
                AppPreferences.calculateDiscountPercent(entity.getMrp().toDouble(), entity.getSubTotal().toDouble())
            )

            val itemType = entity.getItemType()
            if (itemType.contains("package")) {
                put("type", "package")
            } else {
                put("type", "course")
            }
        }
        return item
    }

    /**
     * Unlike the cart version, value is the computed price as text, including any setup fee, and
     * the package check on the course type ignores case.
     */
    private fun bookItemJson(hasSetupFee: Boolean): JSONObject {
        val item = JSONObject().apply {
            put("courseId", book!!.getBookId())
            put("courseName", book!!.getTitle())
            put(
                "discount",
                AppPreferences.calculateDiscountPercent(book!!.mrp.toDouble(), book!!.price.toDouble())
            )
            put("value", price.toString())
            if (hasSetupFee) {
                put("setupFee", book!!.getSetupFee())
            }

            if (book!!.getCourseType().equals("package", ignoreCase = true)) {
                put("type", "package")
            } else {
                put("type", "course")
            }
        }
        return item
    }

    /**
     * Must run after computeTotals, because the single-item entries use price. A null cart leaves
     * both lists empty.
     */
    fun collectAnalyticsItems() {
        val format = NumberFormat.getInstance()

        if (isSingleItem) {
            val hasSetupFee = book?.setupFee != null
            analyticsItems.add(bookItemBundle(hasSetupFee))
            analyticsItemsJson.put(bookItemJson(hasSetupFee))
        } else {
            cartFragment?.cartItems?.iterator()?.forEach {
                analyticsItems.add(cartItemBundle(it, format))
                analyticsItemsJson.put(cartItemJson(it))
            }
        }
    }

    @Suppress("DEPRECATION")
    fun clearFragmentBackStack() {
        val ft = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.iterator().forEach {
            ft.remove(it)
        }
        ft.commit()
    }

    /**
     * The first call adds the fragment with state loss allowed because it comes from onCreate.
     * Later calls hide the payment step and show the retained form as the user left it.
     */
    fun showBillingFragment() {
        showingBilling = true

        if (billingFragment == null) {
            billingFragment = BillingDetailsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.frame_container,
                    billingFragment!!
                )
                .commitAllowingStateLoss()
        } else {
            // This branch hides paymentFragment with !!, so it relies on showPaymentFragment
            // having created it.
            supportFragmentManager.beginTransaction()
                .hide(paymentFragment!!)
                .show(billingFragment!!)
                .commit()
        }
    }

    /**
     * Relies on billingFragment, which onCreate creates first. The first call adds the payment
     * fragment and hides billing, and later calls only swap visibility, so both forms keep their
     * input.
     */
    fun showPaymentFragment() {
        showingBilling = false

        if (paymentFragment == null) {
            paymentFragment = PaymentDetailsFragment.createInstance()
            supportFragmentManager.beginTransaction()
                .hide(billingFragment!!)
                .add(
                    R.id.frame_container,
                    paymentFragment!!
                )
                .commitAllowingStateLoss()
        } else {
            supportFragmentManager.beginTransaction()
                .hide(billingFragment!!)
                .show(paymentFragment!!)
                .commit()
        }
    }

    /**
     * For a single item, price is the item price unless it is a free trial, plus any setup fee.
     * For example, a price of 499 with a setup fee of 100 gives 599, and a free trial with a fee
     * of 100 gives 100.
     */
    fun computeTotals() {
        val format = NumberFormat.getInstance()

        if (isSingleItem) {
            hasPhysicalGoods = false
            if (book?.isFreeTrial() != true) {
                price = format.parse(book?.price)!!.toDouble()
            }
            if (book?.setupFee != null) {
                price += format.parse(book?.setupFee)!!.toDouble()
            }
            totalAmount = price
        } else {
            // In cart mode, price adds up the subtotals onto its current value. For example,
            // subtotals 200 and 350.50 give 550.5 from a start of 0.0. The two flags latch to true
            // on the first matching item.
            cartFragment?.cartItems?.iterator()?.forEach {
                if (!hasPhysicalGoods) {
                    hasPhysicalGoods = it.isHasPhysicalGoods()
                }

                if (!hasPgCharges) {
                    if (it.getItemJsonObject() != null) {
                        val itemJsonObject = it.getItemJsonObject()
                        if (itemJsonObject.contains("pgChargesLearnerPercent")) {
                            hasPgCharges = true
                        }
                    }
                }

                price += format.parse(it.getSubTotal())!!.toDouble()
            }
            totalAmount = price
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only OK results from the gallery or camera request are handled; other results are
        // ignored. Gallery picks crop the returned data URI and camera shots crop ImagePicker's
        // camera URI, and both write to the cache URI created here.
        if (requestCode == ImagePicker.getStorageRequestCode() || requestCode == ImagePicker.getCameraRequestCode()) {
            val uri = ImagePicker.createCacheImageUri()!!
            if (resultCode == RESULT_OK) {
                if (requestCode == ImagePicker.getStorageRequestCode()) {
                    billingFragment?.cropLauncher?.launch(
                        options(data?.data) {
                            buildCropOptionsWithIntent(uri, data, this)
                        }
                    )
                } else {
                    billingFragment?.cropLauncher?.launch(
                        options(ImagePicker.getCameraImageUri()) {
                            buildCropOptions(uri, this)
                        }
                    )
                }
            }
        }
    }

    private fun buildCropOptions(
        galleryImage: Uri,
        builder: CropImageContractOptions
    ) {
        // Aspect ratio 1 with a rectangular shape gives a square crop. The source is the URI
        // ImagePicker stored for the camera capture.
        builder.setCropShape(CropImageView.CropShape.RECTANGLE)
            .setOutputUri(galleryImage)
            .setAspectRatio(1)
            .setSourceUri(ImagePicker.getCameraImageUri())
    }

    private fun buildCropOptionsWithIntent(
        galleryImage: Uri,
        data: Intent?,
        builder: CropImageContractOptions
    ) {
        // Same square crop as buildCropOptions, but the source is the URI returned by the gallery
        // intent, which may be null.
        builder.setCropShape(CropImageView.CropShape.RECTANGLE)
            .setOutputUri(galleryImage)
            .setAspectRatio(1)
            .setSourceUri(data?.data)
    }

    /**
     * On the billing step, back closes the screen. On the payment step it returns to billing
     * instead.
     */
    override fun onBackPressed() {
        if (showingBilling) {
            super.onBackPressed()
            finish()
        } else {
            showBillingFragment()
        }
    }
}
