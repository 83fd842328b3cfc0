/*
 * Shows and edits the signed-in user's profile: picture, name, email, phone, a tax state spinner,
 * and extra fields described by the organisation's "userProfileFields" JSON, then posts the result
 * to the server. onCreateView binds views and loads the picture. onViewCreated builds the dynamic
 * field views, fills them from the session's stored user JSON and hooks LiveData observers. A save
 * runs onSaveClick, which checks the phone, then submitProfile, which gathers every field by its
 * view tag into one JSON object, then postProfile, which sends it off the main thread and merges
 * it into the session on success. Image picks come back through onActivityResult and are uploaded
 * either as the profile picture (request code 0) or as a file field (request code 1), with the
 * server file names kept in uploadedFiles until the next save.
 */
package com.galridex.reader.fragments

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import data.remote.LoginAction
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.Target
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.HomeActivity as HomeScreenActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.AppConfig as ApiUrls
import com.galridex.reader.utility.dpToPx
import com.galridex.reader.utility.showAlertDialog
import com.galridex.reader.utility.showShortToast
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.SessionUtility
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import resources.FontRes
import api.ApiClient
import api.ApiResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import resources.ColorRes
import resources.DrawableRes
import resources.IdRes
import resources.IntegerRes
import resources.LayoutRes
import resources.ResourceArrays
import resources.StringRes
import androidx.core.widget.TextViewCompat
import app.chat2.VerifyEmailPhoneViewModel
import java.io.IOException
import java.util.Calendar
import java.util.Date

/**
 * Every lateinit view below is bound in onCreateView, and profileViewModel is set in
 * onViewCreated, so no method here may run before those two. Flags set while building fields are
 * read later when filling and saving.
 */
class EditProfileFragment : Fragment() {

    private lateinit var zoomOutFrame: FrameLayout
    private lateinit var zoomInFrame: FrameLayout
    private lateinit var containerLayout: LinearLayout
    private lateinit var cameraIcon: ImageView
    /**
     * Both avatar image views are loaded from the same URL and are updated together when a new
     * profile picture is picked.
     */
    private lateinit var zoomOutImage: ImageView
    private lateinit var zoomInImage: ImageView

    private lateinit var profileViewModel: VerifyEmailPhoneViewModel
    private lateinit var app: ApplicationLevel
    private lateinit var session: SessionUtility

    private lateinit var firstNameEditText: EditText
    private lateinit var tvFirstName: TextView
    private lateinit var emailEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var stateLayout: LinearLayout
    private lateinit var statesSpinner: Spinner
    private lateinit var innerContainer: LinearLayout
    private lateinit var saveButton: Button
    /**
     * Points at the upload button of the most recently built file field only. buildDynamicFields
     * overwrites it for each file field, and onActivityResult hides that one button after a field
     * image is picked.
     */
    private var dynamicUploadButton: ImageView?= null
    /**
     * Set to true as soon as userProfileFields has at least one entry. submitProfile walks the
     * dynamic fields and checks required ones only when it is true.
     */
    private var hasDynamicFields: Boolean = false
    /**
     * Set only when a field with key "phone" (any case) is configured. Without it the phone row is
     * hidden and no phone is sent.
     */
    private var hasPhoneField: Boolean = false

    /**
     * Turned on together with hasDynamicFields for any configured field, which also makes the name
     * row visible. submitProfile sends "fname" only when it is true.
     */
    private var hasFirstNameField: Boolean = false

    /**
     * Maps a file field's key to a server file name. buildDynamicFields seeds it from the stored
     * profile, each successful uploadField replaces the entry, and submitProfile reads it. An
     * entry with a null or empty value counts as not uploaded.
     */
    private val uploadedFiles = HashMap<String, String?>()
    /**
     * Set by pickImageFor just before the picker opens, so onActivityResult and uploadField know
     * which field and which preview the returned image belongs to. Both keep their last values
     * after use.
     */
    private var pendingFieldKey: String? = null
    private var pendingImageView: ImageView? = null
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var phoneContainer: LinearLayout
    /**
     * Takes focus after a save, so the field being edited loses focus before the keyboard is
     * hidden.
     */
    private lateinit var dummyView: EditText
    private lateinit var tvProfileEmail: TextView
    private lateinit var tvProfilePhone: TextView
    private var tvState: TextView? = null
    private var shortAnimTime: Int = 0
    /**
     * Copied from the name input at save time and sent as "fname".
     */
    private var firstName = ""
    private var phoneNumber = ""
    /**
     * Taken from the phone field's displayName. It is shown as the hint only when no phone is
     * stored yet.
     */
    private var phoneHint = ""
    /**
     * phoneEditable comes from the phone field's isEditable flag. phoneEnabled is recomputed in
     * populateFields as "phone empty or editable" and decides whether onSaveClick checks and sends
     * the phone at all.
     */
    private var phoneEditable = false
    private var phoneEnabled = true
    /**
     * When true, the phone input is capped at 10 characters and onSaveClick rejects any other
     * length.
     */
    private var phoneLengthLimited = false
    private var glideRequestManager: RequestManager? = null
    /**
     * Shared by postProfile, uploadField and uploadProfilePicture. Each reuses an existing dialog,
     * so the message set when it was first created stays. The two upload tasks reset it to null
     * after dismissing it; postProfile only dismisses it.
     */
    var progressDialog: ProgressDialog? = null
    private var defaultGstState = "Outside India" // Default state for recurring subscriptions
    /**
     * Read once from the session string "recurSubscriptionPlan2", compared with "true" ignoring
     * case. When set, the state row is hidden and defaultGstState is always sent as gstState.
     */
    private var isRecurringSubscription = false
    /**
     * When set, the country picker is fixed to the session country. For "IN", a changed phone goes
     * through OTP verification after saving instead of being sent with the profile.
     */
    private var isCountryLocked = false
    /**
     * Set by submitProfile when, in the locked-country flow, the new encoded phone differs from
     * the stored one (case-sensitive). For "IN", postProfile then requests an OTP instead of
     * showing the success toast.
     */
    private var phoneChanged = false
    private var closeButton: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(LayoutRes.edit_profile_fragment, container, false)
        // Read before any view is set up, because the phoneLengthLimited check below and
        // lockCountryPicker in onViewCreated depend on it.
        isCountryLocked = SessionUtility.getInstance(requireContext()).isCheckoutV2LoginSignupFlow()
        // Initialize UI components
        zoomOutFrame = rootView.findViewById(IdRes.frame_zoom_out)
        zoomInFrame = rootView.findViewById(IdRes.frame_zoom_in)
        containerLayout = rootView.findViewById(IdRes.container_1)
        cameraIcon = rootView.findViewById(IdRes.icon_image_view)
        zoomOutImage = rootView.findViewById(IdRes.zoom_out_image)
        zoomInImage = rootView.findViewById(IdRes.zoom_in_image)
        closeButton = rootView.findViewById(IdRes.img_close)
        countryCodePicker = rootView.findViewById(IdRes.ccp)
        phoneContainer = rootView.findViewById(IdRes.phone_number_container)
        stateLayout = rootView.findViewById(IdRes.states_list_container)
        statesSpinner = rootView.findViewById(IdRes.state_spinner)
        tvProfileEmail = rootView.findViewById(IdRes.tv_profile_email)
        tvProfilePhone = rootView.findViewById(IdRes.tv_profile_phone)
        tvState = rootView.findViewById(IdRes.tv_state)
        val titleTextView: AppCompatTextView = rootView.findViewById(IdRes.txt_title)

        // Initialize application level and session utility
        app = ApplicationLevel.getInstance()
        session = SessionUtility.getInstance(activity)
        isRecurringSubscription = session.getResponseString("recurSubscriptionPlan2").equals("true", ignoreCase = true)

        shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        // Two cases turn on the 10-character phone limit: a package name string containing
        // "exampleacademy", or the locked-country flow with session country "IN".
        val packageName = resources.getString(StringRes.packageName)
        // Set some configurations based on package name
        if (packageName.contains("exampleacademy")) {
            phoneLengthLimited = true
        }
        if (isCountryLocked && session.countryCode == "IN")
            phoneLengthLimited = true

        // Initialize Glide Request Manager
        glideRequestManager = Glide.with(activity!!)

        // Set profile image
        val profilePicVersion =
            ApiUrls.getApiUrl("BASE_URL") + "profile/" + app.userId + "/thumb?&v=" + session.getUserJsonString(
                "profilePicVersion"
            )

        // The thumbnail URL is BASE_URL + "profile/<userId>/thumb?&v=" + the stored
        // profilePicVersion. A different version string gives a different URL, so Glide does not
        // reuse an image cached under an older one. Both avatar views get the same circle-cropped
        // bitmap, with the avatar drawable as placeholder.
        glideRequestManager!!.asBitmap()
            .load(profilePicVersion)
            .apply(RequestOptions.circleCropTransform())
            .placeholder(DrawableRes.avatar)
            .into(zoomOutImage)

        glideRequestManager!!.asBitmap()
            .load(profilePicVersion)
            .apply(RequestOptions.circleCropTransform())
            .placeholder(DrawableRes.avatar)
            .into(zoomInImage)

        // Set up camera icon click listener
        cameraIcon.setOnClickListener { v ->
            onCameraClick(
                v
            )
        }
        // innerContainer receives every dynamic field view. It is also where submitProfile and
        // uploadField look those views up by tag.
        innerContainer = rootView.findViewById(IdRes.inner_container)
        firstNameEditText = rootView.findViewById(IdRes.first_name)
        tvFirstName = rootView.findViewById(IdRes.tv_first_name)
        emailEditText = rootView.findViewById(IdRes.edit_profile_email)
        saveButton = rootView.findViewById(IdRes.save_button)
        phoneEditText = rootView.findViewById(IdRes.edit_profile_phone)
        dummyView = rootView.findViewById(IdRes.dummy_view)
        // Every label, hint and button text goes through app.getLocalizedString, with a string
        // resource and a key name.
        titleTextView.text = app.getLocalizedString(StringRes.edit_profile, "edit_profile")
        tvFirstName.text = app.getLocalizedString(StringRes.name, "name")
        tvProfileEmail.text = app.getLocalizedString(StringRes.email, "email")
        tvProfilePhone.text = app.getLocalizedString(StringRes.phone, "phone")

        firstNameEditText.hint = app.getLocalizedString(StringRes.name, "name")
        emailEditText.hint = app.getLocalizedString(StringRes.email, "email")
        phoneEditText.hint = app.getLocalizedString(StringRes.phone, "phone")
        saveButton.text = app.getLocalizedString(StringRes.save, "save")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the OTP request and its LiveData live as long as the
        // fragment does.
        profileViewModel = ViewModelProvider(this)[VerifyEmailPhoneViewModel::class.java]
        setupCloseButton()
        // buildDynamicFields must run before populateFields. It sets hasPhoneField, phoneHint,
        // phoneEditable and hasFirstNameField, which populateFields reads to decide what to show
        // and fill.
        buildDynamicFields()
        populateFields()
        observeViewModel()

        // Runs last, so the session country it sets replaces the user country that populateFields
        // applied to the picker.
        if (isCountryLocked)
            lockCountryPicker()
    }

    /**
     * Fixes the picker to the session's country code and turns off clicks, focus and the enabled
     * state, so the user cannot change the dial code.
     */
    private fun lockCountryPicker() {
        countryCodePicker.setCountryForNameCode(session.countryCode)
        countryCodePicker.apply {
            isClickable = false
            isFocusable = false
            isEnabled = false
        }

    }

    private fun setupCloseButton() {
        closeButton?.setOnClickListener { goBack(it) }
    }

    /**
     * Closing the screen goes through the host activity's back handling, so whatever back
     * behaviour that activity has applies here.
     */
    private fun goBack(view: View?) {
        activity?.onBackPressed()
    }

    private fun populateFields() {
        // The picker is tied to the phone input and set to the user's stored country before the
        // stored phone is split, because the split uses the picker's selected dial code.
        if (hasPhoneField) {
            countryCodePicker.registerPhoneNumberTextView(phoneEditText)
            countryCodePicker.setDefaultCountryUsingNameCodeAndApply(
                session.userCountryCode
            )
            val phone = session.getUserJsonString("phone")!!
            var phoneWithoutCode: String
            if (phone.isNotEmpty()) {
                // Example: with a stored phone "+4412345" and "+44" selected, the code is removed
                // and "12345" is shown, which formatPhone keeps as is. A stored phone that does
                // not start with the code is shown whole.
                val countryCode = countryCodePicker.selectedCountryCodeWithPlus!!
                phoneWithoutCode = if (phone.startsWith(
                        countryCode
                    )
                ) phone.replace(countryCode, "") else phone
                phoneEditText.setText(formatPhone(phoneWithoutCode))
            } else {
                phoneEditText.hint = phoneHint
            }
            phoneContainer.visibility = View.VISIBLE
            if (phoneLengthLimited) applyPhoneLengthFilter()
            // A number already on file locks the input and the picker unless the field is
            // editable. An empty phone always stays open, so the user can add one. phoneEnabled
            // keeps this result for onSaveClick and submitProfile.
            val phoneEmpty = phoneEditText.text.toString().isEmpty()
            phoneEditText.isEnabled = phoneEmpty || phoneEditable
            countryCodePicker.isClickable = phoneEmpty || phoneEditable
            phoneEnabled = phoneEmpty || phoneEditable
        } else {
            phoneContainer.visibility = View.GONE
        }
        if (hasFirstNameField)
            // The name input is filled only when dynamic fields exist. The email input is always
            // filled from session.emailWithoutOrgPrefix.
            firstNameEditText.setText(session.getUserJsonString("fname"))
        emailEditText.setText(session.emailWithoutOrgPrefix)
        saveButton.setOnClickListener { v -> onSaveClick(v) }
        // In the locked flow for "IN", the picker is set to the user's country and disabled here.
        // onViewCreated then calls lockCountryPicker, which sets it to the session country.
        if (isCountryLocked && session.countryCode == "IN") {
            countryCodePicker.setCountryForNameCode(session.userCountryCode)
            countryCodePicker.apply {
                isClickable = false
                isFocusable = false
                isEnabled = false
            }
        }
    }

    /**
     * Reads the phone only when the field exists and is enabled. Otherwise the profile is
     * submitted with an empty phone, which submitProfile does not send because the same two flags
     * guard it there.
     */
    private fun onSaveClick(v: View) {
        if (hasFirstNameField) firstName = firstNameEditText.text.toString()
        if (hasPhoneField && phoneEnabled) {
            // Example: input " +1 23 45 " trims to "+1 23 45", and formatPhone gives "+12345",
            // length 6. With phoneLengthLimited on, this fails the 10-character check.
            phoneNumber = formatPhone(phoneEditText.text.toString().trim())
            // The length check runs first. With the limit on, an empty phone therefore gets the
            // 10-digit toast and returns, and never reaches the empty-phone dialog.
            if (phoneLengthLimited && phoneNumber.length != 10) {
                Toast.makeText(
                    activity, app.getLocalizedString(
                        StringRes.valid_10_digit_phone_number_alert,
                        "valid_10_digit_phone_number_alert"
                    ), Toast.LENGTH_SHORT
                ).show()
                return
            }
            // An empty phone only shows a dialog and posts nothing, but focus still moves and the
            // keyboard still hides below. Otherwise the picker's dial code is put in front: "+44"
            // and "12345" give "+4412345".
            if (phoneNumber.isEmpty())
                showAlertDialog(
                    activity, app.getLocalizedString(StringRes.error, "error"), app.getLocalizedString(
                        StringRes.valid_phone_number_alert,
                        "valid_phone_number_alert"
                    )
                ) else submitProfile(countryCodePicker.selectedCountryCodeWithPlus + phoneNumber.replace(" ".toRegex(), ""))
        } else submitProfile("")
        dummyView.requestFocus()
        hideKeyboard(activity, v)
    }

    private fun observeViewModel() {
        // Both observers use the view lifecycle, so they stop with the view. A true verifiedData
        // opens the OTP login screen, and any non-empty error is shown as a short toast.
        profileViewModel.verifiedData.observe(viewLifecycleOwner) { res -> onVerifyPhone(res == true) }
        profileViewModel.errorData.observe(viewLifecycleOwner) { msg -> showMessage(msg as String?) }
    }

    /**
     * Opens EmailPhoneLoginActivity in phone-verify and profile-update mode, passing the dial code
     * plus the trimmed phone text. A false result does nothing.
     */
    private fun onVerifyPhone(res: Boolean) {
        if (res) {
            requireContext().startActivity(
                Intent(
                    requireActivity(),
                    EmailPhoneLoginActivity::class.java
                )
                    .putExtra("IS_VERIFY_PHONE", true)
                    .putExtra(
                        "MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW",
                        countryCodePicker.selectedCountryCodeWithPlus + phoneEditText.text.toString()
                            .trim()
                    )
                    .putExtra("UPDATE_PROFILE", true)
                    .putExtra("EDIT_PHONE", true)
            )
        }
    }

    private fun showMessage(msg: String?) {
        if (!msg.isNullOrEmpty()) showShortToast(msg)
    }

    /**
     * Request code 0 marks the pick as the main profile picture when onActivityResult handles it.
     */
    private fun onCameraClick(view: View) {
        // Open image picker for the profile picture
        openImagePicker(0)
    }

    /**
     * Build dynamic fields from the user profile field configuration.
     */
    private fun buildDynamicFields() {
        // A JSONException stops building at that point, for example a field missing "key" or
        // "displayName". Views added before it remain, and flags set so far stay set.
        try {
            val userProperties = session.organisationResponse
            val userDetails = JSONObject(session.userJson)
            val country = session.organisationCurrencyCode
            // Recurring subscriptions hide the state row whatever the currency. Otherwise the row
            // is shown only for "INR" pricing and preselected from the stored gstState.
            if (isRecurringSubscription) {
                // If recurring subscription, hide state selection
                stateLayout.visibility = View.GONE
                tvState?.visibility = View.GONE
            } else if(country == "INR"){
                // Show state selection for INR pricing
                stateLayout.visibility = View.VISIBLE
                tvState?.visibility = View.VISIBLE
                if (userDetails.has("gstState")) {
                    val selectedState = userDetails.getString("gstState")
                    // findStateIndex falls back to position 0 when the stored state is not in
                    // state_list.
                    val position = findStateIndex(selectedState)
                    statesSpinner.setSelection(position)
                }
            } else {
                stateLayout.visibility = View.GONE
                tvState?.visibility = View.GONE
            }

            // Each entry in userProfileFields becomes one view appended to innerContainer and
            // tagged with its key, so submitProfile can find it. The "type" string, compared
            // ignoring case, picks the branch.
            if (userProperties.has("userProfileFields")) {
                val inflater =
                    activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val userProfileFields = userProperties.getJSONArray("userProfileFields")
                val widthDp = dpToPx(
                    resources.getInteger(IntegerRes.login_screen_editbox_width)
                )
                val height =
                    dpToPx(40)
                val layoutParams = LinearLayout.LayoutParams(widthDp, height)
                layoutParams.setMargins(
                    0,
                    AppPreferences.dipToPixels(10f), 0,
                    AppPreferences.dipToPixels(10f)
                )
                // Any entry at all, even only a phone entry, flags dynamic fields and shows the
                // name row.
                for (i in 0 until userProfileFields.length()) {
                    hasDynamicFields = true
                    hasFirstNameField = true
                    firstNameEditText.visibility = View.VISIBLE
                    tvFirstName.visibility = View.VISIBLE
                    val fieldObject = userProfileFields.getJSONObject(i)
                    val key = fieldObject.getString("key")
                    // isEditable and isRequired both default to true when absent. In this method
                    // isRequired only adds the "*" marker to labels.
                    var isActive = fieldObject.optBoolean("isEditable", true)
                    val isRequired = fieldObject.optBoolean("isRequired", true)
                    // A phone entry builds no view. It only configures the fixed phone row, which
                    // populateFields reads later.
                    if ("phone".equals(key, ignoreCase = true)) {
                        hasPhoneField = true
                        phoneHint = fieldObject.getString("displayName")
                        tvProfilePhone.text = fieldObject.getString("displayName") + (getRequiredMarker(isRequired))
                        phoneEditable = isActive
                    } else if (fieldObject.has("type") && "list".equals(fieldObject.getString("type"), ignoreCase = true)) {
                        // Inflated without a parent, so the layout root's own layout attributes
                        // are not applied. The spinner is tagged with the key, and its list comes
                        // from AppUtils.buildListValues together with the displayName.
                        // submitProfile treats a selection equal to the displayName as not filled
                        // in.
                        val rl_state_list_container =
                            inflater.inflate(LayoutRes.new_dynamic_spinner, null) as LinearLayout
                        val state_spinner = rl_state_list_container.findViewById<Spinner>(IdRes.state_spinner)
                        val tv_state = rl_state_list_container.findViewById<TextView>(IdRes.tv_state)
                        tv_state.text = fieldObject.getString("displayName") + (getRequiredMarker(isRequired))
                        state_spinner.tag = key
                        val listValuesArray = AppUtils.buildListValues(
                            fieldObject.getString("displayName"),
                            fieldObject.getJSONArray("listValues")
                        )
                        val adapter = ArrayAdapter(
                            activity!!,
                            android.R.layout.simple_spinner_item,
                            listValuesArray
                        )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        state_spinner.adapter = adapter
                        // The spinner is disabled only when a stored value exists and the field is
                        // not editable. Without a stored value it always stays enabled.
                        if (userDetails.has(key)) {
                            val selectedValue = userDetails.getString(key)
                            val position = AppUtils.getListIndex(selectedValue, listValuesArray)
                            state_spinner.setSelection(position)
                            state_spinner.isEnabled = isActive
                        }
                        innerContainer.addView(rl_state_list_container)
                    } else if (fieldObject.has("type") && "radio".equals(
                            fieldObject.getString("type"),
                            ignoreCase = true
                        )
                    ) {
                        // Radio button fields
                        val rl_radio_button_container = inflater.inflate(
                            LayoutRes.new_dynamic_radio_button_container,
                            null
                        ) as LinearLayout
                        // This container alone gets explicit layout params: full width, with a
                        // 5-pixel left margin.
                        val radioLayoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        radioLayoutParams.setMargins(5, 0, 0, 0)
                        rl_radio_button_container.layoutParams = radioLayoutParams
                        val tv_radio_button_label =
                            rl_radio_button_container.findViewById<TextView>(IdRes.radio_button_label)
                        tv_radio_button_label.text =
                            fieldObject.getString("displayName") + (getRequiredMarker(isRequired))
                        val radio_group = rl_radio_button_container.findViewById<RadioGroup>(IdRes.radio_group)
                        radio_group.tag = key
                        // The stored value decides which button is checked (matched ignoring case)
                        // and whether buttons follow isEditable. With no stored value, every
                        // button stays enabled.
                        val isProfileExist = userDetails.has(key)

                        val listValuesArray = fieldObject.getJSONArray("listValues")
                        for (j in 0 until listValuesArray.length()) {
                            val radioButton = RadioButton(activity)
                            radioButton.typeface = ResourcesCompat.getFont(
                                requireContext(),
                                FontRes.inter_regular_400
                            )
                            radioButton.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorNeutral30))
                            // Gives each button a unique id. submitProfile needs this to find the
                            // checked button through checkedRadioButtonId.
                            radioButton.id = View.generateViewId()
                            radioButton.text = listValuesArray.getString(j)
                            if (isProfileExist && listValuesArray.getString(j).equals(
                                    userDetails.getString(key),
                                    ignoreCase = true
                                )
                            ) {
                                radioButton.isChecked = true
                            }
                            if (isProfileExist) {
                                radioButton.isEnabled = isActive
                            }
                            radio_group.addView(radioButton)
                        }
                        if (isProfileExist)
                            radio_group.isEnabled = isActive

                        innerContainer.addView(
                            rl_radio_button_container
                        )
                    } else if (fieldObject.has("type") && "file".equals(
                            fieldObject.getString("type"),
                            ignoreCase = true
                        )
                    ) {
                        // A file field has no input view. Its value is read from uploadedFiles
                        // instead, and its label carries the key tag.
                        val isProfileExist = userDetails.has(key)
                        val rl_file_upload_container = inflater.inflate(
                            LayoutRes.new_dynamic_file_upload_container,
                            null
                        ) as LinearLayout
                        val imgView =
                            rl_file_upload_container.findViewById<ImageView>(IdRes.img_file)

                        val tvView =
                            rl_file_upload_container.findViewById<TextView>(IdRes.tv_profile_label)
                        dynamicUploadButton = rl_file_upload_container.findViewById(IdRes.dynamic_upload_button)

                        tvView.text = fieldObject.getString("displayName") + (getRequiredMarker(isRequired))
                        // uploadField finds this label by the same tag, to show the picked file's
                        // name after an upload.
                        tvView.tag = key
                        var editable: Boolean
                        // A non-empty stored value is treated as an already uploaded file. Its
                        // name seeds uploadedFiles, so an unchanged field is sent again on save.
                        // The preview loads from BASE_URL + "profile/images/" plus the name with
                        // auth parameters appended.
                        if (isProfileExist && userDetails.optString(key, "").isNotEmpty()) {
                            dynamicUploadButton?.visibility = View.GONE
                            val imgName = userDetails.getString(key)
                            println("imagName $imgName")
                            uploadedFiles[key] = imgName
                            var fileName: String
                            // If the name already has a "?v=" query, the auth parameters are
                            // joined with "&", otherwise with "?". So "a.png?v=3" becomes
                            // "a.png?v=3&authToken=...", and "a.png" becomes
                            // "a.png?authToken=...".
                            fileName = if (imgName.contains("?v=")) "$imgName&authToken=" + app.authToken + "&userId=" + app.userId + "&orgId=" + app.orgId + "&mobile=mobile" else "$imgName?authToken=" + app.authToken + "&userId=" + app.userId + "&orgId=" + app.orgId + "&mobile=mobile"
                            val url = ApiUrls.getApiUrl("BASE_URL") + "profile/images/" + fileName
                            if (fileName.isNotEmpty())
                                dynamicUploadButton?.visibility = View.GONE
                            imgView.visibility = View.VISIBLE
                            glideRequestManager?.let { manager ->
                                manager.load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL)
                                    .into(imgView)
                            }
                            // For a stored file the upload button is hidden, but its enabled state
                            // and alpha (1 or 0.4) still follow isEditable.
                            dynamicUploadButton?.isEnabled = isActive
                            editable = isActive

                            if (editable) {
                                dynamicUploadButton?.alpha = 1f
                            } else {
                                dynamicUploadButton?.alpha = 0.4f
                            }
                        } else {
                            // With no stored file the field is always editable and the upload
                            // button is shown.
                            editable = true

                            dynamicUploadButton?.visibility = View.VISIBLE
                        }
                        // editable is local to this loop pass, so each field's two click listeners
                        // see their own value. Both open the picker through pickImageFor with this
                        // field's key and preview.
                        dynamicUploadButton?.setOnClickListener { v2 ->
                            if (editable) pickImageFor(key, imgView)
                        }
                        imgView.setOnClickListener { v2 ->
                            if (editable) pickImageFor(
                                key,
                                imgView
                            )
                        }
                        innerContainer.addView(
                            rl_file_upload_container
                        )
                    } else {
                        // Any other or missing type becomes a text input. "number" switches the
                        // keyboard to digits, and "date" turns the input into a tap-to-pick field.
                        val rl_dynamic_edit_text_container = inflater.inflate(
                            LayoutRes.new_dynamic_edit_text,
                            null
                        )
                        val tvEdittext: EditText = rl_dynamic_edit_text_container.findViewById(IdRes.edit_text_view)
                        val tvLabel: TextView = rl_dynamic_edit_text_container.findViewById(IdRes.tv_profile_label)
                        tvEdittext.hint = fieldObject.getString("displayName")
                        tvLabel.text =
                            fieldObject.getString("displayName") + (getRequiredMarker(isRequired))

                        val layoutParams2 =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        layoutParams2.setMargins(
                            0,
                            AppPreferences.dipToPixels(6f), 0,
                            AppPreferences.dipToPixels(6f)
                        )
                        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL
                        tvEdittext.layoutParams = layoutParams2
                        tvEdittext.tag = key
                        // A missing "type" reads as empty here, so such a field is built as a
                        // plain text field, as the earlier branches check has("type") first.
                        if (fieldObject.optString("type")
                                .equals("number", ignoreCase = true)
                        ) {
                            tvEdittext.inputType = InputType.TYPE_CLASS_NUMBER
                        } else {
                            tvEdittext.inputType = InputType.TYPE_CLASS_TEXT
                        }

                        if (fieldObject.optString("type").equals(
                                "date",
                                ignoreCase = true
                            )
                        ) {
                            // Date inputs cannot take focus, so no keyboard opens. A tap opens the
                            // date picker, which writes the value.
                            tvEdittext.isFocusable = false
                            tvEdittext.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                ContextCompat.getDrawable(requireContext(), DrawableRes.ic_date_new),
                                null
                            )

                            TextViewCompat.setCompoundDrawableTintList(
                                tvEdittext,
                                ContextCompat.getColorStateList(requireContext(), ColorRes.colorNeutral50)
                            )
                            tvEdittext.setOnClickListener { v3 -> showDatePicker(tvEdittext, v3) }
                        }
                        // A stored non-empty value is filled in. The input is then disabled only
                        // if the field is not editable, so empty inputs always stay open.
                        if (userDetails.has(key)) {
                            val valueFromProfile = userDetails.getString(key)
                            if (valueFromProfile.isNotEmpty())
                                tvEdittext.setText(userDetails.getString(key))
                        }
                        if (tvEdittext.text.toString().isNotEmpty()) {
                            tvEdittext.isEnabled = isActive
                        }
                        innerContainer.addView(
                            rl_dynamic_edit_text_container
                        )
                    }
                }
            }
        } catch (e1: JSONException) {
            e1.printStackTrace()
        }
    }

    /**
     * Appended to every dynamic label, so required fields show "*" after their display name.
     */
    private fun getRequiredMarker(isRequired: Boolean): String {
        return if (isRequired) "*" else ""

    }

    /**
     * Searches state_list in order, ignoring case, and returns the first match. When nothing
     * matches it returns 0, which selects the first entry.
     */
    private fun findStateIndex(selectedState: String): Int {
        val items = resources.getStringArray(ResourceArrays.state_list)
        for (i in items.indices) {
            if (items[i].equals(selectedState, ignoreCase = true)) {
                return i
            }
        }
        return 0
    }

    /**
     * The dialog opens on today's date. The picked month arrives zero-based, so one is added, and
     * a month or day below 10 gets a leading zero: month index 2 and day 5 become "03" and "05".
     */
    private fun showDatePicker(editText: EditText, v: View) {
        // Pick a date and write it as yyyy-MM-dd
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val dpd = DatePickerDialog(
            activity!!,
            DatePickerDialog.OnDateSetListener { view1: DatePicker?, mYear: Int, mMonth: Int, mDay: Int -> editText.setText("$mYear-${(mMonth + 1).let { if (it < 10) "0$it" else it.toString() }}-${mDay.let { if (it < 10) "0$it" else it.toString() }}") },
            year,
            month,
            day
        )
        dpd.show()
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE through AppUtils.hasPermissions. When it is missing, only the
     * permission request is made and no picker opens on this call, so the user has to tap again.
     * Otherwise an ACTION_PICK chooser for any image type starts with the caller's request code: 0
     * for the profile picture, 1 for a file field.
     */
    private fun openImagePicker(requestCode: Int) {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!AppUtils.hasPermissions(
                activity,
                *permissions
            )
        ) {
            val permission = 1
            ActivityCompat.requestPermissions(activity!!, permissions, permission)
        } else {
            val i = Intent()
            i.type = "image/*"
            i.action = "android.intent.action.PICK"
            startActivityForResult(
                Intent.createChooser(
                    i,
                    app.getLocalizedString(StringRes.select_image, "select_image")
                ), requestCode
            )
        }
    }

    /**
     * Open the image picker for a dynamic file field and remember its target view.
     */
    private fun pickImageFor(fieldKey: String, imageView: ImageView) {
        // Open image picker for the given field
        pendingFieldKey = fieldKey
        // Both pending values must be set before openImagePicker, because the result comes back
        // later in onActivityResult carrying only the request code.
        pendingImageView = imageView
        openImagePicker(1)
    }

    /**
     * Builds the JSON body from the fixed fields and every dynamic field. If any required dynamic
     * field is empty, it stops with an error dialog; otherwise it hands the body to postProfile.
     * encodedPhone is the dial code plus the digits, or empty when no phone is sent.
     */
    private fun submitProfile(encodedPhone: String?) {
        if (isCountryLocked) {
            // Check if phone number has changed
            val existingPhone = session.getUserJsonString("phone")
            // Compared with the stored phone exactly. An empty encodedPhone never marks a change.
            if (!encodedPhone.isNullOrEmpty() && !encodedPhone.equals(existingPhone, ignoreCase = false)) {
                phoneChanged = true
            }
        }

        val userData = JSONObject()
        try {
            // For recurring plans, gstState is sent as defaultGstState. Otherwise the spinner's
            // current text is sent, unless it equals "*Select State" ignoring case.
            if (isRecurringSubscription) {
                // If recurring subscription, set default state
                userData.put("gstState", defaultGstState)
            } else if(!statesSpinner.selectedItem.toString().equals(
                    "*Select State",
                    ignoreCase = true
                )
            ) {
                userData.put("gstState", statesSpinner.selectedItem.toString())
            }

            if (hasFirstNameField)
                userData.put("fname", firstName)
            // In the locked flow for "IN", the phone is left out of this request. A changed phone
            // is instead sent for OTP verification after the save succeeds.
            if (isCountryLocked && session.countryCode == "IN") {
                // the phone number is not sent for Indian users in the locked-country flow
            } else {
                if (hasPhoneField && phoneEnabled)
                    userData.put("phone", encodedPhone)
            }



            if (hasDynamicFields) {
                var requiredFields = ""
                // The field list is read again from the session, so its order and flags drive the
                // checks. The "fname" and "phone" keys are skipped because they are handled above.
                val userProfileFields: JSONArray = session.organisationResponse.getJSONArray("userProfileFields")
                for (i in 0 until userProfileFields.length()) {
                    val fieldObject = userProfileFields.getJSONObject(i)
                    val isRequired =
                        fieldObject.optBoolean("isRequired", false)

                    val key = fieldObject.getString("key")
                    if ("fname".equals(key, ignoreCase = true) || "phone".equals(key, ignoreCase = true))
                        continue
                    // findViewWithTag searches innerContainer and its children for the first view
                    // whose tag equals the key. Except for file fields, the kind of view found,
                    // not the configured type, picks the branch that reads it.
                    val view: View? = innerContainer.findViewWithTag(fieldObject.getString("key"))
                    if (fieldObject.has("type") && fieldObject.getString("type").equals(
                            "file",
                            ignoreCase = true
                        )
                    ) {
                        // A file field counts as filled only when uploadedFiles holds a non-empty
                        // name for its key.
                        if (uploadedFiles.containsKey(key) && uploadedFiles[key]?.isNotEmpty() == true) {
                            userData.put(key, uploadedFiles[key])
                        } else if (isRequired) {
                            // Each missing field adds ", " plus its name. Missing "City" then "ID"
                            // gives ", City, ID", and substring(1) below drops the first comma,
                            // leaving " City, ID" for the message.
                            requiredFields = "$requiredFields, " + fieldObject.getString("displayName")
                        }
                    } else if (view is EditText) {
                        // Any non-empty text is sent. The text is not trimmed, so a single space
                        // counts as filled.
                        if (view.text.length > 0) {
                            userData.put(key, view.text)
                        } else if (isRequired) {
                            requiredFields = "$requiredFields, " + fieldObject.getString("displayName")
                        }
                    } else if (view is Spinner) {
                        // A required spinner still showing its display name counts as not filled in
                        if (isRequired && view.selectedItem.toString().equals(
                                fieldObject.getString("displayName"),
                                ignoreCase = true
                            )
                        ) {
                            requiredFields = "$requiredFields, " + fieldObject.getString("displayName")
                        } else {
                            // A spinner that is not required is always sent, even while it still
                            // shows its displayName.
                            userData.put(key, view.selectedItem.toString())
                        }
                    } else if (view is RadioGroup) {
                        // With nothing checked, no button is found, so a required group is
                        // reported as missing and an optional one is left out.
                        val selectedRB: RadioButton? =
                            view.findViewById(view.checkedRadioButtonId)
                        if (selectedRB != null) {
                            userData.put(key, selectedRB.text.toString())
                        } else if (isRequired) {
                            requiredFields = "$requiredFields, " + fieldObject.getString("displayName")
                        }
                    }
                }
                // The return skips postProfile entirely, so nothing is saved until every required
                // field is filled.
                if (requiredFields.isNotEmpty()) {
                    showAlertDialog(
                        activity,
                        app.getLocalizedString(StringRes.error, "error"),
                        app.getLocalizedString(
                            StringRes.please_enter_post_parameter,
                            "please_enter_post_parameter",
                            requiredFields.substring(1)
                        )
                    )

                    return
                }
            }
        } catch (e: JSONException) {
            // A JSONException skips the remaining fields, but whatever was already put into
            // userData is still posted below.
            e.printStackTrace()
        }
        postProfile(userData.toString())
    }

    /**
     * Posts userData as the "userData" form field to /users/<userId>/profile on a background
     * thread. Progress is shown through the shared dialog, and the outcome through toasts.
     */
    private fun postProfile(userData: String) {
        object : AsyncTask<Void?, Void?, String>() {

            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(app.getLocalizedString(StringRes.saving, "saving"))
                }
                if (!progressDialog!!.isShowing()) {
                    progressDialog!!.show()
                }
            }

            /**
             * After an IllegalStateException or IOException the default ApiResponse remains, and
             * its status code goes through the same mapping. HTTP 200 yields "true", 400 yields
             * the response body to show as a message, and every other code yields "false".
             */
            override fun doInBackground(vararg params: Void?): String {
                var apiResponse: ApiResponse =
                    ApiResponse("", AppUtils.defaultResponseCode)
                val data: MutableMap<String?, String?> = HashMap()
                data["userData"] = userData

                try {
                    apiResponse = ApiClient.postForm(
                        "/users/" + app.userId + "/profile",
                        data
                    )
                } catch (e2: IllegalStateException) {
                    e2.printStackTrace()
                } catch (e3: IOException) {
                    e3.printStackTrace()
                }
                return when (apiResponse.statusCode) {
                    200 -> "true"
                    400 -> apiResponse.body!!
                    else -> "false"
                }
            }

            /**
             * The result string carries both the outcome and, for 400, the message. "true" merges
             * the sent JSON into the stored user JSON, so populateFields sees the new values next
             * time. "false" shows a generic error, and anything else is shown as is.
             */
            override fun onPostExecute(result: String) {
                if (progressDialog?.isShowing() == true) {
                    progressDialog?.dismiss()
                }

                if (result == "true") {
                    try {
                        session.mergeUserJson(userData)
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }

                    // In the locked flow for India with a changed phone, an OTP request replaces
                    // the success toast. The answer arrives through verifiedData in
                    // observeViewModel, which opens the verification screen.
                    if (isCountryLocked && phoneChanged) {
                        if(session.countryCode == "IN") {
                            // Phone number changed in locked country, initiate verification
                            profileViewModel.verifyEmailPhone(
                                LoginAction.RequestOtp(
                                    countryCodePicker.selectedCountryCodeWithPlus +
                                            phoneEditText.text.toString().trim()
                                        .replace(" ".toRegex(), ""),
                                    "OTP_TEMPLATE_ID",
                                    true,
                                    false
                                )
                            )
                            return
                        }
                    }
                    Toast.makeText(
                        activity,
                        app.getLocalizedString(StringRes.profile_updated_msg, "profile_updated_msg"),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (result == "false") {
                    Toast.makeText(
                        activity,
                        app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show()
                }
            }
        }.execute(null, null, null)
    }

    /**
     * Replaces any filters on the phone input with a single 10-character limit. Spaces the user
     * types count toward it.
     */
    fun applyPhoneLengthFilter() {
        val fArray = arrayOfNulls<InputFilter>(1)
        fArray[0] = InputFilter.LengthFilter(10)
        phoneEditText.filters = fArray
    }

    /**
     * Removes every space and plus sign, then puts back one leading plus only if the input started
     * with one. So "+1 23 45" gives "+12345", and "1+2" gives "12".
     */
    fun formatPhone(phone: String): String {
        var formatted = phone
        formatted = formatted.replace(" ", "")
        formatted = formatted.replace("+", "")
        return if (phone.startsWith("+")) "+$formatted" else formatted
    }

    /**
     * Handles both image pick paths: code 0 previews and uploads the profile picture, and code 1
     * uploads the image for pendingFieldKey. Only result code -1 is processed; any other result is
     * ignored without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var contentType: String?
        var fileName: String
        super.onActivityResult(requestCode, resultCode, data)

        var bitmap: Bitmap?
        if (resultCode == -1) {
            val imageUri = data!!.data
            if (imageUri != null) {
                // The cap applies only to field images. A larger sample size from
                // calculateInSampleSize is cut back to 8, while the profile picture keeps whatever
                // it returns.
                val max = 8 // Cap on the sample size for dynamic field images
                // The avatar preview updates from the picked URI at once, before the upload has
                // started.
                if (requestCode == 0) {
                    glideRequestManager!!.asBitmap()
                        .load(data.data)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(DrawableRes.avatar)
                        .into(zoomOutImage)

                    glideRequestManager!!.asBitmap()
                        .load(data.data)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(DrawableRes.avatar)
                        .into(zoomInImage)
                }

                // The file path comes from the MediaStore DATA column. The cursor is closed in
                // finally even if reading fails, and a missing column or empty cursor gives a null
                // path.
                val projection = arrayOf<String>(MediaStore.Images.Media.DATA)
                val fct =
                    activity!!.getContentResolver().query(data.data!!, projection, null, null, null)
                if (fct != null) {
                    val columnindex =
                        fct.getColumnIndex(MediaStore.Images.Media.DATA)
                    val imgPath = try {
                        if (columnindex >= 0 && fct.moveToFirst()) fct.getString(columnindex) else null
                    } finally {
                        fct.close()
                    }
                    // An empty path shows the generic error and leaves bitmap null. That also
                    // triggers the unsupported-file toast below, so the user sees two toasts.
                    if (imgPath?.isNotEmpty() == true) {
                        fileName =
                            imgPath.substring(imgPath.lastIndexOf("/") + 1)
                        // The file is decoded twice. The first pass, with inJustDecodeBounds, only
                        // reads the size, which calculateInSampleSize uses with a 120 by 120
                        // target. The second pass decodes the pixels at that sample size.
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(imgPath, options)
                        options.inSampleSize =
                            AppUtils.calculateInSampleSize(options, 120, 120)
                        if (requestCode == 1) {
                            if (options.inSampleSize > max) {
                                options.inSampleSize = max
                            }
                        }
                        options.inJustDecodeBounds = false
                        bitmap = BitmapFactory.decodeFile(imgPath, options)
                    } else {
                        Toast.makeText(
                            activity,
                            app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG
                        ).show()
                        fileName = ""
                        bitmap = null
                    }
                } else {
                    fileName = ""
                    bitmap = null
                }
                // The MIME type is taken from the content resolver for the picked URI and passed
                // to the upload as the part's type.
                contentType = activity!!.getContentResolver().getType(data.data!!)
                // bitmapToByteArray gets 80 for the profile picture and 100 for a field image. A
                // field image also needs a file name and a non-empty pendingFieldKey, or no upload
                // starts.
                if (requestCode == 0 && bitmap != null) {
                    uploadProfilePicture(contentType, AppUtils.bitmapToByteArray(bitmap, 80))
                } else if (requestCode == 1 && bitmap != null && fileName.isNotEmpty()) {
                    if (pendingFieldKey != null && pendingFieldKey!!.isNotEmpty()) {
                        dynamicUploadButton?.visibility = View.GONE
                        uploadField(
                            pendingFieldKey.toString(),
                            fileName,
                            contentType,
                            AppUtils.bitmapToByteArray(bitmap, 100)
                        )
                    }
                }
            } else {
                bitmap = null
            }

            // Any pick that yields no bitmap, including a null URI, ends with the unsupported-file
            // toast.
            if (bitmap == null) {
                Toast.makeText(
                    activity,
                    app.getLocalizedString(StringRes.unsupported_file_alert, "unsupported_file_alert"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Uploads one field image to /users/<key>/uploadField, with the field key in the path. On HTTP
     * 200 the "fileName" from the JSON body is kept. Any exception, including a body without that
     * name, counts as failure.
     */
    fun uploadField(key: String, fileName: String?, mimeType: String?, bytes: ByteArray?) {
        val upMedia: AsyncTask<Void?, Void?, String> = object : AsyncTask<Void?, Void?, String>() {
            // Written on the background thread and read in onPostExecute.
            private var fileName1: String? = null

            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(app.getLocalizedString(StringRes.updating, "updating"))
                }
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }

            override fun doInBackground(vararg params: Void?): String {
                var response = "false"
                try {
                    val apiResponse = ApiClient.uploadMultipart(
                        "/users/$key/uploadField",
                        HashMap(),
                        bytes,
                        fileName,
                        mimeType
                    )
                    if (apiResponse.statusCode == 200) {
                        fileName1 = JSONObject(apiResponse.body).getString("fileName")
                        response = "true"
                    }
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
                return response
            }

            // After success, the returned server name goes into uploadedFiles, so the next save
            // sends it. The label tagged with the key shows the picked local file name.
            override fun onPostExecute(res: String) {
                super.onPostExecute(res)
                if (progressDialog != null && progressDialog?.isShowing == true) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                if (!"true".equals(res, ignoreCase = true)) {
                    Toast.makeText(
                        activity,
                        app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                println("fileName-->> $fileName1")
                uploadedFiles[key] = fileName1
                val v = innerContainer.findViewWithTag<View>(key) as TextView
                v.text = fileName

                // Update corresponding image preview if present
                if (pendingImageView != null) {
                    // The preview URL is built the same way as in buildDynamicFields: the auth
                    // parameters are joined by "&" or "?" depending on whether "?v=" is already
                    // present.
                    var fileUrlComplete = if (fileName1!!.contains("?v="))
                        fileName1 + "&authToken=" + app.authToken + "&userId=" + app.userId + "&orgId=" + app.orgId + "&mobile=mobile" else fileName1 + "?authToken=" + app.authToken + "&userId=" + app.userId + "&orgId=" + app.orgId + "&mobile=mobile"
                    val url = ApiUrls.getApiUrl("BASE_URL") + "profile/images/" + fileUrlComplete
                        glideRequestManager!!.load(url).transition(DrawableTransitionOptions.withCrossFade())
                        .override(Target.SIZE_ORIGINAL).into(pendingImageView!!)
                    Log.e("URL_1", "profile/images/$fileName1")
                    pendingImageView!!.visibility = View.VISIBLE
                }
            }
        }
        upMedia.execute(null, null, null)
    }

    /**
     * Uploads the main profile picture.
     */
    fun uploadProfilePicture(contentType: String?, bytes: ByteArray?) {
        // Runs uploadPicture off the main thread behind the shared dialog. Only a "true" result
        // calls session.incrementProfilePicVersion; anything else shows a generic error toast.
        val upMedia: AsyncTask<Void?, Void?, String> = object : AsyncTask<Void?, Void?, String>() {
            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(app.getLocalizedString(StringRes.updating, "updating"))
                }
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }

            override fun doInBackground(vararg params: Void?): String {
                return uploadPicture(contentType, bytes)
            }

            override fun onPostExecute(res: String) {
                super.onPostExecute(res)
                if (progressDialog != null && progressDialog?.isShowing == true) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                if (!"true".equals(res, ignoreCase = true)) {
                    Toast.makeText(
                        activity,
                        app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                    session.incrementProfilePicVersion()
                }

        }
        upMedia.execute(null, null, null)
    }

    /**
     * Runs on the background thread from uploadProfilePicture. It sends the bytes as a multipart
     * upload to /users/<userId>/uploadpic, named after the current time in milliseconds (for
     * example "profile_1234.png") whatever the content type. On HTTP 200 it sets
     * HomeScreenActivity.shouldRefreshProfile and returns "true"; any other status or an exception
     * returns "false".
     */
    fun uploadPicture(contentType: String?, bytes: ByteArray?): String {
        var response = "false"
        try {
            val requestUrl = ("/users/" + app.userId) + "/uploadpic"
            val data: MutableMap<String?, String?> = HashMap()
            val fileName = String.format("profile_%d.png", Date().time)
            val apiResponse =
                ApiClient.uploadMultipart(requestUrl, data, bytes, fileName, contentType)
            if (apiResponse.statusCode == 200) {
                HomeScreenActivity.shouldRefreshProfile = true
                response = "true"
            }
        } catch (e3: Exception) {
            e3.printStackTrace()
        }
        return response
    }


    companion object {
        /**
         * Needs a non-null activity. Hides the soft keyboard for the window that holds the given
         * view.
         */
        fun hideKeyboard(activity: Activity?, view: View) {
            (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                view.applicationWindowToken,
                0
            )
        }
    }
}
