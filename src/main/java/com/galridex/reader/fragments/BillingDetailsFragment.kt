/*
 * Builds and validates the billing form shown before checkout, then hands control to the host
 * activity's payment step. onViewCreated reads the saved user JSON, sets up the GST and shipping
 * sections, adds fixed and organisation-defined fields as rows in llMain, and wires the buttons.
 * Each field type writes its current value into formData through its own listener or one of the
 * two watcher classes. Each row's error view carries the tag tagPrefix plus the field key, so
 * validation can find it by key. On continue, validateForm checks the gateway, required fields and
 * state, then submitForm merges formData into the stored user JSON, checks GST details, logs
 * analytics and opens the payment fragment.
 */
package com.galridex.reader.fragments

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.databinding.DataBindingUtil
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.onboarding.mvi.models.UserProfileField
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.dpToPx
import com.galridex.reader.utility.showLongToast
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.AppConfig
import com.galridex.reader.utility.GstinValidator
import com.galridex.reader.utility.AppPreferences
import app.membership.BaseAppFragment
import api.ApiClient
import com.facebook.appevents.AppEventsLogger
import databinding.FragmentBillingDetailsBinding
import databinding.ItemFieldDateBinding
import databinding.ItemFieldFileBinding
import databinding.ItemFieldListBinding
import databinding.ItemFieldRadioBinding
import databinding.ItemFieldTextBinding
import databinding.PhoneFieldBinding
import resources.ColorRes
import resources.DrawableRes
import resources.LayoutRes
import resources.ResourceArrays
import resources.StringRes
import resources.StyleResources
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.TimeZone
import com.galridex.reader.utility.showAlertDialog
import com.galridex.reader.utility.ValidationUtils

/**
 * Must be hosted by BillingDetailsActivity: onViewCreated casts requireActivity() to it, and most
 * steps read gateway, cart and org-field data from it.
 */
class BillingDetailsFragment : BaseAppFragment() {

    private val TAG = "BillingDetailsFragment"

    lateinit var binding: FragmentBillingDetailsBinding

    /**
     * Key of the most recently added file field; a finished upload stores its returned file name
     * under this key, so with several file fields the last one receives the result.
     */
    private var pendingImageKey: String? = null

    /**
     * Preview image and error text of the most recently added file field; handleCroppedImage
     * updates these after a crop.
     */
    private var previewImage: AppCompatImageView? = null
    private var placeholderText: AppCompatTextView? = null

    private lateinit var activity: BillingDetailsActivity

    private var userInfo: JSONObject? = null
    /**
     * Set true in loadUserInfo when the gateway name is found in its list or when the order has
     * physical goods.
     */
    private var isOfflinePayment: Boolean = false

    /**
     * Turns on the fixed-length phone check in showPhoneError and the 10-em width in
     * addPhoneField; set from the packageName string resource.
     */
    private var isVidyalankarBuild: Boolean = false


    private var phoneEditText: AppCompatEditText? = null

    /**
     * Public because PhoneFieldTextWatcher reads it to strip the country prefix; it refers to the
     * picker of the last phone row added.
     */
    var countryCodePicker: CountryCodePicker? = null
    /**
     * Passed to the wishlist analytics; computed from the organisation's required fields before
     * buildFormFields inserts its own entries.
     */
    private var hasRequiredFields = false

    companion object {
        /**
         * The arguments are an empty Bundle; the fragment takes all its inputs from the host
         * activity and the session.
         */
        fun newInstance(): BillingDetailsFragment {
            return BillingDetailsFragment().apply {
                arguments = Bundle()
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, LayoutRes.fragment_billing_details, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned first because every following step reads it. loadUserInfo must run before
        // buildFormFields, since the field prefills read userInfo.
        activity = requireActivity() as BillingDetailsActivity
        loadUserInfo()
        setupGstSection()
        buildFormFields()
        setupClickListeners()
    }

    private fun loadUserInfo() {
        // Field builders take their saved values from this object, and saveFormToPrefs writes the
        // merged form back through it.
        userInfo = JSONObject(mSessionUtility.getUserJson())

        // The gateway must already be set on the activity by the time the view is created.
        val pg = activity.paymentGateway!!
        val nonOfflines = "payumoney,payubiz,traknpay,sslcommerz,shurjopay"

        // This is a substring search over one comma-separated string, so a gateway name matches
        // when it appears anywhere inside it.
        if (nonOfflines.contains(pg)) {
            isOfflinePayment = true
        } else {
            if (activity.hasPhysicalGoods) {
                if (!isOfflinePayment) {
                    isOfflinePayment = true
                }
            }
        }

        // A match in the packageName string resource turns on the build flag used by the phone
        // checks.
        val packageName = resources.getString(StringRes.packageName)
        if (packageName.contains("vidyalankar")) {
            isVidyalankarBuild = true
        }


        // Shipping Section: set visibility
        if (activity.hasPhysicalGoods) {
            // The shipping section is shown only when the order has physical goods.
            binding.shippingLayout.visibility = View.VISIBLE
        } else {
            binding.shippingLayout.visibility = View.GONE
        }
    }

    /**
     * Every error view's tag is this prefix followed by the field key. For example, key "phone"
     * gives "tag_phone", which validateForm and the error helpers search for.
     */
    private var tagPrefix = "tag_"
    /**
     * Current value of each field by key. Row listeners and both watcher classes write into it, so
     * it is readable outside but only settable here; submitForm merges it into the saved user
     * JSON.
     */
    var formData = JSONObject()
        private set

    private fun setupGstSection() {
        Log.d(TAG, "setGstUI: " + mSessionUtility.getResponseFlag("invoiceUserGSTSupport"))

        // With the server flag off, the whole GST block stays hidden and validateGstDetails skips
        // its checks.
        if (mSessionUtility.getResponseFlag("invoiceUserGSTSupport")) {
            binding.gstLayout.visibility = View.VISIBLE
            binding.gstCheckbox.setOnClickListener { v ->
                if ((v as CheckBox).isChecked) {
                    binding.gstDetailsLayout.visibility = View.VISIBLE
                    // Posted so the scroll runs after the newly shown details are laid out;
                    // scrolling at once would use the old, shorter content height.
                    binding.scrollView.post { this@BillingDetailsFragment.scrollToBottom() }
                } else {
                    binding.gstDetailsLayout.visibility = View.GONE
                }
            }

            // The layout's default message is kept when this string is empty.
            val msgOnCheckout: String = mSessionUtility.getResponseString("msgOnCheckout")
            if (msgOnCheckout.isNotEmpty()) {
                binding.gstMessage.text = msgOnCheckout
            }

            // All three GST inputs follow one rule: primary stroke while focused, neutral
            // otherwise.
            binding.gstinEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                val bg = if (hasFocus) ColorRes.colorPrimary else ColorRes.colorNeutral95
                binding.gstinCard.setStrokeColor(ContextCompat.getColor(activity, bg))
            }
            binding.companyAddressEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                val bg = if (hasFocus) ColorRes.colorPrimary else ColorRes.colorNeutral95
                binding.companyAddressCard.setStrokeColor(ContextCompat.getColor(activity, bg))
            }
            binding.companyNameEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                val bg = if (hasFocus) ColorRes.colorPrimary else ColorRes.colorNeutral95
                binding.companyNameCard.setStrokeColor(ContextCompat.getColor(activity, bg))
            }
        } else {
            binding.gstLayout.visibility = View.GONE
        }
    }

    private fun setupClickListeners() {
        binding.continueButton.setOnClickListener { v: View? ->
            if (validateForm()) {
               submitForm()
            }
        }

        binding.backButton.setOnClickListener { v: View? ->
            activity.finish()
        }
    }

    private fun prefillPhoneField() {
        // Sets the picker from the session country before the stored number is read, so
        // selectedCountryCodeWithPlus below is that country's code.
        countryCodePicker?.setDefaultCountryUsingNameCodeAndApply(
            activity.sessionUtility.getUserCountryCode()
        )//set current country

        var phone = mSessionUtility.getUserJsonString("phone")
        if (phone.isNotEmpty()) {
            val ccp: String? = countryCodePicker?.selectedCountryCodeWithPlus
            // The stored number may include the dialling code, which is removed for display. For
            // example, with a "+44" picker, a stored "+44207" shows as "207".
            if (ccp != null && phone.startsWith(ccp)) {
                phone = phone.replace(ccp, "")
            }
            // setText fires PhoneFieldTextWatcher, which is attached before this call and writes
            // the cleaned number and phoneVerified=false into formData.
            phoneEditText?.setText(phone)
            // Runs after the watcher and overwrites the "phone" entry with code plus number,
            // without removing spaces.
            formData.put("phone", "" + countryCodePicker?.selectedCountryCodeWithPlus + phone)
        }
    }


    private fun buildFormFields() {

        // Read before the inserts below, so it reflects only the organisation's own required
        // fields; an absent org model or field list gives false.
        hasRequiredFields = activity.orgModel?.fields?.filter { it.required == true }.isNullOrEmpty().not()

        // Email and name are both added at index 0, so afterwards the list starts [fname,
        // userEmail, ...original fields].
        addEmailField()

        addNameField()

        // Adds no list entry; for INR it fills the separate state dropdown in the layout rather
        // than a row in llMain.
        addGstStateField()

        // The phone entry goes in at index 2, right after name and email; for example, [A, B]
        // becomes [fname, userEmail, phone, A, B]. With no org model nothing is inserted.
        addPhoneFieldIfMissing()

        // Add Custom org field
        activity.orgModel?.fields?.filter { it.required == true }?.forEach {
            if (it.isValidated == true) {
                // Changes the label on the activity's model object itself, and the row builders
                // display it from there.
                it.label += "*"
            }

            addSpacer()

            // Types other than the five handled below get a spacer but no row.
            when (it.type) {
                "text", "number", "email" -> {
                    // Handle Phone
                    if (it.key.equals("phone", ignoreCase = true)) {
                        addPhoneField(it)
                    } else {
                        addTextField(it)
                    }
                }

                "list" -> {
                    addListField(it)
                }

                "file" -> {
                    addFileField(it)
                }

                "date" -> {
                    addDateField(it)
                }

                "radio" -> {
                    addRadioField(it)
                }
            }
        }
    }

    private fun validateForm(): Boolean {

        // Payment Gateway specific Check
        val pg = activity.paymentGateway
        // A missing gateway fails at once with an alert, and none of the field checks run.
        if (!pg.isNullOrEmpty()) {
            var isValid = false

            // Single-item purchases with isMemberV1 false accept only the two named gateways; any
            // other gateway shows the recurring-gateway alert and stops validation.
            if (activity.isSingleItem && !activity.isMemberV1) {
                if (!(pg.equals("razorpay", ignoreCase = true) || pg.equals(
                        "stripe",
                        ignoreCase = true
                    ))
                ) {
                    showAlertDialog(
                        activity,
                        applicationLevel.getLocalizedString(StringRes.error, "error"),
                        applicationLevel.getLocalizedString(
                            StringRes.recurring_pg_missing,
                            "recurring_pg_missing",
                            activity.supportEmail
                        )
                    )
                    return false
                }
            }

            isValid = true
            binding.stateError.visibility = View.GONE
            // Hides every tagged error view first, so only the errors found in this pass remain
            // visible.
            formViews.filter { it.hasFieldTag() }.forEach {
                it.visibility = View.GONE
            }

            // global fields
            activity.orgModel?.fields?.filter { it.required == true }
                ?.filter { it.isValidated == true }?.apply {
                    forEach {

                        // Runs for every checked field; the helpers act only on the userEmail and
                        // phone keys.
                        addEmailErrorsIfNeeded(it)

                        if (!formData.has(it.key) || formData.getString(it.key).isEmpty()) {
                            isValid = false
                            // The lookup needs an exact tag match, so a field whose row has no
                            // tagged view shows no error but still fails.
                            formViews.find { child -> child.tag != null && child.tag == tagPrefix + it.key }?.visibility =
                                View.VISIBLE
                        }
                    }
                }

            val selectedState: String = binding.stateDropdown.getText().toString()

            // The first state_list entry is the dropdown's unselected value, so while it is shown
            // validation fails whatever isValid holds.
            if (selectedState == resources.getStringArray(ResourceArrays.state_list)
                    .toList()[0]
            ) {
                binding.stateError.visibility = View.VISIBLE
                return false
            }

            return isValid
        } else {
            showAlertDialog(
                activity,
                applicationLevel.getLocalizedString(StringRes.error, "error"),
                applicationLevel.getLocalizedString(StringRes.pgmissing, "pgmissing")
            )
            return false
        }
    }

    private fun addEmailErrorsIfNeeded(it: UserProfileField) {
        // Show Email error
        showEmailError(it)

        // Show Phone Error
        showPhoneError(it)

    }

    private fun submitForm() {
        // Saved before the GST check, so form values are persisted even when the GST details then
        // fail.
        saveFormToPrefs()
        if (!validateGstDetails()) {
            return
        }
        // Analytics are logged only after the GST details pass, just before checkout opens.
        trackWishlistEvent()
        launchCheckout(formData.toString())
    }

    private fun validateGstDetails(): Boolean {
        // Checks run only when GST support is on and the box is ticked. Blank GSTIN, company name
        // and address are reported in that order before the GSTIN format is tested; each failure
        // shows one toast and stops.
        if (mSessionUtility.getResponseFlag("invoiceUserGSTSupport") && binding.gstCheckbox.isChecked) {
            if (binding.gstinEdit.text.toString().isEmpty()) {
                showLongToast(applicationLevel.getLocalizedString(StringRes.valid_gstin_alert, "valid_gstin_alert"))
                return false
            }
            if (binding.companyNameEdit.text.toString().isEmpty()) {
                showLongToast(applicationLevel.getLocalizedString(StringRes.valid_company_name_alert, "valid_company_name_alert"))
                return false
            }
            if (binding.companyAddressEdit.text.toString().isEmpty()) {
                showLongToast(applicationLevel.getLocalizedString(StringRes.valid_company_address_alert, "valid_company_address_alert"))
                return false
            }
            if (!GstinValidator.isValidGstin(binding.gstinEdit.text.toString())) {
                showLongToast(applicationLevel.getLocalizedString(StringRes.valid_gstin_alert, "valid_gstin_alert"))
                return false
            }
        }
        return true
    }

    private fun launchCheckout(params: String) {
        activity.showPaymentFragment()
    }

    private fun saveFormToPrefs() {
        // Copies each formData entry into userInfo, replacing any value already stored under the
        // same key, then saves the whole object to the session. If an exception occurs, it is
        // printed and the session JSON is not updated.
        try {
            // 1️⃣ Update userInfo JSONObject with formData
            val keys = formData.keys()

            while (keys.hasNext()) {
                val key = keys.next()

                val value: Any = formData.get(key)
                userInfo?.put(key, value)
            }

            Log.d(TAG, "updateUserObjInPrefs: $userInfo")

            // 2️⃣ Persist user info
            mSessionUtility.setUserJson(userInfo.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The views of the form's fields: each field's row and what it holds (its error view among them). */
    private val formViews: Sequence<View>
        get() = binding.llMain.children.flatMap { row -> sequenceOf(row) + ((row as? ViewGroup)?.children ?: emptySequence()) }

    private fun View.hasFieldTag(): Boolean {
        // A view with no tag is never treated as a field error view.
        val viewTag = this.tag ?: return false

        return viewTag.toString().startsWith(tagPrefix)
    }



    private fun scrollToBottom() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    fun trackWishlistEvent() {
        // Collects the cart's item ids into a JSON array, whose string form is sent as one content
        // id value.
        val fbIdArr = JSONArray()
        for (orderEntity in CartSheet.instance.cartItems) {
            fbIdArr.put(orderEntity.itemId)
        }

        // Facebook
        AppEventsLogger.newLogger(activity).logEvent(
            "fb_mobile_add_to_wishlist", activity.price, Bundle().apply {
                putString(
                    "fb_content_id",
                    fbIdArr.toString(),
                )
                putString("fb_content_type", "Product")
                putString("fb_currency", activity.courseCode)
            })

        // The state argument is whatever the dropdown shows, including its first-entry placeholder
        // when nothing was picked.
        AnalyticsHelper.trackWishlist(
            hasRequiredFields,
            binding.stateDropdown.text.toString(),
            activity.subscription,
            activity.analyticsItems,
            activity.price.toString(),
            app.community.media.AppConfig.getSessionToken()
        )
    }

    private fun addSpacer() {
        // 24dp is converted to pixels so the spacing scales with screen density.
        val margin: Int = dpToPx(24)
        val view = View(activity)
        view.layoutParams = LinearLayoutCompat.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (margin)
        )
        binding.llMain.addView(view)
    }

    private fun addNameField() {
        val fieldNode = UserProfileField()

        fieldNode.key = "fname"
        fieldNode.type = "text"
        fieldNode.isPrimary = true
        fieldNode.isEditable = true
        fieldNode.label = getString(StringRes.your_name)
        fieldNode.value = mSessionUtility.getUserJsonString("fname")

        // Seeds formData from the session, so fname is submitted and validated even if no row is
        // shown or edited.
        formData.put("fname", mSessionUtility.getUserJsonString("fname"))

        // An absent or empty list is replaced with a new one so the insert has a target; with no
        // org model at all, nothing is added.
        if (activity.orgModel?.fields.isNullOrEmpty()) {
            activity.orgModel?.fields = ArrayList()
        }

        // Index 0 puts name first; this runs after addEmailField, so email ends up second.
        activity.orgModel?.fields?.add(0, fieldNode)
    }

    private fun addEmailField() {
        val fieldNode = UserProfileField()

        fieldNode.key = "userEmail"
        fieldNode.type = "email"
        fieldNode.isPrimary = true
        fieldNode.value = mSessionUtility.getEmailWithoutOrgPrefix()
        fieldNode.isEditable = true
        fieldNode.label = getString(StringRes.email)


        // Both the field and formData hold the email with the org prefix removed.
        formData.put("userEmail", mSessionUtility.getEmailWithoutOrgPrefix())

        if (activity.orgModel?.fields.isNullOrEmpty()) {
            activity.orgModel?.fields = ArrayList()
        }

        activity.orgModel?.fields?.add(0, fieldNode)
    }

    private fun addGstStateField() {
        // The state dropdown is set up only for INR; for other currencies stateLayout keeps its
        // layout visibility.
        if (activity.currencyCode == "INR") {
            val fieldNode = UserProfileField()

            fieldNode.key = "gstState"
            fieldNode.type = "list"
            val options = resources.getStringArray(ResourceArrays.state_list)
            // No label is set, so the dropdown's first item is the first state_list entry, which
            // validateForm treats as unselected.
            fieldNode.options = options.toList()

            addStateDropdown(fieldNode)
        }
    }

    private fun addPhoneFieldIfMissing() {
        // Only a required field whose key is exactly "phone" counts as present; otherwise a phone
        // entry is inserted.
        val validated = activity.orgModel?.fields?.filter { it.required == true }

        val phoneField = validated?.firstOrNull { it.key == "phone" }

        if (phoneField == null) {
            val fieldNode = UserProfileField()

            fieldNode.key = "phone"
            fieldNode.type = "number"
            fieldNode.isPrimary = true
            fieldNode.isEditable = true
            fieldNode.label = getString(StringRes.mobile)

            if (activity.orgModel?.fields.isNullOrEmpty()) {
                activity.orgModel?.fields = ArrayList()
            }

            // Index 2 relies on the name and email entries just added; when only those two exist,
            // the phone entry is appended.
            activity.orgModel?.fields?.add(2, fieldNode)
        }
    }

    private fun addTextField(v: UserProfileField) {
        val w = ItemFieldTextBinding.inflate(layoutInflater).apply {

            // This tag lets validateForm find the row's error view by key.
            errorText.tag = tagPrefix + v.key

            // Set Title
            title.text = v.label

            // Set placeholder text
            edt.hint = "Enter ${v.label}"

            // The model's value is the default; a non-empty saved value in userInfo below replaces
            // it.
            edt.setText(v.value)

            // Set proper input type
            if (v.type.equals("number")) {
                edt.inputType = InputType.TYPE_CLASS_NUMBER
            } else {
                if (v.type.equals("email")) {
                    edt.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                } else {
                    edt.inputType = InputType.TYPE_CLASS_TEXT
                }
            }

            // Prefill saved value
            val savedValue = userInfo?.optString(v.key, "")
            // Only a saved value goes into formData here. The watcher is attached later, so these
            // setText calls never reach it. The enabled state follows isEnabled, default true,
            // only when a saved value exists.
            if (savedValue.isNullOrEmpty().not()) {
                edt.setText(savedValue)
                formData.put(v.key, savedValue)
                edt.isEnabled = v.isEnabled ?: true
            }

            // The email box is always read-only, whatever isEnabled says.
            if (v.key.equals("userEmail")) {
                edt.isEnabled = false
            }

            edt.setOnFocusChangeListener { _, hasFocus ->
                val bg = if (hasFocus) ColorRes.colorPrimary else ColorRes.colorNeutral95
                card.setStrokeColor(ContextCompat.getColor(activity, bg))
            }
        }

        binding.llMain.addView(w.root)

        // Track text changes
        w.edt.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // Every edit is stored, even an empty one; validateForm later treats an empty
                // string as missing.
                formData.put(v.key, w.edt.text.toString())

                // Typing hides the error, but clearing the box does not show it again; that waits
                // for the next validation.
                if (!w.edt.text.isNullOrEmpty()) {
                    w.errorText.visibility = View.GONE
                }
            }
        })
    }

    private fun showEmailError(it: UserProfileField) {
        // If the userEmail key is absent, the empty string is validated.
        var email = ""

        if (it.key.equals("userEmail")) {
            if (formData.has("userEmail")) {
                email = formData.getString("userEmail")
            }
            if (!ValidationUtils.isValidEmail(email)) {
                // Found through the tag set on the row's error view in addTextField.
                val view =
                    formViews.find { child -> child.tag != null && child.tag == tagPrefix + it.key } as AppCompatTextView

                view.apply {
                    text = applicationLevel.getLocalizedString(StringRes.valid_email_id_alert, "valid_email_id_alert")
                    visibility = View.VISIBLE
                }
            }
        }
    }

    private fun showPhoneError(it: UserProfileField) {
        var phone = ""

        if (it.key.equals("phone")) {
            // Reads the box directly rather than formData, so the number is checked without the
            // country code the picker adds.
            phone = phoneEditText?.text.toString()

            if (isVidyalankarBuild) {
                // With "+91", the text must be 13 characters (prefix plus 10 digits); without it,
                // exactly 10. Any other length shows the error.
                if ((phone.startsWith("+91") && phone.length != 13) || (!phone.startsWith("+91") && phone.length != 10)) {
                    val view =
                        formViews.find { child -> child.tag != null && child.tag == tagPrefix + it.key } as AppCompatTextView

                    view.apply {
                        text = applicationLevel.getLocalizedString(StringRes.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert")
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun addPhoneField(field: UserProfileField) {
        val w = PhoneFieldBinding.inflate(layoutInflater).apply {
            // Stored on the fragment so prefillPhoneField, showPhoneError and
            // PhoneFieldTextWatcher can reach them; a later phone row would replace these
            // references.
            phoneEditText = edtPhoneNumber
            countryCodePicker = countryPicker
        }

        binding.llMain.addView(w.root)

        w.label.text = field.label
        w.label.setTextColor(ContextCompat.getColor(activity, ColorRes.colorNeutral10))

        w.card.setStrokeColor(ContextCompat.getColor(activity, ColorRes.colorNeutral95))

        // Tagged with the field key so validateForm can show and hide it.
        w.errorText.tag = tagPrefix + field.key

        w.card.setStrokeWidth(AppPreferences.dipToPixels(1f))

        if (isVidyalankarBuild) {
            w.edtPhoneNumber.maxEms = 10
        }

        w.edtPhoneNumber.setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
            val colorNode = if (hasFocus) ColorRes.colorPrimary else ColorRes.colorNeutral95
            w.card.setStrokeColor(ContextCompat.getColor(activity, colorNode))
        }

        // Attached before prefillPhoneField, so the prefilled number passes through the watcher.
        w.edtPhoneNumber.addTextChangedListener(PhoneFieldTextWatcher(w, this@BillingDetailsFragment, field))

        // Prefill phone number
        prefillPhoneField()
    }

    private fun addListField(field: UserProfileField) {
        val w = ItemFieldListBinding.inflate(layoutInflater)

        binding.llMain.addView(w.root)

        w.errorText.tag = tagPrefix + field.key

        val items = ArrayList<String>()

        // The label becomes item 0 and marks the unselected state; ListFieldTextWatcher does not
        // store it.
        field.label?.let { items.add(it) }

        // A list with no options offers the country list.
        if (field.options == null || field.options!!.isEmpty()) {
            val options = resources.getStringArray(ResourceArrays.countries)
            items.addAll(options)
        } else {
            items.addAll(field.options!!)
        }

        val adapter = ArrayAdapter(activity, LayoutRes.item_field_list_item, items.toTypedArray())
        w.dropdown.setAdapter(adapter)

        // When the label is null, items[0] is the first option instead.
        w.dropdown.setText(items[0], false) // 0th position is label

        // Prefill saved value
        val savedValue = userInfo?.optString(field.key, "")
        // A saved value is shown as-is even if it is not among the items. The watcher is attached
        // afterwards, so it does not see this value.
        if (savedValue.isNullOrEmpty().not()) {
            w.dropdown.setText(savedValue, false)
            formData.put(field.key, savedValue)
            w.dropdown.isEnabled = field.isEnabled ?: true
        }

        w.dropdown.addTextChangedListener(ListFieldTextWatcher(w, field, this@BillingDetailsFragment))
    }

    private fun onImageSourceSelected(dialog: DialogInterface?, which: Int) {
        // Dialog item 0 is Camera, and any other choice means storage. The matching request code
        // is passed to ImagePicker, which handles the permission step for that source.
        when (which) {
            0 -> {
                val requestCode = ImagePicker.getCameraRequestCode()
                ImagePicker.handlePermissionResult(activity, requestCode)
            }

            else -> {
                val requestCode = ImagePicker.getStorageRequestCode()
                ImagePicker.handlePermissionResult(activity, requestCode)
            }
        }
    }

    private fun showImagePicker(anchor: View) {
        val options = arrayOf<CharSequence>("Camera", "Gallery")
        val builder = MaterialAlertDialogBuilder(activity, StyleResources.ThemeMaterialDialog)
        builder.setTitle("Select from")

        builder.setItems(options) { dialog: DialogInterface?, which: Int ->
            this.onImageSourceSelected(dialog, which)
        }
        builder.show()
    }

    private fun addFileField(field: UserProfileField) {
        // Overwritten by each file field, so uploads from any file card end up under the last file
        // field's key.
        pendingImageKey = field.key

        val w = ItemFieldFileBinding.inflate(layoutInflater)

        w.card.setCardBackgroundColor(ContextCompat.getColor(activity, ColorRes.colorNeutral95))

        w.errorText.tag = tagPrefix + field.key

        // Set placeholder icon
        w.icon.setImageResource(DrawableRes.ic_add_image_billing)

        w.title.text = field.label
        w.title.setTextColor(ContextCompat.getColor(activity, ColorRes.colorNeutral10))

        binding.llMain.addView(w.root)

        // Prefill saved value
        val savedValue = userInfo?.optString(field.key, "")
        if (!savedValue.isNullOrEmpty()) {

            // Once a saved file exists, the card stays clickable only if isEnabled is true; here
            // null counts as false, unlike the other field types.
            w.card.isEnabled = field.isEnabled ?: false

            var url: String?
            if (savedValue.contains("?v=")) {
                url =
                    "$savedValue&authToken=${applicationLevel.getAuthToken()}&userId=${applicationLevel.getUserId()}&orgId=${applicationLevel.getOrgId()}&mobile=mobile"
            } else {
                url =
                    "$savedValue?authToken=${applicationLevel.getAuthToken()}&userId=${applicationLevel.getUserId()}&orgId=${applicationLevel.getOrgId()}&mobile=mobile"
            }

            // The query string is joined to the base API URL under profile/images/.
            url = AppConfig.getApiUrl("BASE_URL") + "profile/images/$url"
            Log.d(TAG, "addUploadImageField: " + savedValue)
            ImagePicker.loadCourseCover(w.preview, url)

            // formData keeps the bare saved name, not the built URL.
            formData.put(field.key, savedValue)
        }

        // Assign to global references
        previewImage = w.preview
        placeholderText = w.errorText

        // Tapping the card opens the Camera/Gallery chooser.
        w.card.setOnClickListener { v: View -> this@BillingDetailsFragment.showImagePicker(v) }
    }

    /**
     * Registered as a property so it exists before the fragment starts, as the activity result API
     * requires. A successful crop is handled; a failure is only logged.
     */
    val cropLauncher = registerForActivityResult(
        CropImageContract()
    ) { result ->
        if (result.isSuccessful) {
            handleCroppedImage(result)
        } else {
            Log.d(TAG, "Crop Error: ${result.error}")
        }
    }

    private fun handleCroppedImage(result: CropImageView.CropResult) {
        // A result with no content uri ends handling here.
        val uri = result.uriContent ?: return

        Log.d(TAG, "onActivityResult: $uri")
        val path = ImagePicker.resolveImagePath(activity, uri)

        // Load preview
        Log.d(TAG, "onActivityResult: $path")
        ImagePicker.loadCourseCover(previewImage, path)
        // placeholderText is the row's error view, hidden once an image is chosen.
        placeholderText?.visibility = View.GONE

        var fileName: String? = null
        var bitmap: Bitmap? = null

        if (!path.isNullOrEmpty()) {
            // The file name is the text after the last slash; a path with no slash uses the whole
            // path.
            val startParam = path.lastIndexOf("/") + 1
            fileName = path.substring(startParam)

            val options = BitmapFactory.Options()
            // The first decode reads only the dimensions, which feed the sample-size calculation
            // for a 120×120 target.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val maxSize = 120
            var sampleSize = AppUtils.calculateInSampleSize(options, maxSize, maxSize)
            // Capped at 8, so each side is reduced at most eightfold.
            if (sampleSize > 8) {
                sampleSize = 8
            }
            options.inSampleSize = sampleSize
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeFile(path, options)
        }

        val cr = activity.contentResolver
        cr.getType(ImagePicker.getCameraImageUri()!!)

        // Upload needs a decoded bitmap, a file name and a pending key; otherwise the preview
        // stays but nothing is uploaded.
        if (bitmap != null && !fileName.isNullOrEmpty() && !pendingImageKey.isNullOrEmpty()) {
            // The bitmap is re-encoded at quality 100 and sent with the image/png type.
            val raw = AppUtils.bitmapToByteArray(bitmap, 100)
            uploadFile(pendingImageKey!!, fileName, "image/png", raw)
        }
    }

    fun uploadFile(key: String, fileName: String?, mimeType: String?, raw: ByteArray?) {
        // The request runs on a background thread, while onPreExecute and onPostExecute run on the
        // main thread, so only those two touch views and formData.
        object : AsyncTask<Void?, Void?, String>() {
            var uploadedFileName: String? = null

            override fun onPreExecute() {
                super.onPreExecute()
                binding.progressBar.visibility = View.VISIBLE
            }

            protected override fun doInBackground(vararg params: Void?): String {
                try {
                    val endPoint = "/users/$key/uploadField"

                    val response = ApiClient.uploadMultipart(
                        endPoint,  /* headers */
                        HashMap<String?, String?>(),
                        raw,  /* bytes */
                        fileName,
                        mimeType
                    )

                    // Only status 200 counts as success, and its body must be JSON with a
                    // fileName; a parse error or any exception also yields "false".
                    if (response.statusCode == 200) {
                        val jo = JSONObject(response.body)

                        uploadedFileName = jo.getString("fileName")

                        return "true"
                    } else {
                        return "false"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return "false"
                }
            }

            override fun onPostExecute(res: String) {
                super.onPostExecute(res)
                // The progress bar is hidden on both outcomes.
                binding.progressBar.visibility = View.GONE
                // Any failure shows one generic toast and leaves formData unchanged.
                if (!res.equals("true", ignoreCase = true)) {
                    showLongToast(applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"))
                } else {
                    // Stored under pendingImageKey as it stands when the upload ends, not under
                    // the key argument.
                    formData.put(pendingImageKey, uploadedFileName)
                    Log.d(TAG, "onPostExecute: $uploadedFileName")
                }
            }
        }.execute(null, null, null)
    }

    private fun addDateField(field: UserProfileField) {

        val w = ItemFieldDateBinding.inflate(layoutInflater).apply {

            // Set Title
            title.text = field.label

            title.setTextColor(ContextCompat.getColor(activity, ColorRes.colorNeutral10))

            card.setStrokeColor(ContextCompat.getColor(activity, ColorRes.colorNeutral95))

            card.setStrokeWidth(AppPreferences.dipToPixels(1f))

            errorText.tag = tagPrefix + field.key

            // Prefill saved value
            val savedValue = userInfo?.optString(field.key, "")
            // As with text rows, the enabled state is applied only when a saved value exists,
            // defaulting to true.
            if (savedValue.isNullOrEmpty().not()) {
                dateText.text = savedValue
                formData.put(field.key, savedValue)
                dateText.isEnabled = field.isEnabled ?: true
            }
        }

        binding.llMain.addView(w.root)

        // The date can only be chosen through the picker.
        w.dateText.setOnClickListener { showDatePicker(w, field) }
    }

    private fun showDatePicker(w: ItemFieldDateBinding, field: UserProfileField) {
        // Opens on today; the picker's selection is UTC midnight in milliseconds.
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Select date")
            .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
            .build()

        picker.show(activity.supportFragmentManager, "tag")

        picker.addOnPositiveButtonClickListener { selection: Long ->
            // Convert milliseconds → YYYY-MM-DD
            val dateStr = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(selection).toString()

            // Show on UI
            w.dateText.text = dateStr

            // Save in formData
            formData.put(field.key, dateStr)

            w.errorText.visibility = View.GONE
        }
    }

    private fun addRadioField(field: UserProfileField) {
        val w = ItemFieldRadioBinding.inflate(layoutInflater)

        // Set Title
        w.title.text = field.label

        w.title.setTextColor(ContextCompat.getColor(activity, ColorRes.colorNeutral10))

        w.errorText.tag = tagPrefix + field.key

        // Prefill saved value
        val savedValue = userInfo?.optString(field.key, "")

        // Inflate radio buttons as a list
        field.options?.forEach { option ->
            val radioButton =
                (layoutInflater.inflate(LayoutRes.item_field_radio_button_billing_details, null) as AppCompatRadioButton)
                    .apply {
                        setTextColor(ContextCompat.getColor(activity, ColorRes.colorNeutral10))
                        // Each button needs a unique id so the RadioGroup can keep only one
                        // checked.
                        id = View.generateViewId()
                        text = option
                    }

            w.radioGroup.addView(radioButton)

            // Select matching saved value
            if (savedValue.isNullOrEmpty().not() && savedValue == radioButton.text.toString()) {
                // Checked before its listener is set, so formData is written directly here.
                radioButton.isChecked = true

                formData.put(field.key, savedValue)
            }

            if (savedValue.isNullOrEmpty().not()) {
                // When a saved value exists, every option follows isEnabled (default true), not
                // only the matching one.
                radioButton.isEnabled = field.isEnabled ?: true
            }

            // Track selection
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Only the newly checked button writes; the callback of the button being
                    // unchecked does nothing.
                    formData.put(field.key, radioButton.text.toString())
                    w.errorText.visibility = View.GONE
                }
            }

            // Unchecked buttons use the neutral colour and checked ones the primary colour.
            val colorStateList = ColorStateList(
                arrayOf<IntArray>(
                    intArrayOf(-android.R.attr.state_checked), // unchecked
                    intArrayOf(android.R.attr.state_checked)   // checked
                ), intArrayOf(
                    ContextCompat.getColor(activity, ColorRes.colorNeutral95),
                    ContextCompat.getColor(activity, ColorRes.colorPrimary)
                )
            )

            radioButton.supportButtonTintList = colorStateList

        }

        // Add the container (root layout) to the dynamic fields container
        binding.llMain.addView(w.root)
    }

    private fun addStateDropdown(v: UserProfileField?) {
        // Shows the state block in the layout; the dropdown is not added to llMain.
        binding.stateLayout.visibility = View.VISIBLE

        val items = ArrayList<String>()

        v?.label?.let { items.add(it) }
        v?.options?.let { items.addAll(it) }

        val adapter = ArrayAdapter(activity, LayoutRes.item_field_list_item, items.toTypedArray())

        binding.stateDropdown.setAdapter(adapter)

        // Starts on items[0], the unselected value that validateForm rejects.
        binding.stateDropdown.setText(items[0], false)

        // Prefill saved value
        if (v!!.key.equals("gstState")) {
            if (userInfo?.has("gstState") == true) {
                val selectedState: String = userInfo!!.getString("gstState")
                val index = items.indexOfFirst { it == selectedState }

                if (index >= 0) {
                    binding.stateDropdown.setText(items[index], false)
                    formData.put(v.key, items[index])
                }
            }
        }

        binding.stateDropdown.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Skips storing the label; with no label set, every shown text is stored, the
                // placeholder included.
                if (binding.stateDropdown.getText().toString() != v.label) {
                    formData.put(v.key, binding.stateDropdown.getText().toString())
                }

                // The state error is hidden as soon as any text is shown.
                if (!binding.stateDropdown.getText().isNullOrEmpty()) {
                    binding.stateError.visibility = View.GONE
                }
            }
        })
    }
}
