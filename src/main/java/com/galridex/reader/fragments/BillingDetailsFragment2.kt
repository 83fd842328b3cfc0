/*
 * Collects billing details (name, email, phone, state, and optionally PAN and date of birth) for a
 * checkout run by the hosting OrderDetailsActivity. onViewCreated reads login state, currency and
 * country from SessionUtility, then chooses which fields to set up and show. Each field's watcher
 * calls updateSubmitButton, which turns the activity's checkout button on or off. submitCheckout
 * copies the fields through saveFormData into checkoutParams, userJson and the activity, then
 * either posts the profile with UpdateProfileTask or goes straight to checkout. validateForm runs
 * a separate set of checks and shows an alert dialog for the first rule that fails.
 */
package com.galridex.reader.fragments

import android.app.DatePickerDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker
import java.net.HttpURLConnection
import java.util.Calendar
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import api.ApiClient
import api.ApiResponse
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.ProgressDialogHelper
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.ValidationUtils
import com.galridex.reader.utility.showAlertDialog
import databinding.PersonalDetailsBinding
import org.json.JSONObject
import resources.ColorRes
import resources.LayoutRes
import resources.ResourceArrays
import resources.StringRes

/**
 * Every cast of activity here assumes an OrderDetailsActivity host, so any other host throws
 * ClassCastException; build instances through newInstance so the argument bundle exists.
 */
class BillingDetailsFragment2: Fragment() {

    /**
     * Assigned in onCreateView, so every setup method and watcher below may only run after the
     * view is inflated.
     */
    lateinit var binding: PersonalDetailsBinding

    /**
     * Assigned in onViewCreated before any field setup runs; the setup methods and
     * updateSubmitButton all read session values through it.
     */
    private lateinit var mSessionUtility:SessionUtility
    /**
     * Stays null when the stored user JSON string is empty; saveFormData then skips every
     * userJson.put, and submitCheckout takes the direct checkout path.
     */
    private var userJson: JSONObject? = null
    private var isLoggedIn: Boolean = false
    /**
     * An organisation currency of "INR" makes setupStateField show the state picker even for
     * guests.
     */
    private var currency: String? = null
    /**
     * True when the pref "recurSubscriptionPlan2" equals "true", ignoring case; it hides the state
     * picker for guests, and saveFormData then sends OUTSIDE_INDIA_STATE as the GST state.
     */
    private var isRecurringSubscription: Boolean = false

    private var isLiveSession: Boolean = false
    private val TAG = "BillingDetailsFragment"

    /**
     * A single object for the fragment's life, so each saveFormData call overwrites the same keys
     * rather than adding new ones; UpdateProfileTask sends it as the userData form field.
     */
    private val checkoutParams = JSONObject()

    /**
     * Inserted at index 1 of the state dropdown, and getStateIndex maps it back to 1 so that
     * validateForm accepts it.
     */
    private val OUTSIDE_INDIA_STATE = "Outside India"



    companion object {
        /**
         * Stores the flag under "isLiveSession", the key onCreate reads back.
         */
        fun newInstance(isLiveSession: Boolean): BillingDetailsFragment2 {
            val fragment = BillingDetailsFragment2()
            val args = Bundle()
            args.putBoolean("isLiveSession", isLiveSession)
            fragment.arguments = args
            return fragment
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to false when there are no arguments or the key is missing.
        isLiveSession = arguments?.getBoolean("isLiveSession", false) ?: false
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = DataBindingUtil.inflate(
            inflater,
            LayoutRes.fragment_billing_details_checkout_v2, container, false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host's header is hidden while this form is shown.
        val orderDetailsActivity = activity as OrderDetailsActivity
        orderDetailsActivity.getBinding().headerLayout.visibility = GONE

        mSessionUtility = SessionUtility.getInstance(requireActivity())
        isLoggedIn = mSessionUtility.isLoggedIn()
        currency = mSessionUtility.getOrganisationCurrencyCode()

        // The stored string is parsed only when non-empty, so JSONObject never receives an empty
        // string here.
        if (mSessionUtility.getUserJson().isNotEmpty()) {
            val userString: String = mSessionUtility.getUserJson()
            userJson = JSONObject(
                userString
            )
        }



        isRecurringSubscription = mSessionUtility.getPrefString("recurSubscriptionPlan2").equals("true", true)
        // Runs first so edtPan visibility is already set when updateSubmitButton first checks
        // panDetailsValid.
        setupFieldsIfEnabled()

        // Logged-in users in India get name, phone and state with email hidden; logged-in users
        // elsewhere get name and email with phone and state hidden; guests get all four fields.
        if (isLoggedIn) {
            setupCountryPicker()

                if (mSessionUtility.getCountryCode() == "IN") {
                    setupNameField()
                    setupPhoneField()
                    setupStateField()
                    binding.tvEmail.visibility = GONE
                    binding.edtEmail.visibility = GONE
                } else {
                    setupNameField()
                    setupEmailField()
                    binding.tvPhone.visibility = GONE
                    binding.mcvPhone.visibility = GONE
                    binding.edtPhoneNumber.visibility = GONE
                    binding.stateLayout.visibility = GONE
                }
        } else {
            setupNameField()
            setupEmailField()
            setupStateField()
            setupPhoneField()
        }

        // Only logged-in users get this watcher; guests get a plain one in setupPhoneField. For
        // India it caps the number at 10 characters: typing "98765 432101" normalizes to
        // "98765432101", which is cut to "9876543210". The setText re-enters this watcher with 10
        // characters, so no further cut happens.
        if(isLoggedIn) {
            binding.edtPhoneNumber.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (mSessionUtility.getCountryCode() == "IN") {
                        val raw = normalizePhone(s.toString())
                        if (raw.length > 10) {
                            val trimmed = raw.substring(0, 10)
                            binding.edtPhoneNumber.setText(trimmed)
                            binding.edtPhoneNumber.setSelection(10)
                        }
                        val nameFilled = binding.edtName.text?.isNotEmpty() == true && raw.length == 10
                        if (nameFilled) {
                            binding.stateActv.text?.length
                        }
                        // The error also appears while the field is empty, and the field is
                        // re-enabled so a locked, invalid saved number can be edited.
                        val phoneValid = isPhoneNumberValid()
                        if (phoneValid) {
                            binding.tvPhoneError.visibility = GONE
                        } else {
                            binding.tvPhoneError.text = "Please enter a valid phone number"
                            binding.tvPhoneError.visibility = VISIBLE
                            binding.edtPhoneNumber.isEnabled = true
                        }
                        updateSubmitButton()
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        // Evaluates once after setup so the button reflects prefilled and locked values.
        updateSubmitButton()
    }


    /**
     * Indexes the raw state_list, not the dropdown list with the inserted option. Returns 1 for
     * OUTSIDE_INDIA_STATE, the matching index ignoring case, or 0 when nothing matches. The first
     * array entry also gives 0, and validateForm treats 0 as no valid choice, so the default text
     * from setupStateField fails validation.
     */
    private fun getStateIndex(state:String): Int {
        val res = resources
        val stateArray = res.getStringArray(ResourceArrays.state_list)
        if(state == OUTSIDE_INDIA_STATE)
            return 1
        for(i in stateArray.indices) {
            if(stateArray[i].equals(state, true)) return i
        }
        return 0
    }

    /**
     * Valid only when the normalized text is exactly 10 characters and passes ValidationUtils. For
     * example, "98765 43210" becomes "9876543210" and is checked, while "+919876543210" keeps its
     * plus, has 13 characters, and fails.
     */
    private fun isPhoneNumberValid(): Boolean {
        val phone = normalizePhone(binding.edtPhoneNumber.text.toString())
        return phone.isNotEmpty() && phone.length == 10 && ValidationUtils.isValidPhone(phone)
    }

    /**
     * The country is fixed to the session country code and cannot be changed by tapping.
     */
    private fun setupCountryPicker() {
        binding.countryCodePicker.setCountryForNameCode(mSessionUtility.getCountryCode())
        binding.countryCodePicker.isClickable = false
    }

    /**
     * Called only when the activity requires PAN; it shows the date of birth row and opens the
     * picker on tap.
     */
    private fun setupDatePicker() {
        binding.tvDob.visibility = VISIBLE
        binding.cardDob.visibility = VISIBLE
        binding.dobLayout.setOnClickListener { showDatePicker(it) }
    }

    /**
     * The dialog opens on today's date.
     */
    private fun showDatePicker(view: View) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            requireContext(),
            { picker, selectedYear, selectedMonth, selectedDay ->
                onDateSet(picker, selectedYear, selectedMonth, selectedDay)
            },
            year, month, day
        )

        // Set maximum date to current date to prevent future date selection
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()

        // Show the dialog
        datePickerDialog.show()
    }

    private fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        // Format the selected date and set it to the EditText
        val formattedDate = String.format("%02d/%02d/%04d", day, month + 1, year)
        binding.dobEdit.setText(formattedDate)
        binding.dobEdit.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorPrimary10))
        // hasDob in updateSubmitButton depends on dobEdit text, so the button is re-evaluated
        // after a date is picked.
        updateSubmitButton()
    }

    /**
     * Only guests get a saved email prefilled and locked; logged-in users type it in.
     */
    private fun setupEmailField() {


        binding.edtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton()
            }
        })

        binding.edtEmail.hint = AnalyticsHelper.getInstance().getLocalizedString(StringRes.enter_email, "enter_email")

        if(!isLoggedIn) {
            val savedEmail = mSessionUtility.getEmail2()
            if (savedEmail != null && savedEmail.isNotEmpty()) {
                binding.edtEmail.setText(savedEmail)
                binding.edtEmail.isEnabled = false
            }
        }
    }

    /**
     * A saved "fname" from the user JSON is prefilled and locks the field, so the user cannot edit
     * it.
     */
    private fun setupNameField() {
        binding.edtName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton()
            }
        })

        binding.edtName.hint = AnalyticsHelper.getInstance().getLocalizedString(StringRes.enter_name, "enter_name")
        val savedName = mSessionUtility.getUserJsonString("fname")
        if (savedName != null && savedName.isNotEmpty()) {
            binding.edtName.setText(savedName)
            binding.edtName.isEnabled = false
        }
    }
    /**
     * Input is forced to upper case and limited to 10 characters before validation sees it.
     */
    private fun setupPanField() {

        binding.edtPan.setFilters(
            arrayOf<InputFilter>(
                InputFilter.AllCaps(), InputFilter.LengthFilter(10)
            )
        )

        binding.tvPan.visibility = VISIBLE
        binding.edtPan.visibility = VISIBLE


        binding.edtPan.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable?) {
                // The error shows for an empty value as well as a malformed one.
                val panValue = binding.edtPan.text.toString().trim()
                val isPanValid: Boolean = panValue.isNotEmpty() &&
                        ValidationUtils.isValidPan(panValue)
                if (isPanValid) {
                    binding.tvPanError.visibility = GONE
                } else {
                    binding.tvPanError.text = "Please enter a valid PAN number"
                    binding.tvPanError.visibility = VISIBLE
                }
                updateSubmitButton()
            }
        })

        binding.edtPan.hint = AnalyticsHelper.getInstance().getLocalizedString(StringRes.enter_pan, "enter_pan")
        // A saved PAN is prefilled but, unlike name and phone, the field stays editable.
        val savedPan = mSessionUtility.getUserJsonString("pan")
        if (savedPan != null && savedPan.isNotEmpty()) {
            binding.edtPan.setText(savedPan)

        }
    }

    /**
     * Links the picker to the phone field. For guests the default country comes from the user's
     * country code; logged-in users already had it set in setupCountryPicker.
     */
    private fun setupPhoneField() {
        binding.countryCodePicker.registerPhoneNumberTextView(binding.edtPhoneNumber)

        if(!isLoggedIn)
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(mSessionUtility.getUserCountryCode())

        // Logged-in users get their phone watcher in onViewCreated, so this one is for guests
        // only.
        if(!isLoggedIn) {
            binding.edtPhoneNumber.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateSubmitButton()
                }
            })
        }

        val savedPhone = mSessionUtility.getUserJsonString("phone")
        // Read after the default country is applied, so the prefix matches the picker's current
        // country.
        val countryCode = binding.countryCodePicker.selectedCountryCodeWithPlus

        if (savedPhone.isNotEmpty()) {
            // Remove country code from phone number if it starts with it
            var cleanedPhone = savedPhone
            // For example, a saved "+919876543210" with code "+91" becomes "9876543210".
            if (savedPhone.startsWith(countryCode)) {
                cleanedPhone = savedPhone.replace(countryCode, "")
            }
            binding.edtPhoneNumber.hint = AnalyticsHelper.getInstance().getLocalizedString(StringRes.enter_phone_number, "enter_phone_number")
            binding.edtPhoneNumber.setText(cleanedPhone)
            // With a saved number, both the phone field and the country picker are locked.
            binding.edtPhoneNumber.isEnabled = false
            binding.countryCodePicker.isEnabled = false
        }
    }

    private fun setupStateField() {
        // Guests on a recurring plan never see the state picker, and saveFormData then sends
        // OUTSIDE_INDIA_STATE.
        if (isRecurringSubscription && !isLoggedIn) {
            binding.stateLayout.visibility = GONE
            return
        }

        // Shown when the organisation currency is INR, or when a logged-in user's country code is
        // "IN".
        val shouldShowState = currency == "INR" || (isLoggedIn && mSessionUtility.getCountryCode() == "IN")

        if(!shouldShowState) {
            binding.stateLayout.visibility = GONE
            return
        }

        binding.stateLayout.visibility = VISIBLE

        // Create the list of states with "Outside India" option
        val items = ArrayList<String>()
        val res = resources
        val state_array = res.getStringArray(ResourceArrays.state_list)

        for(i in state_array) {
            items.add(i)
        }
        // The option goes in at index 1 so the first array entry stays at index 0 as the default
        // text.
        items.add(1, OUTSIDE_INDIA_STATE)

        val dataAdapter = ArrayAdapter(
            requireActivity(), LayoutRes.item_field_list_item, items.toTypedArray()
        )

        binding.stateActv?.setAdapter(dataAdapter)

        binding.stateActv.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton()
            }
        })

        // Set default text to the first item
        binding.stateActv.setText(items[0], false)

        // Set value from userJson if available
        if (userJson != null && userJson!!.has("gstState")) {
            val savedState = userJson?.getString("gstState")
            if (savedState != null && savedState.isNotEmpty()) {
                binding.stateActv.setText(userJson!!.getString("gstState"))
                binding.stateActv.isEnabled = false
            }
        }

    }


    /**
     * Builds the phone number as picker code plus field text, e.g. "+91" + "9876543210" =
     * "+919876543210", and writes it, the name and the state into checkoutParams, into userJson
     * when present, and into the activity.
     */
    private fun saveFormData() {
        val countryCode = binding.countryCodePicker.selectedCountryCodeWithPlus
        val phone = countryCode + binding.edtPhoneNumber.text.toString()
        (requireActivity() as OrderDetailsActivity).setPhone(phone)
        checkoutParams.put("phone", phone)
        if (userJson != null) userJson!!.put("phone", phone)

        checkoutParams.put("fname", binding.edtName.text.toString())

        if (userJson != null) userJson!!.put("fname", binding.edtName.text.toString())

        // PAN and date of birth are passed on only when the PAN field is shown.
        if(binding.edtPan.visibility == VISIBLE) {
            (requireActivity() as OrderDetailsActivity).setPanNumber(binding.edtPan.text.toString().trim())
            (requireActivity() as OrderDetailsActivity).setDateOfBirth(binding.dobEdit.text.toString().trim())
        }
        (requireActivity() as OrderDetailsActivity).setName(binding.edtName.text.toString())
        (requireActivity() as OrderDetailsActivity).setName(binding.edtName.text.toString())
        (requireActivity() as OrderDetailsActivity).setEmail(binding.edtEmail.text.toString())

        // Handle state field based on subscription type
        (requireActivity() as OrderDetailsActivity).setGstState(
            if (isRecurringSubscription) OUTSIDE_INDIA_STATE else binding.stateActv.text.toString()
        )
        // Logged-in users outside India always get OUTSIDE_INDIA_STATE, overriding the value set
        // just above.
        if(isLoggedIn) {
            if(mSessionUtility.getCountryCode() != "IN") {
                (requireActivity() as OrderDetailsActivity).setGstState(OUTSIDE_INDIA_STATE)
            }
        }

        // An empty or null state is not added to checkoutParams or userJson.
        if(!(requireActivity() as OrderDetailsActivity).getGstState().isNullOrEmpty()) {
            checkoutParams.put("gstState", (requireActivity() as OrderDetailsActivity).getGstState())
            if (userJson != null) userJson!!.put("gstState", (requireActivity() as OrderDetailsActivity).getGstState())
        }

        // Mark as checkout
        checkoutParams.put("checkout", true)

    }


    /**
     * Whether PAN and date of birth are asked for is decided by the activity's isPanRequired.
     */
    private fun setupFieldsIfEnabled() {

        val orderDetailsActivity = requireActivity() as OrderDetailsActivity
        if(orderDetailsActivity.isPanRequired()) {
            setupPanField()
            setupDatePicker()
        }

    }

    /**
     * saveFormData runs before userJson is written back to the session, so the stored JSON already
     * holds the new values.
     */
    fun submitCheckout() {
        // Save form data first
        saveFormData()

        if (mSessionUtility.getUserJson().isNotEmpty()) {
            mSessionUtility.setUserJson(userJson.toString())
            // Checkout goes ahead only after the profile post returns HTTP 200; see onPostExecute.
            UpdateProfileTask().execute()
        } else {
            (requireActivity() as OrderDetailsActivity).proceedToCheckout()
        }
    }

    /**
     * Sets the activity's checkout button from the current field values. The required fields
     * depend on login state, country and whether the state picker is shown, and PAN plus date of
     * birth count only when the PAN field is visible.
     */
    fun updateSubmitButton() {
        var validPan = false
        var hasDob = false
        var panNotRequired = false

        if (binding.edtPan.visibility == VISIBLE) {
            val panValue = binding.edtPan.text.toString().trim()
            validPan = panValue.isNotEmpty() &&
                    ValidationUtils.isValidPan(
                        panValue
                    )

            if(binding.dobEdit.text.toString().isNotEmpty()) {
                hasDob = true
            }

        } else
            panNotRequired = true

        // PAN and date of birth only count when the PAN field is shown
        val panDetailsValid = panNotRequired || (validPan && hasDob)

        // Logged-in users in India need a name, a valid 10-digit phone, a state text, and PAN
        // details when they are shown.
        if(isLoggedIn) {
            if(mSessionUtility.getCountryCode() == "IN") {
                val isPhoneValid = isPhoneNumberValid()
                // Unlike the phone watcher, the error here shows only when the field has text; an
                // empty phone just keeps the button off.
                if (binding.edtPhoneNumber.text?.trim().toString()
                        .isNotEmpty()
                ) {
                    if (isPhoneValid) {
                        binding.tvPhoneError.visibility = GONE
                    } else {
                        binding.tvPhoneError.text = "Please enter a valid phone number"
                        binding.tvPhoneError.visibility = VISIBLE
                        binding.edtPhoneNumber.isEnabled = true
                    }

                }

                if (binding.edtName.text.toString().isNotEmpty() &&
                    panDetailsValid &&
                    isPhoneValid &&
                    binding.stateActv.text.toString().isNotEmpty()
                ) {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(true)
                } else {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(false)
                }
            } else {
                // Outside India only non-empty name and email are required here; email format is
                // checked later by validateForm.
                if (binding.edtName.text.toString().isEmpty() || binding.edtEmail.text.toString().isEmpty()) {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(false)
                } else {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(true)
                }
            }
        } else {
            // Guests need a name, a phone and PAN details, plus a state text when the state picker
            // is shown. The phone is only checked for being non-empty.
            if (binding.stateLayout.visibility != VISIBLE) {
                if (binding.edtName.text.toString().isNotEmpty() &&
                    binding.edtPhoneNumber.text.toString().isNotEmpty() &&
                    panDetailsValid
                ) {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(true)
                } else {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(false)
                }
            } else {
                if (binding.edtName.text.toString().isNotEmpty() &&
                    binding.edtPhoneNumber.text.toString().isNotEmpty() &&
                    binding.stateActv.text.toString().isNotEmpty() &&
                    panDetailsValid
                ) {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(true)
                } else {
                    (activity as OrderDetailsActivity).setCheckoutEnabled(false)
                }
            }
        }

    }

    /**
     * Removes spaces and plus signs, then puts back one leading plus if the input began with one:
     * "+91 98 765" becomes "+9198765".
     */
    fun normalizePhone(input: String): String {
        var result = input
            .replace(" ", "")
            .replace("+", "")
        if (input.startsWith("+")) result = "+$result"
        return result
    }

    /**
     * Checks run in order and stop at the first failure, which shows an alert and returns false;
     * true means every applicable check passed.
     */
    fun validateForm(): Boolean {

        // Logged-in users need a valid email only outside India, where the email field is shown.
        if(!ValidationUtils.isValidEmail(binding.edtEmail.text.toString()) && isLoggedIn) {
            if (mSessionUtility.getCountryCode() != "IN") {
                showAlertDialog(
                    requireActivity(),
                    AnalyticsHelper.getInstance().getLocalizedString(StringRes.error, "error"),
                    AnalyticsHelper.getInstance().getLocalizedString(StringRes.valid_email_id_alert, "valid_email_id_alert")
                )
                return false
            }
        }

        // Guests always need a valid email.
        if(!ValidationUtils.isValidEmail(binding.edtEmail.text.toString()) && !isLoggedIn) {
            showAlertDialog(
                requireActivity(),
                AnalyticsHelper.getInstance().getLocalizedString(StringRes.error, "error"),
                AnalyticsHelper.getInstance().getLocalizedString(StringRes.valid_email_id_alert, "valid_email_id_alert")
            )
            return false
        }

        // The trim removes spaces and control characters, so a phone made only of whitespace
        // counts as empty.
        if (binding.edtPhoneNumber.text.toString().trim { it <= ' ' }.length == 0 && !isLoggedIn) {
            showAlertDialog(
                requireActivity(),
                AnalyticsHelper.getInstance().getLocalizedString(StringRes.error, "error"),
                AnalyticsHelper.getInstance().getLocalizedString(StringRes.valid_phone_number_alert, "valid_phone_number_alert")
            )
            return false
        }
        if(isLoggedIn) {
            // Logged-in users in India need a phone; format is checked by isPhoneNumberValid in
            // updateSubmitButton.
            if (mSessionUtility.getCountryCode() == "IN" && binding.edtPhoneNumber.text.toString().trim { it <= ' ' }.length == 0) {
                showAlertDialog(
                    requireActivity(),
                    AnalyticsHelper.getInstance().getLocalizedString(StringRes.error, "error"),
                    AnalyticsHelper.getInstance().getLocalizedString(StringRes.valid_phone_number_alert, "valid_phone_number_alert")
                )
                return false
            }
        }

        // State is only validated when the state field is shown
        if (binding.stateLayout.visibility == VISIBLE) {
            // An empty state, or one whose getStateIndex is 0, fails; this includes the default
            // first entry and any text not in state_list.
            if (binding.stateActv.text.toString().isEmpty() ||
                getStateIndex(binding.stateActv.text.toString()) == 0
            ) {
                showAlertDialog(
                    requireActivity(),
                    AnalyticsHelper.getInstance().getLocalizedString(StringRes.error, "error"),
                    AnalyticsHelper.getInstance().getLocalizedString(StringRes.valid_state_alert, "valid_state_alert")
                )
                return false
            }
        }

        return true
    }

    /**
     * An inner class, so it reads the fragment's fields and can call saveFormData directly.
     */
    inner class UpdateProfileTask : AsyncTask<Void, Void, String>() {
        /**
         * Starts with AppUtils.defaultResponseCode, so if postForm throws, the status check below
         * compares against that code instead of a missing response.
         */
        private var response: ApiResponse? = ApiResponse("", AppUtils.defaultResponseCode)

        override fun doInBackground(vararg voids: Void): String {
            try {
                val jsonParams: MutableMap<String, String> = HashMap()

                // Save form data which will update checkoutParams
                saveFormData()

                // The whole checkoutParams object is sent as one JSON string under the "userData"
                // form key.
                jsonParams["userData"] = checkoutParams.toString()

                // The profile path is built from the user id held by AnalyticsHelper.
                response = ApiClient.postForm("/users/" + AnalyticsHelper.getInstance().getUserId() + "/profile" ,jsonParams)
                Log.d(TAG, "UpdateUserProfile: " + response?.statusCode?.toString() + " : " + response?.body)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Only HTTP 200 gives "true"; any other code, or the default after an exception, gives
            // "false".
            return if (response!!.statusCode == HttpURLConnection.HTTP_OK) {
                "true"
            } else "false"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // The progress dialog is dismissed on both success and failure.
            ProgressDialogHelper.dismiss()
            if (result == "true") {
                // On "false" nothing more happens here, and the user stays on this form.
                val orderDetailsActivity = activity as OrderDetailsActivity
                orderDetailsActivity.proceedToCheckout()
            }
        }
    }
}
