/*
 * Builds a profile form at runtime from the organisation's user profile fields and collects every
 * answer into one shared JSON object, userJson. onCreate reads the intent extras and session data,
 * binds the buttons and then builds one input view per field. Each input's listener writes
 * straight into userJson. Submit validates that object and dispatches register, save-fields,
 * profile-update or login actions to the view model, and renderState reacts to each resulting
 * state by saving session data and choosing the next screen. Phone verification runs through a
 * separate launched screen, and file fields run through pick, crop and upload before the server's
 * file name is stored.
 */
package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.LinearLayoutCompat
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageView
import com.canhub.cropper.options
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.models.OrgModel
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.onboarding.mvi.models.UserProfileField
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.dpToPx
import com.galridex.reader.utility.hideKeyboard
import com.galridex.reader.utility.showAlertDialog
import com.galridex.reader.utility.showError
import com.galridex.reader.utility.showShortToast
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.DownloadPaths
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.setCustomClickListener
import com.galridex.reader.utility.AppConfig
import databinding.ActivityCustomFieldsBinding
import databinding.CustomFieldsBinding
import databinding.DateFieldBinding
import databinding.FileFieldBinding
import databinding.PhoneFieldBinding
import databinding.RadioFieldBinding
import databinding.TextFieldBinding
import resources.LayoutRes
import resources.StringRes
import resources.StyleResources
import data.remote.LoginAction
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginState
import data.remote.OtpState
import data.remote.RegisterState
import data.remote.SignupState
import data.remote.UpdateProfileState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registration, login and profile steps go through viewModel.dispatch and come back through
 * renderState. The email check in checkEmailExists and the upload in uploadFile call the API
 * directly and handle their own results.
 */
class CustomFieldsActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    /**
     * Parsed from sessionUtility.organisationResponse in readIntentExtras. Its userProfileFields
     * list decides which inputs are built and which are validated. addReferralCodeField inserts
     * into this same list, so later filters over it also see the referral field.
     */
    private var orgModel: OrgModel? = null
    /**
     * Name of the file field whose button was tapped last. It is set before the camera or gallery
     * dialog opens and read after crop and upload to decide which userJson key is written.
     */
    private var pendingFieldKey: String? = null


    /**
     * Created lazily by the viewModels delegate and scoped to this activity. The base class
     * reaches it through the viewModel override.
     */
    private val loginViewModel: EmailPhoneLoginViewModel by viewModels()
    /**
     * isSignUp, isPostPayment and isNewUserSignup are read from extras in readIntentExtras. They
     * choose the branch in submitRegistration, where isSignUp is tested first and wins when
     * several are set.
     */
    private var isSignUp = false
    private var isPostPayment = false
    private var isNewUserSignup = false
    /**
     * Filled from PASSWORD_FROM_ORDER_DETAIL. When it is non-empty, it replaces the userJson
     * password in the post-payment login and in the profile update built by handleLoginSuccess.
     */
    private var orderPassword: String = ""
    /**
     * When set, isFieldVisible and isFieldRequired only offer compulsory fields the saved user has
     * not filled, and validateAndContinue skips phone verification.
     */
    private var isPartOfCourses = false
    /**
     * Shared by every field listener and every submit path. readIntentExtras replaces it with
     * USER_OBJ when that extra is present. onCreate replaces it again with the session user JSON
     * when the user is logged in and SIGN_UP_FIELD_REQUIRED is false.
     */
    private var userJson = JSONObject()
    /**
     * Compared with the exact string "true" in renderState. Only that value routes a successful
     * signup to billing details.
     */
    private var cartReady: String? = null
    /**
     * bookEntityFlag, goToTab and courseWebUrl only affect where renderState sends the user after
     * a successful signup.
     */
    private var bookEntityFlag = false
    private var goToTab: String? = null
    private var courseWebUrl: String? = null

    /**
     * Image view of the same file field as pendingFieldKey. The cropped image is shown in it
     * before the upload starts.
     */
    private var pendingImageView: AppCompatImageView? = null
    private var isSocialLogin = false
    /**
     * Source label sent with the skip and submit analytics events. populateFields changes it to
     * "only_referral_code" when a social user with an active membership has no organisation
     * fields.
     */
    private var trackingSource = "custom_fields"
    /**
     * phoneEditText and countryCodePicker are assigned only in addPhoneField. They stay null when
     * no phone field is built, and the safe calls that use them then do nothing.
     */
    private var phoneEditText: AppCompatEditText? = null
    private var countryCodePicker: CountryCodePicker? = null
    private var phoneWithCode = ""
    /**
     * Set from the checkout-v2 session flag. It makes the submit button call validateAndSubmit
     * instead of validateAndContinue, switches required checks to isFieldRequired, locks the
     * country picker and shows the back button.
     */
    private var isRegistrationFlow = false
    /**
     * Decides that a saveFields success logs in with email and password rather than with an OTP.
     */
    private var isEmailLogin = false
    /**
     * When true, profile updates carry completeSignup, and onCreate keeps the passed-in userJson
     * instead of loading the session copy.
     */
    private var signUpFieldRequired = false
    private lateinit var binding: ActivityCustomFieldsBinding
    private var skipVerification = false
    /**
     * Read from the "trigger_registration" extra. Together with isRegistrationFlow it sends a
     * successful login to LiveSessionsLandingPageActivity instead of home.
     */
    private var triggerRegistration = false

    private val logTag = "CustomFieldsActivity"
    /**
     * Set when the phone verification screen is opened during signup. While it is set, the phone
     * watcher stops writing userJson.phone and register success does not track
     * customFieldsSubmitted a second time.
     */
    private var phoneVerifyStarted = false
    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the activity reaches the started state. Results are handled in handleSignupResult.
     */
    private val phoneVerifyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleSignupResult(result)
    }

    /**
     * Acts only on RESULT_OK with IS_VERIFY_PHONE true. It marks the phone verified, stores the
     * picker's code joined to the trimmed digits, and resubmits with phoneVerified defaulting to
     * true. For example, "+44" and "7700900123 " are stored as "+447700900123". Any other result
     * leaves userJson unchanged and dispatches nothing.
     */
    private fun handleSignupResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null && data.getBooleanExtra("IS_VERIFY_PHONE", false)) {
                userJson.put("phoneVerified", true)
                userJson.put("phone", countryCodePicker?.selectedCountryCodeWithPlus + phoneEditText?.text.toString().trim())
                phoneWithCode = countryCodePicker?.selectedCountryCodeWithPlus + "" + phoneEditText?.text
                submitRegistration()
            }
        }
    }

    /**
     * Set by either skip path. It stops register success from tracking customFieldsSubmitted.
     */
    private var skipRequested = false

    private fun bindClickListeners() {
        binding.ibBack.setCustomClickListener { onBackPressed() }
        // In the registration flow, fields are checked with isFieldRequired and sent by
        // submitFields. Otherwise validateAndContinue checks them with isFieldVisible and may
        // route through phone verification first.
        binding.btnSubmit.setCustomClickListener {
            if (isRegistrationFlow) {
                validateAndSubmit()
            } else {
                validateAndContinue()
            }
        }
        // In the registration flow, skip calls submitFields without any validation, so whatever
        // userJson holds at that point is sent.
        binding.txtSkip.setCustomClickListener {
            if (isRegistrationFlow) {
                skipRequested = true
                AnalyticsHelper.trackEvent(
                    AnalyticsHelper.AnalyticsEvent.customFieldsSkipped(),
                    trackingSource
                )
                submitFields()
                return@setCustomClickListener
            }
            skipRequested = true
            AnalyticsHelper.trackEvent(
                AnalyticsHelper.AnalyticsEvent.customFieldsSkipped(),
                trackingSource
            )
            // Outside the registration flow, skipping drops phone and phoneVerified, so the
            // registration body carries no number typed before skip.
            if (userJson.has("phone")) {
                userJson.remove("phone")
            }
            if (userJson.has("phoneVerified")) {
                userJson.remove("phoneVerified")
            }
            // Only a signup registers the user on skip. Any other caller simply closes the screen
            // without saving.
            if (intent.getBooleanExtra("IS_SIGN_UP", false)) {
                viewModel.dispatch(LoginAction.RegisterUser(AppPreferences.addSignupParams(userJson, intent).toString()))
            } else {
                finish()
            }
        }
    }

    /**
     * Runs from addPhoneField after the watcher is attached and both phone views are assigned.
     * Each setText below therefore fires that watcher, subject to its own conditions.
     */
    private fun prefillPhone() {
        val phoneNum = intent.getStringExtra("PHONE_NUMBER")
        if (!phoneNum.isNullOrEmpty()) {
            phoneEditText?.setText(intent.getStringExtra("PHONE_NUMBER"))
            // The country is applied before selectedCountryCodeWithPlus is read, so the prefix
            // stripped below belongs to the country passed in the CCP extra.
            intent.getStringExtra("CCP")?.let { countryCodePicker?.setDefaultCountryUsingNameCodeAndApply(it) }

            val phonestr = intent.getStringExtra("PHONE_NUMBER")
            var ph = phonestr
            val ccp = countryCodePicker?.selectedCountryCodeWithPlus
            if (ccp != null) {
                // phonestr is the same extra already checked as non-empty above. With the code
                // "+91", the value "+919876543210" becomes "9876543210", while a number without
                // the prefix is shown unchanged.
                if (phonestr!!.startsWith(ccp)) {
                    ph = phonestr.replace(ccp, "")
                }
            }
            phoneEditText?.setText(ph)
        }

        // In the registration flow outside India, the phone saved in the session user JSON is
        // shown instead. configureCountryPicker runs only after every field is built, so the
        // prefix stripped here is the one the picker holds at this moment.
        if (isRegistrationFlow && sessionUtility.userCountryCode != "IN") {
            val phonestr = sessionUtility.getUserJsonString("phone")
            var ph = phonestr
            val ccp = countryCodePicker?.selectedCountryCodeWithPlus
            if (ccp != null) {
                if (phonestr!!.startsWith(ccp)) {
                    ph = phonestr.replace(ccp, "")
                }
            }
            phoneEditText?.setText(ph)
        }
    }

    /**
     * Builds the views in the order of orgModel.userProfileFields. For a social login with an
     * active membership, a referral field is inserted at index 0 first, and the title depends on
     * whether the organisation defines any fields of its own.
     */
    private fun populateFields() {
        if (isSocialLogin && sessionUtility.isMembershipActive) {
            if (!orgModel?.userProfileFields.isNullOrEmpty()) {
                binding.title.text = applicationLevel.getLocalizedString(StringRes.one_last_thing, "one_last_thing")
            } else {
                trackingSource = "only_referral_code"
                binding.referralCode.visibility = View.GONE
                binding.title.text = applicationLevel.getLocalizedString(StringRes.got_referral_code, "got_referral_code")
            }
            addReferralCodeField()
        }
        // The same visibility filter decides which views are built in every flow.
        // Registration-flow validation instead uses isFieldRequired, which can select a different
        // set of fields.
        val userProfileFields = orgModel?.userProfileFields?.filter { isFieldVisible(it) }
        userProfileFields?.forEachIndexed { index, userProfileField ->
            addSpacer(userProfileField, index)
            when (userProfileField.type) {
                "text", "number" -> addFieldByKind(userProfileField)
                "date" -> addDateField(userProfileField)
                "radio" -> addRadioField(userProfileField)
                "file" -> addFileField(userProfileField)
                "list" -> addListField(userProfileField)
                else -> { }
            }
        }
        // The picker is locked only after the loop, because countryCodePicker exists only once a
        // phone field has been built.
        if (isRegistrationFlow) {
            configureCountryPicker()
        }
    }

    /**
     * In the registration flow for India, a field named "phone" (in any letter case) gets no view
     * at all. For other countries, and outside the registration flow, it gets the phone view with
     * a country picker. Every other name gets a plain text view.
     */
    private fun addFieldByKind(field: UserProfileField) {
        if (isRegistrationFlow) {
            if (sessionUtility.userCountryCode == "IN") {
                if (!field.name.equals("phone", ignoreCase = true)) addTextField(field)
            } else {
                if (field.name.equals("phone", ignoreCase = true)) addPhoneField(field)
                else addTextField(field)
            }
            return
        }
        if (field.name.equals("phone", ignoreCase = true)) addPhoneField(field)
        else addTextField(field)
    }

    /**
     * Collects the labels of required visible fields whose userJson value is absent or empty, each
     * prefixed with ", ". substring(1) drops only the first comma, so labels "Age" and "City" give
     * ", Age, City" and the message receives " Age, City".
     */
    private fun validateAndContinue() {
        val missing = StringBuilder("")

        val requiredFields = orgModel?.userProfileFields
            ?.filter { isFieldVisible(it) }
            ?.filter { it.required == true }
            ?: emptyList()

        for (field in requiredFields) {
            if (!userJson.has(field.name) || userJson.getString(field.name).isNullOrEmpty()) {
                missing.append(", ").append(field.label)
            }
        }

        if (missing.isNotEmpty()) {
            val message = StringBuilder(applicationLevel.getLocalizedString(StringRes.please_enter_s, "please_enter_s", missing.substring(1)))
            showAlertDialog(
                this,
                applicationLevel.getLocalizedString(StringRes.error, "error"),
                message.toString()
            )
            return
        }

        // Phone verification is used only when the organisation response flag userMobileVerify is
        // on and the user is not part of courses. Otherwise the data is submitted at once with
        // phoneVerified false.
        if (!isPartOfCourses && sessionUtility.getResponseFlag("userMobileVerify")) {
            if (isSignUp) {
                // For a signup, the submit event is tracked here; phoneVerifyStarted then stops
                // register success from tracking it again.
                phoneVerifyStarted = true
                AnalyticsHelper.trackEvent(
                    AnalyticsHelper.AnalyticsEvent.customFieldsSubmitted(),
                    trackingSource
                )
            }
            // The verification screen receives the whole userJson, the signup flags, the order
            // password, the raw digits and the picker's name code so it can prefill itself. Its
            // result returns to handleSignupResult.
            val verifyIntent = Intent(this@CustomFieldsActivity, EmailPhoneLoginActivity::class.java)
                .putExtra("IS_SOCIAL_LOGIN", isSocialLogin)
                .putExtra("IS_SIGN_UP", isSignUp)
                .putExtra("USER_OBJ", userJson.toString())
                .putExtra("IS_FROM_CUSTOM_FIELDS", true)
                .putExtra("IS_VERIFY_PHONE", true)
                .putExtra("IS_NEW_USER_SIGNUP", isNewUserSignup)
                .putExtra("PASSWORD_FROM_ORDER_DETAIL", orderPassword)
                .putExtra("PHONE_NUMBER", phoneEditText?.text.toString())
                .putExtra("CCP", countryCodePicker?.selectedCountryNameCode)
            phoneVerifyLauncher.launch(verifyIntent)
        } else {
            submitRegistration(false)
        }
    }

    /**
     * Used only in the registration flow. Validation follows the country-specific rules of
     * collectMissingFields, and nothing is sent while any label is reported.
     */
    private fun validateAndSubmit() {
        val missing = collectMissingFields()
        if (missing.isNotEmpty()) {
            val message = StringBuilder(applicationLevel.getLocalizedString(StringRes.please_enter_s, "please_enter_s", missing.substring(1)))
            showAlertDialog(
                this,
                applicationLevel.getLocalizedString(StringRes.error, "error"),
                message.toString()
            )
            return
        }
        submitFields()
    }

    /**
     * The phone is normalised first, so every branch sends the same format. The
     * post-payment-with-signup-fields branch and the final branch send an identical UpdateProfile
     * body without otp or phoneOTPLoginUnverified. Only the signup branch sends SaveUserFields,
     * whose result arrives in the saveFields section of renderState.
     */
    private fun submitFields() {
        if (userJson.has("phone")) {
            val phno: String = normalizePhone(userJson.getString("phone"))
            userJson.put("phone", phno)
        }
        if (isPostPayment && signUpFieldRequired) {
            if (userJson.has("otp")) userJson.remove("otp")
            if (userJson.has("phoneOTPLoginUnverified")) userJson.remove("phoneOTPLoginUnverified")
            if (signUpFieldRequired) userJson.put("completeSignup", true)
            viewModel.dispatch(LoginAction.UpdateProfile(applicationLevel.userId, userJson.toString()))
        } else if (isSignUp) {
            // Outside India, a signup sends no phoneVerified flag in the saved fields.
            if (sessionUtility.userCountryCode != "IN") {
                if (userJson.has("phoneVerified")) userJson.remove("phoneVerified")
            }
            viewModel.dispatch(LoginAction.SaveUserFields(AppPreferences.addSignupParams(userJson, intent).toString()))
        } else {
            if (userJson.has("otp")) userJson.remove("otp")
            if (userJson.has("phoneOTPLoginUnverified")) userJson.remove("phoneOTPLoginUnverified")
            if (signUpFieldRequired) userJson.put("completeSignup", true)
            viewModel.dispatch(LoginAction.UpdateProfile(applicationLevel.userId, userJson.toString()))
        }
    }

    /**
     * Routes by flag with signup checked first: signup registers, post-payment logs in after an IP
     * lookup, part-of-courses updates the profile, and a new-user signup checks the email. When
     * none of these flags is set, nothing is dispatched. phoneVerified only reaches the
     * checkEmailExists path.
     */
    private fun submitRegistration(phoneVerified: Boolean = true) {
        if (isSignUp) {
            viewModel.dispatch(LoginAction.RegisterUser(AppPreferences.addSignupParams(userJson, intent).toString()))
        } else if (isPartOfCourses || isPostPayment) {
            if (isPostPayment) {
                submitWithIpInfo()
            } else {
                viewModel.dispatch(LoginAction.UpdateProfile(applicationLevel.userId, userJson.toString()))
            }
        } else if (isNewUserSignup) {
            checkEmailExists(phoneVerified)
        }
    }

    /** Fetches IP info then triggers email login for post-payment users. */
    private fun submitWithIpInfo() {
        // Both callbacks dispatch the same email login. ipInfo is added only on success, so a
        // failed lookup still lets the login proceed.
        CourseApi.getIpInfo(object : CourseApi.IpInfoCallback {
            override fun onSuccess(ipInfoJson: JSONObject) {
                userJson.put("ipInfo", ipInfoJson)
                viewModel.dispatch(
                    LoginAction.EmailLogin(
                        userJson.getString("email"),
                        orderPassword.ifEmpty { userJson.getString("password") }
                    )
                )
            }

            override fun onError(error: ApiError?) {
                viewModel.dispatch(
                    LoginAction.EmailLogin(
                        userJson.getString("email"),
                        orderPassword.ifEmpty { userJson.getString("password") }
                    )
                )
            }
        })
    }

    /** Validates all required fields and returns the missing field names (comma-separated). */
    private fun collectMissingFields(): StringBuilder {
        // Returns labels as ", A, B", and callers strip the first character. The India branch uses
        // optString, which yields "" for an absent key, and it never reports phone; the other
        // branch checks has() before getString.
        val missing = StringBuilder("")

        if (sessionUtility.userCountryCode == "IN") {
            val requiredFields = orgModel?.userProfileFields
                ?.filter { isFieldRequired(it) }
                ?.filter { it.required == true }
                ?: emptyList()

            for (field in requiredFields) {
                if (!userJson.has(field.name) || userJson.optString(field.name).isNullOrEmpty()) {
                    // Under the India rules, isFieldRequired already excludes phone from the list
                    // being checked.
                    if (field.name != "phone") {
                        missing.append(", ").append(field.label)
                    }
                }
            }
        } else {
            val requiredFields = orgModel?.userProfileFields
                ?.filter { isFieldRequired(it) }
                ?.filter { it.required == true }
                ?: emptyList()

            for (field in requiredFields) {
                if (!userJson.has(field.name) || userJson.getString(field.name).isNullOrEmpty()) {
                    missing.append(", ").append(field.label)
                }
            }
        }

        return missing
    }

    /** Locks the country picker to the user's country. */
    private fun configureCountryPicker() {
        // userCountryCode is a two-letter name code such as "IN", which is what
        // setCountryForNameCode expects.
        countryCodePicker?.isClickable = false
        countryCodePicker?.setCountryForNameCode(sessionUtility.userCountryCode)
    }

    /**
     * Registered as a field initialiser for the same lifecycle reason as phoneVerifyLauncher.
     * onActivityResult launches it after a camera or gallery pick.
     */
    private val cropLauncher = registerForActivityResult(CropImageContract()) { result ->
        handleCropResult(result)
    }

    /**
     * A failed crop is only logged. pendingFieldKey and pendingImageView keep their values until
     * the next tap on a file field.
     */
    private fun handleCropResult(result: CropImageView.CropResult) {
        if (result.isSuccessful) {
            handleCroppedImage(result)
        } else {
            Log.d(logTag, "Crop Error: ${result.error}")
        }
    }

    /** Shows the cropped image and uploads a downscaled copy for the pending file field. */
    private fun handleCroppedImage(result: CropImageView.CropResult) {
        // The image is shown as soon as a path is resolved, even if the upload below is skipped or
        // later fails.
        val resultUri = result.uriContent
        if (resultUri != null) {
            val path: String? = ImagePicker.resolveImagePath(this, resultUri)
            ImagePicker.loadImage(pendingImageView, path)

            var name: String? = null
            var bitmap: Bitmap? = null

            if (path != null && path.isNotEmpty()) {
                // The file name is the last path segment, so "/cache/crop_1.jpg" gives
                // "crop_1.jpg".
                name = path.substring(path.lastIndexOf("/") + 1)

                // This is a two-pass decode. The first pass with inJustDecodeBounds reads only the
                // size, the sample size is then chosen for a 120x120 target, and the second pass
                // decodes the pixels.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true

                BitmapFactory.decodeFile(path, options)

                var inSampleSize = AppUtils.calculateInSampleSize(options, 120, 120)
                // The sample size is capped at 8, so the decoded bitmap is never smaller than one
                // eighth of the file's width and height.
                if (inSampleSize > 8) inSampleSize = 8

                options.inSampleSize = inSampleSize
                options.inJustDecodeBounds = false
                bitmap = BitmapFactory.decodeFile(path, options)
            }

            contentResolver.getType(ImagePicker.getCameraImageUri()!!)
            // The upload runs only when a bitmap was decoded, the name is non-empty and a field
            // key is pending. The bytes come from bitmapToByteArray at quality 100.
            if (bitmap != null && name != null && name.isNotEmpty() && pendingFieldKey?.isNotEmpty() == true) {
                val bytes = AppUtils.bitmapToByteArray(bitmap, 100)
                uploadFile(pendingFieldKey!!, name, "image/png", bytes)
            }
        }
    }

    /**
     * Adds a fixed-height empty view. The first field gets 24dp when it is the referral field and
     * 32dp otherwise, and every later field gets 44dp.
     */
    private fun addSpacer(field: UserProfileField, i: Int) {
        val bottomSpace = dpToPx(44)
        val h = if (i == 0) {
            if (field.name == "referralCode") dpToPx(24) else dpToPx(32)
        } else bottomSpace

        val v = View(this)
        v.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            h
        )
        binding.fieldsContainer.addView(v)
    }

    private fun addDateField(userProfileField: UserProfileField) {
        val mb = DateFieldBinding.inflate(layoutInflater)
        var label = userProfileField.label
        // A required field with a label shows it with a trailing "*"; a null label stays null.
        label = if (label != null && userProfileField.required == true) "$label*" else label
        mb.label.text = label
        binding.fieldsContainer.addView(mb.root)

        // A saved value is shown and written back unchanged, so it survives submission even if the
        // picker is never opened.
        val temp = userJson.optString(userProfileField.name, "")
        if (temp.isNotEmpty()) {
            mb.value.setText(temp)
            userJson.put(userProfileField.name, temp)
        }
        mb.value.setOnClickListener {
            // The picker always opens on today, not on the value already shown.
            val picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Select date")
                .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                .build()
            picker.show(this@CustomFieldsActivity.supportFragmentManager, "tag")
            picker.addOnPositiveButtonClickListener {
                // MaterialDatePicker reports the selected day as midnight in UTC milliseconds.
                // Formatting in UTC keeps that day; a zone behind UTC would show the previous day.
                // The output has the form yyyy-MM-dd.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.format(Date(it))
                mb.value.setText(date)
                userJson.put(userProfileField.name, date)
            }
        }
    }

    private fun addTextField(userProfileField: UserProfileField) {
        val vt = TextFieldBinding.inflate(layoutInflater)
        var label = userProfileField.label
        label = if (label != null && userProfileField.required == true) "$label*" else label
        vt.layout.hint = label
        // Only the type "number" gets numeric input. The other type routed here, "text", gets
        // plain text input.
        if (userProfileField.type == "number") {
            vt.edt.inputType = InputType.TYPE_CLASS_NUMBER
        } else {
            vt.edt.inputType = InputType.TYPE_CLASS_TEXT
        }

        // The saved value is set before the watcher is attached, so this setText writes nothing
        // through it; the explicit put keeps the value in userJson.
        val temp = userJson.optString(userProfileField.name, "")
        if (temp.isNotEmpty()) {
            vt.edt.setText(temp)
            userJson.put(userProfileField.name, temp)
        }
        binding.fieldsContainer.addView(vt.root)
        vt.edt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                // Runs after every edit, so userJson always holds the current text, including ""
                // after the field is cleared.
                userJson.put(userProfileField.name, vt.edt.text.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
        })
    }

    private fun addListField(userProfileField: UserProfileField) {
        val ma = CustomFieldsBinding.inflate(layoutInflater)
        binding.fieldsContainer.addView(ma.root)
        // The first entry is the label, starred when required, and it acts as a placeholder choice
        // ahead of listValues.
        val list = ArrayList<Any>()
        var label = userProfileField.label
        label = if (label != null && userProfileField.required == true) "$label*" else label
        label?.let { list.add(it) }
        userProfileField.listValues?.let { list.addAll(it) }
        val adapter = ArrayAdapter(this, LayoutRes.item_field_list_item, list.toTypedArray())
        ma.autoComplete.setAdapter(adapter)
        // Passing false to setText stops the dropdown from filtering and opening. The watcher is
        // not attached yet, so nothing is written to userJson.
        ma.autoComplete.setText(list[0] as CharSequence, false)

        val temp = userJson.optString(userProfileField.name, "")
        if (temp.isNotEmpty()) {
            ma.autoComplete.setText(temp, false)
            userJson.put(userProfileField.name, temp)
        }

        ma.autoComplete.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Choosing the placeholder, compared without regard to case, stores "" so required
                // validation reports the field. Any other choice stores its text.
                if (list.size > 0 && s != null && s.toString().equals(list[0].toString(), true)) {
                    userJson.put(userProfileField.name, "")
                } else {
                    userJson.put(userProfileField.name, s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun addPhoneField(userProfileField: UserProfileField) {
        val vp = PhoneFieldBinding.inflate(layoutInflater)
        binding.fieldsContainer.addView(vp.root)
        // The phone label is shown as is, without the required star used by the other field types.
        vp.label.text = userProfileField.label
        // Both views are kept in fields so prefillPhone, configureCountryPicker and the submit
        // paths can read them. If several phone fields are built, only the last one is kept.
        phoneEditText = vp.edtPhoneNumber
        countryCodePicker = vp.countryPicker
        vp.edtPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                // The watcher writes only when verification has not started, this is not a
                // new-user signup, and either this is not a signup or SAME_DEVICE is absent. One
                // more condition must also hold: a non-signup without IS_FROM_CUSTOM_FIELDS, a
                // non-signup with it but without IS_NEW_USER, or a signup with at least 10
                // characters typed. So during a signup, "98765" writes nothing, while "9876543210"
                // with "+91" writes "+919876543210".
                if (!phoneVerifyStarted && ((!isNewUserSignup && (!isSignUp || !intent.hasExtra("SAME_DEVICE"))))
                    && ((!isSignUp && !intent.hasExtra("IS_FROM_CUSTOM_FIELDS"))
                            || (!isSignUp && intent.hasExtra("IS_FROM_CUSTOM_FIELDS") && !intent.hasExtra("IS_NEW_USER"))
                            || (isSignUp && phoneEditText?.text.toString().length >= 10))
                ) {
                    // When the stored phoneCountry is "IN", typing only fills an empty phone and
                    // never replaces an existing one. For any other or missing phoneCountry, every
                    // change overwrites it.
                    if (userJson.has("phoneCountry") && !userJson.getString("phoneCountry").isNullOrEmpty()) {
                        if (userJson.getString("phoneCountry") == "IN") {
                            if (!userJson.has("phone") || (userJson.has("phone") && userJson.getString("phone")!!.isEmpty())) {
                                userJson.put(
                                    "phone",
                                    countryCodePicker?.selectedCountryCodeWithPlus +
                                            "" + s.toString().trim()
                                )
                            }
                        } else {
                            userJson.put(
                                "phone",
                                countryCodePicker?.selectedCountryCodeWithPlus +
                                        "" + s.toString().trim()
                            )
                        }
                    } else {
                        userJson.put(
                            "phone",
                            countryCodePicker?.selectedCountryCodeWithPlus +
                                    "" + s.toString().trim()
                        )
                    }
                }
            }
        })

        // Prefilling comes last so both views exist and the watcher is already attached.
        prefillPhone()
    }

    private fun addRadioField(userProfileField: UserProfileField) {
        val mc = RadioFieldBinding.inflate(layoutInflater)
        var label = userProfileField.label
        label = if (label != null && userProfileField.required == true) "$label*" else label
        mc.label.text = label

        // Each value becomes a radio button with its own generated id. The saved value is checked
        // before the listener is set, so restoring it does not fire the listener; the explicit put
        // keeps it in userJson.
        val temp: String = userJson.optString(userProfileField.name, "")
        userProfileField.listValues?.forEach { string ->
            (layoutInflater.inflate(
                LayoutRes.item_field_radio_button,
                null
            ) as AppCompatRadioButton).apply {
                id = View.generateViewId()
                text = string
                mc.options.addView(this)
                if (temp.isNotEmpty() && temp == text.toString()) {
                    isChecked = true
                    userJson.put(userProfileField.name, temp)
                }
                // Only the button that becomes checked writes, so userJson holds the latest
                // selected text.
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        userJson.put(userProfileField.name, text.toString())
                    }
                }
            }
        }
        binding.fieldsContainer.addView(mc.root)
    }

    /**
     * Builds a required text field named "referralCode" and inserts it at index 0, which also
     * gives it the 24dp first spacer. If orgModel is null, nothing is added. readIntentExtras has
     * already run by then, so this field never affects whether Skip is shown.
     */
    private fun addReferralCodeField() {
        val userProfileField = UserProfileField()
        userProfileField.name = "referralCode"
        userProfileField.type = "text"
        userProfileField.required = true
        userProfileField.label = getString(StringRes.referral_code_optional)
        if (orgModel?.userProfileFields.isNullOrEmpty()) {
            orgModel?.userProfileFields = ArrayList()
        }
        orgModel?.userProfileFields?.add(0, userProfileField)
    }

    /**
     * Must run after binding is inflated, because it hides txtSkip. It sets every flag, userJson
     * and orgModel that the rest of onCreate uses.
     */
    private fun readIntentExtras() {
        // skipVerification starts false, so this follows the session's checkout-v2 flag.
        isRegistrationFlow = sessionUtility.isCheckoutV2LoginSignupFlow && !skipVerification
        cartReady = intent.getStringExtra("IS_CART_READY")
        triggerRegistration = intent.getBooleanExtra("trigger_registration", false)
        signUpFieldRequired = intent.getBooleanExtra("SIGN_UP_FIELD_REQUIRED", false)
        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)
        }
        if (intent.hasExtra("COURSE_WEB_URL")) {
            courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
        }
        if (intent.hasExtra("GO_TO_TAB")) {
            goToTab = intent.getStringExtra("GO_TO_TAB")
        }
        isEmailLogin = intent.getBooleanExtra("IS_EMAIL_LOGIN", false)
        isPostPayment = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        isNewUserSignup = intent.getBooleanExtra("IS_NEW_USER_SIGNUP", false)
        if (intent.getStringExtra("PASSWORD_FROM_ORDER_DETAIL") != null) {
            orderPassword = intent.getStringExtra("PASSWORD_FROM_ORDER_DETAIL")!!
        }
        isPartOfCourses = intent.getBooleanExtra("IS_PART_OF_COURSES", false)
        isSocialLogin = intent.getBooleanExtra("IS_SOCIAL_LOGIN", false)
        isSignUp = intent.getBooleanExtra("IS_SIGN_UP", false)
        // USER_OBJ, when present, replaces userJson entirely; onCreate may replace it again
        // afterwards.
        intent.getStringExtra("USER_OBJ")?.let { userJson = JSONObject(it) }
        val orgJSON = sessionUtility.organisationResponse
        // When the organisation response has no field list, no inputs are built and Skip stays
        // visible.
        orgModel = Gson().fromJson(orgJSON.toString(), OrgModel::class.java)

        // Required fields cannot be skipped
        if (isRegistrationFlow) {
            // Skip is hidden as soon as one field passes the flow's filter and is marked required.
            // The filters are the same ones the matching validator uses.
            val phoneRequiredFields = orgModel?.userProfileFields
                ?.filter { isFieldRequired(it) }
                ?.filter { it.required == true }
            if (phoneRequiredFields != null && phoneRequiredFields.isNotEmpty()) {
                binding.txtSkip.visibility = View.GONE
            }
        } else {
            val mandatoryFields = orgModel?.userProfileFields
                ?.filter { isFieldVisible(it) }
                ?.filter { it.required == true }
            if (mandatoryFields != null && mandatoryFields.isNotEmpty()) {
                binding.txtSkip.visibility = View.GONE
            }
        }
    }

    private fun addFileField(userProfileField: UserProfileField) {
        val mlBinding = FileFieldBinding.inflate(layoutInflater)

        var label = userProfileField.label
        label = if (label != null && userProfileField.required == true) "$label*" else label
        mlBinding.label.text = label

        binding.fieldsContainer.addView(mlBinding.root)
        // A saved value is a server-relative path. The auth query parameters go after "&" when the
        // path already contains "?v=" and after "?" otherwise, so "a.png?v=3" becomes
        // "a.png?v=3&authToken=…" and "a.png" becomes "a.png?authToken=…".
        val imageUrl = userJson.optString(userProfileField.name, "")
        if (imageUrl.isNotEmpty()) {
            val url = if (imageUrl.contains("?v=")) {
                "$imageUrl&authToken=${applicationLevel.authToken}&userId=${applicationLevel.userId}&orgId=${applicationLevel.orgId}&mobile=mobile"
            } else {
                "$imageUrl?authToken=${applicationLevel.authToken}&userId=${applicationLevel.userId}&orgId=${applicationLevel.orgId}&mobile=mobile"
            }
            val fullUrl = AppConfig.getApiUrl("BASE_URL") + "profile/images/" + url
            ImagePicker.loadImage(mlBinding.image, fullUrl)
            // The stored value is the saved relative path without auth parameters, not the full URL
            // that was loaded into the image view.
            userJson.put(userProfileField.name, imageUrl)
        }

        mlBinding.button.setOnClickListener {
            // The tapped field is recorded before picking, because the pick, crop and upload
            // results carry no field reference.
            pendingFieldKey = userProfileField.name
            pendingImageView = mlBinding.image

            val items = arrayOf("Camera", "Gallery")
            MaterialAlertDialogBuilder(this, StyleResources.ThemeMaterialDialog)
                .setTitle("Select from")
                .setItems(items) { _, which ->
                    var requestCode = 0
                    // Index 0 is "Camera" and any other index is "Gallery". The chosen request
                    // code is the one onActivityResult later matches.
                    if (which == 0) {
                        requestCode = ImagePicker.getCameraRequestCode()
                    } else {
                        requestCode = ImagePicker.getStorageRequestCode()
                    }
                    ImagePicker.handlePermissionResult(this, requestCode)
                }
                .show()
        }
    }

    /**
     * Sends the userJson email with orderPassword and hides the progress view on both outcomes. A
     * non-empty success clears the post-checkout session data and continues in handleLoginSuccess;
     * an empty success does nothing more. A failure shows a toast only when its message parses as
     * JSON with errorCode 100, and any parse exception is ignored without a message.
     */
    private fun checkEmailExists(phoneVerified: Boolean) {
        CourseApi.checkIfNewUser(
            userJson.getString("email"),
            orderPassword,
            object : CourseApi.ResponseCallback {
                override fun onSuccess(response: String) {
                    binding.progress.progressLayout.visibility = View.GONE
                    if (response.isNotEmpty()) {
                        sessionUtility.setPostCheckoutUserJson(null)
                        sessionUtility.setPostCheckoutBundle(null)
                        handleLoginSuccess(response, phoneVerified)
                    }
                }

                override fun onFailure(error: ApiError?) {
                    binding.progress.progressLayout.visibility = View.GONE
                    try {
                        val errorJSON = JSONObject(error?.message ?: "")
                        val msg = error?.message
                        if (!msg.isNullOrEmpty() && errorJSON.has("errorCode") && errorJSON.getInt("errorCode") == 100) {
                            showShortToast(applicationLevel.getLocalizedString(StringRes.email_id_exists_alert, "email_id_exists_alert"))
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        )
    }

    private fun handleLoginSuccess(response: String, phoneVerified: Boolean) {
        binding.progress.progressLayout.visibility = View.GONE
        // The LoginModel fills the in-memory session (token, user, organisation and email) before
        // anything is saved, so the UpdateProfile dispatched at the end runs with the new token
        // and user id.
        val loginModel = Gson().fromJson(response, LoginModel::class.java)
        loginModel?.let {
            applicationLevel.authToken = it.token
            applicationLevel.userId = it.userId
            applicationLevel.orgId = it.orgId
            applicationLevel.setOrgName(it.orgName)
            applicationLevel.setEmail(it.userEmail)
            val respJsonObject = JSONObject(response)
            if (respJsonObject.has("downloadedCourses")) {
                sessionUtility.setDownloadedCoursesIdCount(
                    respJsonObject.getJSONArray("downloadedCourses").toString()
                )
            }
            // The saved login uses userJson's password, so "password" must be present there or
            // getString throws.
            sessionUtility.saveLoginDetails(
                it.email, userJson.getString("password"), it.loginToken, "",
                it.userId, it.orgId
            )
            sessionUtility.setEmail2(it.email)
            // The push token update runs on the IO dispatcher in its own scope and does not block
            // the profile update below.
            CoroutineScope(Dispatchers.IO).launch {
                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
            }
            val profileJson = JSONObject()
            // The profile update carries the verification result, the combined phone when a phone
            // field was shown, and the password that should stay active.
            profileJson.put("phoneVerified", phoneVerified)
            if (phoneEditText != null) {
                profileJson.put(
                    "phone",
                    (countryCodePicker?.selectedCountryCodeWithPlus + "" + phoneEditText?.text).trim()
                )
            }
            profileJson.put("password", orderPassword.ifEmpty { userJson.getString("password") })
            viewModel.dispatch(LoginAction.UpdateProfile(applicationLevel.userId, profileJson.toString()))
        }
    }

    private fun prefillSocialData() {
        if (isSocialLogin) {
            sessionUtility.setMarketingConsentRequired(false)
            userJson.put("type", intent.getStringExtra("group"))
            userJson.put("email", sessionUtility.organisationAlias + "-" + intent.getStringExtra("EMAIL_ID"))
            userJson.put("fname", intent.getStringExtra("FNAME"))
            userJson.put("group", intent.getStringExtra("group"))
            if (intent.getStringExtra("group") == "fb"){
                userJson.put("accessToken", intent.getStringExtra("accessToken"))
                userJson.put("userID", intent.getStringExtra("userID"))
            }else{
                userJson.put("id_token", intent.getStringExtra("id_token"))
                userJson.put("auth_code", intent.getStringExtra("auth_code"))
            }
        }
    }

    /**
     * Removes spaces and every "+", then puts back one "+" only when the input started with it.
     * "+91 98765 43210" gives "+919876543210", and "91 98765" gives "9198765". Other characters,
     * such as "-", are kept.
     */
    fun normalizePhone(phone: String): String {
        val digits = phone.replace(" ", "").replace("+", "")
        return if (phone.startsWith("+")) "+$digits" else digits
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ImagePicker.getStorageRequestCode() || requestCode == ImagePicker.getCameraRequestCode()) {
            // The crop output uri is created before the result code is checked, so it exists even
            // when the pick failed.
            val capturedImageUri = ImagePicker.createCacheImageUri()!!
            if (resultCode == RESULT_OK) {
                if (requestCode == ImagePicker.getStorageRequestCode()) {
                    // Gallery picks crop the returned data uri and camera picks crop ImagePicker's
                    // camera uri. Both use a 1:1 rectangle and write into the cache uri; the
                    // cropped result reaches handleCropResult.
                    cropLauncher.launch(options(data?.data) {
                        setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setOutputUri(capturedImageUri)
                            .setAspectRatio(1)
                            .copy(uri = data?.data)
                    })
                } else {
                    cropLauncher.launch(options(ImagePicker.getCameraImageUri()) {
                        setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setOutputUri(capturedImageUri)
                            .setAspectRatio(1)
                            .copy(uri = ImagePicker.getCameraImageUri())
                    })
                }
            } else {
                Log.e("onActivityResult", "Activity result failed with resultCode: $resultCode")
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // In the registration flow, finish is also called after the default back handling.
        if (isRegistrationFlow) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomFieldsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        readIntentExtras()
        if (isRegistrationFlow) {
            binding.ibBack.visibility = View.VISIBLE
        }
        // Social prefill runs only outside the registration flow.
        if (!isRegistrationFlow) {
            prefillSocialData()
        }
        // A logged-in user's saved JSON replaces whatever the extras or the social prefill put
        // into userJson, unless signup fields are required.
        if (sessionUtility.isLoggedIn && !signUpFieldRequired) {
            userJson = JSONObject(SessionUtility.getInstance(this).userJson)
        }
        bindClickListeners()
        // Fields are built last so each view can prefill from the final userJson.
        populateFields()
    }

    /**
     * Parses the session user JSON on every call and falls back to an empty object when parsing
     * fails. For part-of-courses, and for post-payment without required signup fields, only
     * compulsory fields that are absent or "" in the saved user are shown. A compulsory "city"
     * saved as "" is shown, while one saved as "Leeds" is hidden. Every other flow shows fields
     * whose display flag is true.
     */
    private fun isFieldVisible(field: UserProfileField): Boolean {
        val jsonObject = try {
            JSONObject(sessionUtility.userJson)
        } catch (e: Exception) {
            JSONObject()
        }
        return if (isPartOfCourses || (isPostPayment && !signUpFieldRequired)) {
            field.compulsory == true && (!jsonObject.has(field.name) || (jsonObject.has(field.name) && jsonObject[field.name] == ""))
        } else {
            field.display == true
        }
    }

    /**
     * Uses the same rules as isFieldVisible, with part-of-courses as the only special case. In
     * India it always excludes a field named exactly "phone", matching the missing phone view
     * there.
     */
    private fun isFieldRequired(field: UserProfileField): Boolean {
        val jsonObject = try {
            JSONObject(sessionUtility.userJson)
        } catch (e: Exception) {
            JSONObject()
        }
        return if (sessionUtility.userCountryCode == "IN") {
            if (isPartOfCourses) {
                field.name != "phone" && field.compulsory == true &&
                        (!jsonObject.has(field.name) || (jsonObject.has(field.name) && jsonObject[field.name] == ""))
            } else {
                field.name != "phone" && field.display == true
            }
        } else {
            if (isPartOfCourses) {
                field.compulsory == true && (!jsonObject.has(field.name) || (jsonObject.has(field.name) && jsonObject[field.name] == ""))
            } else {
                field.display == true
            }
        }
    }

    /**
     * Posts the bytes as multipart to "/users/<key>/uploadField". Only status 200 with a fileName
     * counts as success. Any other status or any exception returns "false" and shows the generic
     * error toast. The progress view covers the request from start to finish.
     */
    fun uploadFile(key: String, name: String, mimeType: String, data: ByteArray) {
        object : AsyncTask<Void, Void, String>() {
            private var fileName: String? = null

            override fun doInBackground(vararg params: Void?): String {
                var result = "false"
                try {
                    val response = ApiClient.uploadMultipart(
                        "/users/" + key + "/uploadField",
                        HashMap(), data, name, mimeType
                    )
                    if (response.statusCode == 200) {
                        val jsonObject = JSONObject(response.body)
                        fileName = jsonObject.getString("fileName")
                        result = "true"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return result
            }

            override fun onPreExecute() {
                super.onPreExecute()
                binding.progress.progressLayout.visibility = View.VISIBLE
            }

            override fun onPostExecute(res: String) {
                super.onPostExecute(res)
                binding.progress.progressLayout.visibility = View.GONE
                if (!res.equals("true", ignoreCase = true)) {
                    Toast.makeText(this@CustomFieldsActivity, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show()
                } else {
                    // The server's file name, not the local path, is stored, so later submits send
                    // what the server returned.
                    userJson.put(pendingFieldKey, fileName)
                }
            }
        }.execute(null, null, null)
    }

    override val viewModel: EmailPhoneLoginViewModel
        get() = loginViewModel

    /**
     * Each non-null section of LoginState is handled in turn. A return inside these inline let and
     * when blocks leaves renderState entirely, which skips every later section for that state.
     */
    override fun renderState(viewState: LoginState) {
        viewState.signup?.let { state ->
            when (state) {
                is SignupState.Success -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    // Marks the session logged in and stores the returned user JSON before any
                    // navigation, so the next screen reads the new user.
                    val model = Gson().fromJson(state.response, UserModel::class.java)
                    model?.let {
                        sessionUtility.setLoggedIn(true)
                        sessionUtility.setEmail2(it.email)
                        sessionUtility.setLoginToken(it.loginToken)
                        sessionUtility.setUserJson(state.response)
                        AnalyticsHelper.trackLogin()
                        // With the registration trigger, the user goes to the live sessions page.
                        // With ORDER_ID present, that page gets the order and a bottom sheet;
                        // without it, it gets trigger_registration. finishAffinity closes this
                        // task's activities below.
                        if (isRegistrationFlow && triggerRegistration) {
                            val hasOrderId = intent.hasExtra("ORDER_ID")
                            val nextIntent = Intent(this@CustomFieldsActivity, LiveSessionsLandingPageActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
                                if (hasOrderId) {
                                    putExtra("show_bottom_sheet", true)
                                    putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                                } else {
                                    putExtra("trigger_registration", true)
                                }
                            }
                            startActivity(nextIntent)
                            finishAffinity()
                            return
                        }
                        val homeIntent = Intent(this@CustomFieldsActivity, HomeActivity::class.java)
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        homeIntent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                        // With no GO_TO_TAB, both the store-available case and the fallback use
                        // the default tab. Only a publisher store without a store available gets
                        // "STORE".
                        if (goToTab.isNullOrEmpty()) {
                            when {
                                sessionUtility.isStoreAvailable -> homeIntent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this@CustomFieldsActivity))
                                sessionUtility.isPublisherStore -> homeIntent.putExtra("GO_TO_TAB", "STORE")
                                else -> homeIntent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this@CustomFieldsActivity))
                            }
                        } else {
                            homeIntent.putExtra("GO_TO_TAB", goToTab)
                        }
                        sessionUtility.setPostCheckoutUserJson(null)
                        sessionUtility.setPostCheckoutBundle(null)
                        // Home goes under a course, the billing details or a book's screen; the
                        // default route below opens home itself.
                        if (courseWebUrl != null || cartReady == "true" || bookEntityFlag) startActivity(homeIntent)
                        finish()
                        // Signup analytics run only for non-social signups or post-payment users.
                        // The referral code and the marketing consent come from userJson, with
                        // null and false used when they are absent.
                        if (!isSocialLogin && (isSignUp || isPostPayment)) {
                            AnalyticsHelper.trackSignup(
                                "email",
                                if (userJson.has("referralCode")) userJson.getString("referralCode") else null,
                                if (userJson.has("provideMarketingConsent")) userJson.getBoolean("provideMarketingConsent") else false
                            )
                            sessionUtility.markFirstLoggedIn()
                        }
                        finish()
                        // With Segment enabled, the user is identified with email, name, phone and
                        // a creation time, and a user_sign_in event is tracked.
                        if (applicationLevel.isSegmentEnabled) {
                            Analytics.with(this@CustomFieldsActivity)
                                .identify(
                                    applicationLevel.userId,
                                    Traits()
                                        .putEmail(sessionUtility.emailWithoutOrgPrefix)
                                        .putName(sessionUtility.getUserJsonString("fname"))
                                        .putPhone(sessionUtility.getUserJsonString("phone"))
                                        .putCreatedAt(AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")),
                                    null
                                )
                            val properties =
                                Properties().putValue("userId", applicationLevel.userId)
                                    .putValue("createdAt", AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa"))
                                    .putValue("deviceCategory", sessionUtility.getPrefString("device_category"))
                                    .putValue("deviceType", "Android")
                            Analytics.with(this@CustomFieldsActivity).track("user_sign_in", properties)
                        }
                        // With no stored path, the device download directory is used, with
                        // "Download" renamed to ".Download" (for example "/x/Download" becomes
                        // "/x/.Download"). A leftover per-user folder is deleted, and the base
                        // path is reset only if that deletion succeeds. With a stored path, the
                        // per-user folder is deleted when its size exceeds the maximum download
                        // size.
                        val downloadPath: String = sessionUtility.getDownloadPath("")
                        var downloadPathValue = ""
                        if (downloadPath.isEmpty()) {
                            downloadPathValue = DownloadPaths.getDownloadDirectory(this@CustomFieldsActivity)!!
                            if (!downloadPathValue.contains(".Download")) {
                                downloadPathValue = downloadPathValue.replace("Download", ".Download")
                            }
                            val downloadPathNew = downloadPathValue + "/" + applicationLevel.userId
                            val temp = File(downloadPathNew)
                            if (temp.exists() && AppUtils.deleteDirectory(temp)) {
                                sessionUtility.setDownloadedBooksBasePath(downloadPathValue, "")
                                sessionUtility.setNewDownloadPath()
                            }
                        } else {
                            val size = DownloadPaths.getMaxDownloadSize(sessionUtility)
                            downloadPathValue =
                                if (downloadPath.contains(applicationLevel.userId)) {
                                    downloadPath
                                } else {
                                    sessionUtility.getDownloadPath("") + "/" + applicationLevel.userId
                                }
                            val temp = File(downloadPathValue)
                            if (temp.exists() && AppUtils.getFolderSize(temp) > size) {
                                AppUtils.deleteDirectory(temp)
                            }
                        }

                        // These routes follow the home launch above. A course URL, a ready cart or
                        // a book entity goes on from that home; any other signup opens home here.
                        if (courseWebUrl != null) {
                            AppUtils.getCourseIntent(this@CustomFieldsActivity).apply {
                                putExtra("COURSE_WEB_URL", courseWebUrl)
                            }.also { startActivity(it) }
                        } else if (cartReady == "true") {
                            // A ready cart opens billing details on top of the home launched above
                            // and closes this screen.
                            val i = Intent(this@CustomFieldsActivity, BillingDetailsActivity::class.java)
                            startActivity(i)
                            finish()
                        } else if (bookEntityFlag) {
                            finish()
                        } else {
                            val homeIntent = Intent(this@CustomFieldsActivity, HomeActivity::class.java)
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            homeIntent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            homeIntent.putExtra("REFERRAL_CODE", if (userJson.has("referralCode")) userJson.getString("referralCode") else null)
                            homeIntent.putExtra("COURSE_ID", intent.getStringExtra("COURSE_ID"))
                            homeIntent.putExtra("group", intent.getStringExtra("group"))
                            homeIntent.putExtra("IS_SIGN_UP", isSignUp)
                            homeIntent.putExtra("IS_SOCIAL_LOGIN", isSocialLogin)
                            if (goToTab.isNullOrEmpty()) {
                                when {
                                    sessionUtility.isStoreAvailable -> homeIntent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this@CustomFieldsActivity))
                                    sessionUtility.isPublisherStore -> homeIntent.putExtra("GO_TO_TAB", "STORE")
                                    else -> homeIntent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this@CustomFieldsActivity))
                                }
                            } else {
                                homeIntent.putExtra("GO_TO_TAB", goToTab)
                            }
                            // intent.extras cannot be null here because goToTab itself was read
                            // from an extra. All incoming extras are copied so home receives the
                            // order details.
                            if (goToTab == "ORDER_DETAILS") {
                                homeIntent.putExtras(intent.extras!!)
                            }
                            startActivity(homeIntent)
                            finish()
                        }
                    }
                }
                is SignupState.Idle -> {
                    binding.progress.progressLayout.visibility = View.GONE
                }
                is SignupState.Loading -> {
                    binding.progress.progressLayout.visibility = View.VISIBLE
                }
            }
        }
        // A successful OTP send carries a login response. Social logins save the login with the
        // intent's group, and other logins save it with userJson's password. Post-payment users
        // then also send their profile update. LoginAction.Idle is dispatched last.
        viewState.otpSend?.let { otpState ->
            when (otpState) {
                is OtpState.Success -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    val loginModel = Gson().fromJson(otpState.response, LoginModel::class.java)
                    loginModel?.let {
                        applicationLevel.authToken = it.token
                        applicationLevel.userId = it.userId
                        applicationLevel.orgId = it.orgId
                        applicationLevel.setOrgName(it.orgName)
                        applicationLevel.setEmail(it.userEmail)
                        val resp = otpState.response
                        val respJsonObject = JSONObject(resp)
                        if (respJsonObject.has("downloadedCourses")) {
                            sessionUtility.setDownloadedCoursesIdCount(
                                respJsonObject.getJSONArray("downloadedCourses").toString()
                            )
                        }
                        if (isSocialLogin) {
                            sessionUtility.setUserRegistrationMode(intent.getStringExtra("group"))
                            sessionUtility.saveLoginDetailsWithGroup(
                                it.email, intent.getStringExtra("group"), it.loginToken, "",
                                it.userId, it.orgId
                            )
                        } else {
                            sessionUtility.saveLoginDetails(
                                it.email, userJson.getString("password"), it.loginToken, "",
                                it.userId, it.orgId
                            )
                        }
                        sessionUtility.setEmail2(it.email)
                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                        }
                        if (isPostPayment) {
                            viewModel.dispatch(
                                LoginAction.UpdateProfile(
                                    applicationLevel.userId,
                                    userJson.toString()
                                )
                            )
                        }
                        viewModel.dispatch(LoginAction.Idle)
                    }
                }
                is OtpState.Loading -> {
                    binding.progress.progressLayout.visibility = View.VISIBLE
                }
                is OtpState.Error -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    val msg = otpState.error.message
                    showShortToast(
                        if (!msg.isNullOrEmpty()) otpState.error.message
                        else applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                    )
                }
            }
        }
        // The session email is set from userJson. userJson is stored as the session user unless
        // this is a new-user signup or a post-payment user in the registration flow. For example,
        // a post-payment user outside that flow still has userJson stored.
        viewState.updateProfile?.let { state ->
            when (state) {
                is UpdateProfileState.Success -> {
                    sessionUtility.setEmail2(userJson.optString("email"))
                    if (!isNewUserSignup && (!isPostPayment || !isRegistrationFlow)) {
                        sessionUtility.setUserJson(userJson.toString())
                    }
                    // For post-payment users and required signup fields, the user is marked logged
                    // in and every post-checkout flag is cleared. The progress view stays visible,
                    // Idle is dispatched, and renderState returns without the toast or finish.
                    if (isPostPayment || signUpFieldRequired) {
                        sessionUtility.setLoggedIn(true)
                        binding.progress.progressLayout.visibility = View.VISIBLE
                        sessionUtility.setPostCheckoutUserJson(null)
                        sessionUtility.setPostCheckoutBundle(null)
                        sessionUtility.setPostCheckoutSignupPending(false)
                        sessionUtility.setPostCheckoutProfilePending(false)
                        if (!userJson.optString("password").isNullOrEmpty()) {
                            sessionUtility.setPassword(userJson.optString("password"))
                        }
                        viewModel.dispatch(LoginAction.Idle)
                        return
                    }
                    binding.progress.progressLayout.visibility = View.GONE
                    showShortToast(applicationLevel.getLocalizedString(StringRes.profile_updated_msg, "profile_updated_msg"))
                    hideKeyboard(this)
                    finish()
                }
                is UpdateProfileState.Error -> {
                    Log.d(logTag, "renderViewState: " + state.error)
                    binding.progress.progressLayout.visibility = View.GONE
                    showError(this, state.error?.message)
                }
                else -> { }
            }
        }
        viewState.register?.let { state ->
            when (state) {
                is RegisterState.Success -> {
                    // An empty response does nothing. Otherwise the new account is logged in at
                    // once: social users with the intent's tokens, and everyone else with the
                    // userJson email and password.
                    if (!state.response.isNullOrEmpty()) {
                        if (isSignUp && !phoneVerifyStarted && !skipRequested) {
                            AnalyticsHelper.trackEvent(
                                AnalyticsHelper.AnalyticsEvent.customFieldsSubmitted(),
                                trackingSource
                            )
                        }
                        if (isSocialLogin) {
                            viewModel.dispatch(
                                LoginAction.SocialLogin(
                                    intent.getStringExtra("group"),
                                    intent.getStringExtra("userID"),
                                    intent.getStringExtra("accessToken"),
                                    intent.getStringExtra("id_token"),
                                    intent.getStringExtra("auth_code")
                                )
                            )
                        } else {
                            viewModel.dispatch(
                                LoginAction.EmailLogin(
                                    userJson.getString("email"),
                                    userJson.getString("password")
                                )
                            )
                        }
                    }
                }
                is RegisterState.Loading -> {
                    binding.progress.progressLayout.visibility = View.VISIBLE
                }
                is RegisterState.Error -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    // A 409 shows the message that the mobile number already exists and stops
                    // there; other errors show their message or the generic text.
                    if (state.error.code == 409) {
                        showError(
                            this,
                            applicationLevel.getLocalizedString(StringRes.mobile_number_exist_use_different, "mobile_number_exist_use_different")
                        )
                        return
                    }
                    val msg = state.error.message
                    showShortToast(
                        if (!msg.isNullOrEmpty()) state.error.message
                        else applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                    )
                }
            }
        }
        viewState.saveFields?.let { state ->
            when (state) {
                is RegisterState.Error -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    val msg = state.error.message
                    showShortToast(
                        if (!msg.isNullOrEmpty()) state.error.message
                        else applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                    )
                }
                is RegisterState.Loading -> {
                    binding.progress.progressLayout.visibility = View.VISIBLE
                }
                is RegisterState.Success -> {
                    if (isSocialLogin) {
                        viewModel.dispatch(
                            LoginAction.SocialSignupLogin(
                                "google",
                                null,
                                null,
                                userJson.getString("googleIdToken"),
                                userJson.getString("authCode")
                            )
                        )
                    } else if (isEmailLogin) {
                        val email = userJson.optString("email", "")
                        val password = userJson.optString("password", "")
                        viewModel.dispatch(LoginAction.EmailPasswordLogin(email, password))
                    } else {
                        val email = userJson.getString("email").replace(sessionUtility.organisationAlias + "-", "")
                        viewModel.dispatch(LoginAction.OtpLogin("otp", userJson.optString("phone"), email))
                    }
                }
            }
        }
        viewState.verifiedLogin?.let { otpState ->
            when (otpState) {
                is OtpState.Error -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    val error = otpState.error
                    // A 403 whose body code is 100 and whose type is "emailOtp" or "google"
                    // redirects to LoginActivity. It carries the current extras plus
                    // is_suggest_login and suggest_type, then shows the server message and closes
                    // this screen. Any other error only shows its message.
                    if (error.code == 403 && error.errorBody?.code == 100) {
                        if (error.errorBody?.type != "emailOtp" && error.errorBody?.type != "google") {
                            showError(this, error.message)
                        } else {
                            val loginIntent = Intent(this@CustomFieldsActivity, LoginActivity::class.java)
                            loginIntent.putExtras(intent.extras ?: Bundle())
                            loginIntent.putExtra("is_suggest_login", true)
                            loginIntent.putExtra("suggest_type", error.errorBody?.type)
                            startActivity(loginIntent)
                            showShortToast(error.errorBody?.message)
                            finish()
                        }
                    } else {
                        showError(this, error.message)
                    }
                }
                OtpState.Loading -> {
                    binding.progress.progressLayout.visibility = View.VISIBLE
                }
                is OtpState.Success -> {
                    // Social logins are saved under the "google" group along with their
                    // downloaded-course ids, and all others under "otp". After the push token
                    // update, FetchUserProfile is dispatched, and its result arrives in the
                    // userProfile section below.
                    val loginModel = Gson().fromJson(otpState.response, LoginModel::class.java)
                    loginModel?.let {
                        applicationLevel.authToken = it.token
                        applicationLevel.userId = it.userId
                        applicationLevel.orgId = it.orgId
                        applicationLevel.setOrgName(it.orgName)
                        applicationLevel.setEmail(it.userEmail)
                        AnalyticsHelper.trackLogin()
                        if (isSocialLogin) {
                            sessionUtility.setUserRegistrationMode("google")
                            sessionUtility.saveLoginDetailsWithGroup(
                                it.email, "google", it.loginToken, "",
                                it.userId, it.orgId
                            )
                            sessionUtility.setEmail2(it.email)
                            val respJsonObject = JSONObject(otpState.response)
                            if (respJsonObject.has("downloadedCourses")) {
                                sessionUtility.setDownloadedCoursesIdCount(
                                    respJsonObject.getJSONArray("downloadedCourses").toString()
                                )
                            }
                        } else {
                            sessionUtility.saveLoginDetailsWithGroup(
                                it.email, "otp", it.loginToken, "",
                                it.userId, it.orgId
                            )
                        }
                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                        }
                        viewModel.dispatch(LoginAction.FetchUserProfile)
                    }
                }
            }
        }
        viewState.passwordLogin?.let { otpState ->
            when (otpState) {
                is OtpState.Success -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    // A password login is saved with userJson's password, or "" when it is
                    // missing. The profile fetch then follows, as in the OTP path.
                    val loginModel = Gson().fromJson(otpState.response, LoginModel::class.java)
                    loginModel?.let {
                        applicationLevel.authToken = it.token
                        applicationLevel.userId = it.userId
                        applicationLevel.orgId = it.orgId
                        applicationLevel.setOrgName(it.orgName)
                        applicationLevel.setEmail(it.userEmail)
                        AnalyticsHelper.trackLogin()
                        sessionUtility.setEmail2(it.email)
                        sessionUtility.saveLoginDetails(
                            it.email, userJson.optString("password"), it.loginToken, "",
                            it.userId, it.orgId
                        )
                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                        }
                        viewModel.dispatch(LoginAction.FetchUserProfile)
                    }
                }
                is OtpState.Loading -> {
                    binding.progress.progressLayout.visibility = View.VISIBLE
                }
                is OtpState.Error -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    val error = otpState.error
                    if (error.code == 403 && error.errorBody?.code == 100) {
                        if (error.errorBody?.type != "emailOtp" && error.errorBody?.type != "google") {
                            showError(this, error.message)
                        } else {
                            val loginIntent = Intent(this@CustomFieldsActivity, LoginActivity::class.java)
                            loginIntent.putExtras(intent.extras ?: Bundle())
                            loginIntent.putExtra("is_suggest_login", true)
                            loginIntent.putExtra("suggest_type", error.errorBody?.type)
                            startActivity(loginIntent)
                            showShortToast(error.errorBody?.message)
                            finish()
                        }
                    } else {
                        showError(this, error.message)
                    }
                }
            }
        }
        // Finishes every login path that fetches the profile. It stores the user and navigates
        // like a signup success, either to live sessions with the registration trigger or to home
        // with the chosen tab, without the signup analytics or the download clean-up.
        viewState.userProfile?.let { state ->
            when (state) {
                is SignupState.Success -> {
                    binding.progress.progressLayout.visibility = View.GONE
                    val model = Gson().fromJson(state.response, UserModel::class.java)
                    model?.let {
                        sessionUtility.setLoggedIn(true)
                        sessionUtility.setEmail2(it.email)
                        sessionUtility.setLoginToken(it.loginToken)
                        sessionUtility.setUserJson(state.response)
                        AnalyticsHelper.trackLogin()
                        if (isRegistrationFlow && triggerRegistration) {
                            val hasOrderId = intent.hasExtra("ORDER_ID")
                            val nextIntent = Intent(this@CustomFieldsActivity, LiveSessionsLandingPageActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
                                if (hasOrderId) {
                                    putExtra("show_bottom_sheet", true)
                                    putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                                } else {
                                    putExtra("trigger_registration", true)
                                }
                            }
                            startActivity(nextIntent)
                            finishAffinity()
                            return
                        }
                        val homeIntent = Intent(this@CustomFieldsActivity, HomeActivity::class.java)
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        homeIntent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                        if (goToTab.isNullOrEmpty()) {
                            when {
                                sessionUtility.isStoreAvailable -> homeIntent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this@CustomFieldsActivity))
                                sessionUtility.isPublisherStore -> homeIntent.putExtra("GO_TO_TAB", "STORE")
                                else -> homeIntent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this@CustomFieldsActivity))
                            }
                        } else {
                            homeIntent.putExtra("GO_TO_TAB", goToTab)
                        }
                        sessionUtility.setPostCheckoutUserJson(null)
                        sessionUtility.setPostCheckoutBundle(null)
                        startActivity(homeIntent)
                        finish()
                    }
                }
                is SignupState.Idle -> {
                    binding.progress.progressLayout.visibility = View.GONE
                }
                SignupState.Loading -> {
                    binding.progress.progressLayout.visibility = View.VISIBLE
                }
            }
        }
    }

}
