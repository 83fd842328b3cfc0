/*
 * Runs the account-creation screen: it picks a signup path, checks the form, builds a JSON signup
 * payload and dispatches actions to EmailPhoneLoginViewModel. renderState reacts to each result by
 * showing progress or errors, or by opening the OTP, custom-fields, login, home or live-session
 * screens. onCreate reads flags from the launching Intent and the session first, then
 * initFromIntent sets up the visible fields, and the Get Started click picks one of three submit
 * methods. The submit methods, several callbacks and later screens all share userJson. Emails go
 * to the server with the organisation alias and a dash in front, and that prefix is removed again
 * before display.
 */
package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import com.google.gson.Gson
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.SSOActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.models.OrgModel
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.hideKeyboard
import com.galridex.reader.utility.hideKeyboardForView
import com.galridex.reader.utility.showError
import com.galridex.reader.utility.showLongToast
import com.galridex.reader.utility.showShortToast
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.DownloadPaths
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.ValidationUtils
import com.galridex.reader.utility.setCustomClickListener
import databinding.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import resources.StringRes
import data.remote.EmailOtpState
import data.remote.EmailPhoneLoginViewModel
import data.remote.EmailVerificationState
import data.remote.LoginAction
import data.remote.LoginResult
import data.remote.LoginState
import data.remote.RegisterState
import data.remote.UpdateUserState
import data.remote.UserDetailsState
import data.remote.VerifyOtpState
import snackbar.SnackbarUtils
import java.io.File

class CreateNewAccountActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    /**
     * The view model is owned by this activity through viewModels(), so its state survives
     * configuration changes, while the fields below do not.
     */
    override val viewModel: EmailPhoneLoginViewModel by viewModels()

    /**
     * Set only from the BOOK_ENTITY_FLAG extra. After user details load, it makes the screen
     * simply finish, with no jump to the home screen.
     */
    private var bookEntityFlag = false
    /**
     * Tab name passed on to HomeActivity. The value ORDER_DETAILS also makes the whole incoming
     * extras bundle be forwarded.
     */
    private var goToTab: String? = null
    /**
     * When non-null after signup, a course screen opens with this URL. It takes priority over the
     * cart, book and home destinations.
     */
    private var courseWebUrl: String? = null
    /**
     * Post-payment mode. It is read in initFromIntent and may be turned on again in
     * readIntentFlags when saved post-checkout data exists. It changes validation, navigation and
     * back-press behaviour.
     */
    private var isPostPayment = false
    private var isSingleClickCheckout = false
    /**
     * Forwarded unchanged to CustomFieldsActivity in the post-payment path.
     */
    private var isNewUserSignup = false
    /**
     * Password carried over from an order detail screen. When non-empty, fetchIpAndSignUp sends it
     * in place of the password field.
     */
    private var passwordFromOrder = ""
    lateinit var binding: AppConfig
    /**
     * Working signup payload shared across the flow. Submit methods replace or extend it, OTP
     * results add otp and IS_SIGN_UP keys, and it is sent on as the USER_OBJ extra or stored as
     * post-checkout data.
     */
    private var userJson: JSONObject = JSONObject()
    /**
     * True when the session response string primaryFieldPhone equals "true" in any letter case. It
     * shows the phone field and sends the default form through phone signup.
     */
    private var primaryFieldPhone = false
    /**
     * Decided once in onCreate. It splits the whole screen into the input-flow path and the
     * classic signup-form path.
     */
    private var inputFlowEnabled = false
    /**
     * The session's user country code. The value "IN" chooses the phone- and OTP-based branches
     * throughout.
     */
    private var countryCode: String? = ""
    private var referralEnabled = false
    private var signUpFieldRequired = false
    private var isProfileUpdate: Boolean = false
    /**
     * Never set to true in the code shown, so inputFlowEnabled follows the session flag alone.
     */
    private var skipInputFlow = false
    /**
     * Starts as the PHONE_NUMBER extra, or empty. validateInput overwrites it with the dial code
     * and digits, and submitOtpSignup sends it.
     */
    private var phoneNumber: String? = ""
    /**
     * Email without the organisation prefix. It comes from the EMAIL_ID extra or from
     * validateInput, and the prefix is added when the payload is built.
     */
    private var emailId: String = ""
    private var inputType: String = ""
    private var flowType: String = ""
    private var orgModel: OrgModel? = null
    /**
     * Compared with the string "true", not parsed as a boolean, to decide whether to go to billing
     * after signup.
     */
    private var cartReadyFlag: String? = null
    private var triggerRegistration = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Worked out before any other setup, because initFromIntent, prefillSignupFields and the
        // click handler all branch on it.
        inputFlowEnabled = sessionUtility.isInputFlowEnabled() && !skipInputFlow

        primaryFieldPhone = sessionUtility.getResponseString("primaryFieldPhone").equals("true", ignoreCase = true)
        isSingleClickCheckout = intent.getBooleanExtra("IS_SINGLE_CLICK_CHECKOUT", false)
        phoneNumber = intent.getStringExtra("PHONE_NUMBER") ?: ""
        triggerRegistration = intent.getBooleanExtra("trigger_registration", false)

        // Observation starts before binding is inflated. Every renderState branch touches binding,
        // so states are expected to arrive only after setContentView below.
        observeViewState()

        binding = AppConfig.inflate(layoutInflater)
        setContentView(binding.root)

        // initFromIntent needs the inflated binding, because it sets visibility, text and filters
        // on views.
        initFromIntent()
        // Prefill applies only to the classic form. The input flow fills its fields inside
        // initFromIntent.
        if (!inputFlowEnabled) prefillSignupFields()

        setupListeners()
    }

    /**
     * Each nullable sub-state is checked on its own, so one LoginState can trigger several
     * branches in this order. A null sub-state is skipped.
     */
    override fun renderState(viewState: LoginState) {
        viewState.emailOtpState?.let { state ->
            when (state) {
                is EmailOtpState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // The check is equality with false, so a null success flag is treated as
                    // success and continues to navigation.
                    if (state.response.success == false) {
                        showLongToast(state.response.message)
                    } else if (!isPostPayment && !isProfileUpdate) {
                        // Normal signup: USER_OBJ carries the payload and IS_EMAIL_LOGIN is false.
                        // The later putExtra calls override any keys of the same name copied from
                        // the incoming Intent.
                        startActivity(
                            Intent(this, CustomFieldsActivity::class.java)
                                .putExtras(intent.extras ?: Bundle())
                                .putExtras(intent)
                                .putExtra("USER_OBJ", userJson.toString())
                                .putExtra("IS_EMAIL_LOGIN", false)
                        )
                    } else {
                        // Post-payment or profile-update: passes whether signup fields are
                        // required in place of the email-login flag.
                        startActivity(
                            Intent(this, CustomFieldsActivity::class.java)
                                .putExtras(intent.extras ?: Bundle())
                                .putExtras(intent)
                                .putExtra("USER_OBJ", userJson.toString())
                                .putExtra("SIGN_UP_FIELD_REQUIRED", signUpFieldRequired)
                        )
                    }
                }

                is EmailOtpState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is EmailOtpState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // A 408 timeout is tracked as an analytics event and shown as a toast. The
                    // return skips the generic error dialog and also skips every later sub-state
                    // in this render.
                    if (state.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.requestTimeoutEvent())
                        showLongToast(state.error?.message)
                        return
                    }
                    showError(this, state.error?.message)
                }
            }
        }

        viewState.otpLoginState?.let { state ->
            when (state) {
                is LoginResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Forbidden with body code 100 and type emailOtp or google means the account
                    // should use another login method. The user is sent to LoginActivity with
                    // suggest flags, and this screen closes.
                    if (state.error.code == 403 && state.error.errorBody?.code == 100) {
                        if (state.error.errorBody?.type == "emailOtp" || state.error.errorBody?.type == "google") {
                            val loginIntent = Intent(this, LoginActivity::class.java)
                            loginIntent.putExtras(intent.extras ?: Bundle())
                            loginIntent.putExtra("is_suggest_login", true)
                            loginIntent.putExtra("suggest_type", state.error.errorBody?.type)
                            startActivity(loginIntent)
                            showShortToast(state.error.errorBody?.message)
                            finish()
                        } else {
                            // Every other error passes through showErrorMessage, which may
                            // redirect to login for an expired session.
                            showErrorMessage(state.error?.message.toString())
                        }
                    } else {
                        showErrorMessage(state.error?.message.toString())
                    }
                }

                LoginResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is LoginResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Gson returns null for null or empty input, and the guard then skips the
                    // session setup.
                    val loginModel = Gson().fromJson(state.response, LoginModel::class.java)
                    if (loginModel != null) {
                        applicationLevel.setUserId(loginModel.userId)
                        applicationLevel.setSessionId(loginModel.sessionId)
                        applicationLevel.setAuthToken(loginModel.authToken)
                        applicationLevel.setFullName(loginModel.fullName)
                        applicationLevel.setUserType(loginModel.userType)
                        AnalyticsHelper.identifyUser()
                        // The stored login type is "otp", and the password slot is left empty
                        // because this path never collects one.
                        sessionUtility.saveLoginDetailsWithGroup(
                            loginModel.email,
                            "otp",
                            loginModel.firstName,
                            "",
                            loginModel.sessionId,
                            loginModel.authToken
                        )
                        // A detached IO scope, so the FCM token update is not cancelled when this
                        // activity finishes.
                        val jobScope = CoroutineScope(Dispatchers.IO)
                        jobScope.launch {
                            AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                        }
                        // Tells the view model that OTP login finished. Later states, such as
                        // otpUserDetailsState, continue the flow.
                        viewModel.dispatch(LoginAction.OtpLoginSuccess)
                    }
                }
            }
        }

        viewState.registerState?.let { state ->
            when (state) {
                is RegisterState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Falls back to the localized generic message when the server message is null
                    // or empty.
                    showLongToast(
                        if (!state.error.message.isNullOrEmpty()) state.error.message
                        else applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                    )
                }

                is RegisterState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is RegisterState.Success -> {
                    // Follows the registration step: Indian users continue with OTP signup from
                    // phoneNumber and emailId, and others with email and password signup.
                    if (countryCode == "IN") {
                        submitOtpSignup()
                    } else {
                        submitEmailSignup()
                    }
                }
            }
        }

        viewState.userDetailsState?.let { state ->
            when (state) {
                is UserDetailsState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val userModel = Gson().fromJson(state.response, UserModel::class.java)
                    if (userModel != null) {
                        sessionUtility.setLoginToken(userModel.loginToken)
                        // The raw response JSON is stored, so the getUserJsonString lookups below
                        // (fname, phone) read from it.
                        sessionUtility.setUserJson(state.response)
                        AnalyticsHelper.identifyUser()
                        AnalyticsHelper.trackSignup(
                            "email",
                            binding.referralEditText.text.toString(),
                            binding.marketingCheckBox.isChecked
                        )
                        sessionUtility.markFirstLoggedIn()
                        // finish only marks the activity for closing. The analytics, download
                        // cleanup and navigation below still run in this call.
                        finish()
                        if (applicationLevel.isSegmentEnabled()) {
                            // Segment is called only when enabled, and it is given the user id,
                            // the email with the prefix removed, the name, the phone and the
                            // current time as created-at.
                            Analytics.with(this).identify(
                                applicationLevel.getUserId(),
                                Traits().putEmail(sessionUtility.getEmailWithoutOrgPrefix())
                                    .putName(sessionUtility.getUserJsonString("fname"))
                                    .putPhone(sessionUtility.getUserJsonString("phone"))
                                    .putCreatedAt(
                                        AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")
                                    ),
                                null
                            )
                            Analytics.with(this).track(
                                "user_sign_in",
                                Properties().putValue("userId", applicationLevel.getUserId())
                                    .putValue(
                                        "createdAt",
                                        AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")
                                    )
                                    .putValue("deviceCategory", sessionUtility.getPrefString("device_category"))
                                    .putValue("deviceType", "Android")
                            )
                        }

                        // An empty stored download path means none was set up. The default
                        // directory then gets a dot-prefixed Download folder, and any old folder
                        // for this user id is deleted before the paths are reset.
                        if (sessionUtility.getDownloadPath("").isEmpty()) {
                            var downloadPath = DownloadPaths.getDownloadDirectory(this)!!
                            if (!downloadPath.contains(".Download")) {
                                // Example: a default ending in /Download becomes /.Download. If
                                // the path already contains .Download it is left alone.
                                downloadPath = downloadPath.replace("Download", ".Download")
                            }
                            val userDir = File(downloadPath + "/" + applicationLevel.getUserId())
                            if (userDir.exists() && AppUtils.deleteDirectory(userDir)) {
                                sessionUtility.setDownloadedBooksBasePath(downloadPath, "")
                                // The base path is reset only when a user folder existed and was
                                // deleted, so a fresh install with no folder keeps its empty path.
                                sessionUtility.setNewDownloadPath()
                            }
                        } else {
                            val maxDownloadSize = DownloadPaths.getMaxDownloadSize(sessionUtility)
                            val basePath = sessionUtility.getDownloadPath("")
                            val userId = applicationLevel.getUserId()
                            // Makes sure the user id is a segment of the path. Example: base
                            // /x/.Download and user 42 gives /x/.Download/42, while a base that
                            // already contains 42 is used as is.
                            val userPath = if (!basePath.contains(userId)) {
                                sessionUtility.getDownloadPath("") + "/" + applicationLevel.getUserId()
                            } else {
                                basePath
                            }
                            val userDir = File(userPath)
                            // Deletes the user's download folder only when it exceeds the
                            // configured maximum size.
                            if (userDir.exists() && AppUtils.getFolderSize(userDir) > maxDownloadSize) {
                                AppUtils.deleteDirectory(userDir)
                            }
                        }

                        // Destination priority after signup: course URL, then billing when the
                        // cart is ready, then a plain close for book entities, then the home
                        // screen with a cleared task.
                        if (courseWebUrl != null) {
                            val courseIntent = AppUtils.getCourseIntent(this)
                            courseIntent.putExtra("COURSE_WEB_URL", courseWebUrl)
                            startActivity(courseIntent)
                        } else if (cartReadyFlag == "true") {
                            startActivity(Intent(this, BillingDetailsActivity::class.java))
                            finish()
                        } else if (bookEntityFlag) {
                            finish()
                        } else {
                            val homeIntent = Intent(this, HomeActivity::class.java)
                            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back
                            // from home cannot return to signup.
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            homeIntent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            homeIntent.putExtra("IS_SIGN_UP", true)
                            homeIntent.putExtra("GO_TO_TAB", goToTab)
                            if (goToTab == "ORDER_DETAILS") {
                                // For order-details tabs all original extras are forwarded, so
                                // HomeActivity receives the order identifiers.
                                homeIntent.putExtras(intent.extras!!)
                            }
                            startActivity(homeIntent)
                            finish()
                        }
                    }
                }

                is UserDetailsState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                }

                is UserDetailsState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.emailLoginState?.let { state ->
            when (state) {
                is LoginResult.Success -> {
                    handleLoginSuccessJson(state.response)
                }

                is LoginResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is LoginResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showLongToast(
                        applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                    )
                }
            }
        }

        viewState.signUpState?.let { state ->
            when (state) {
                is RegisterState.Success -> {
                    // An empty or null response stops the flow silently. Otherwise the account is
                    // logged in with the prefixed email and the typed password, and
                    // emailLoginState handles the result.
                    if (!state.response.isNullOrEmpty()) {
                        viewModel.dispatch(
                            LoginAction.EmailSignup(
                                sessionUtility.getOrganisationAlias() + "-" + binding.emailEditText.text.toString().trim(),
                                binding.passwordEditText.text.toString()
                            )
                        )
                    }
                }

                is RegisterState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is RegisterState.Error -> {
                    // Same fallback as registerState: the server message is used if present,
                    // otherwise the localized generic message.
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showLongToast(
                        if (!state.error.message.isNullOrEmpty()) state.error.message
                        else applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                    )
                }
            }
        }

        viewState.otpUserDetailsState?.let { state ->
            when (state) {
                is UserDetailsState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val userModel = Gson().fromJson(state.response, UserModel::class.java)
                    if (userModel != null) {
                        sessionUtility.setLoginToken(userModel.loginToken)
                        sessionUtility.setUserJson(state.response)
                        AnalyticsHelper.identifyUser()
                        // Marks a full logged-in, non-guest session and clears any pending
                        // post-checkout data, so readIntentFlags will not switch back into
                        // post-payment mode on a later visit.
                        sessionUtility.setEmail2(userModel.email)
                        sessionUtility.setLoggedIn(true)
                        sessionUtility.setGuestUser(false)
                        sessionUtility.setSkippedLogin(false)
                        sessionUtility.setPostCheckoutUserJson(null)
                        sessionUtility.setPostCheckoutBundle(null)
                        // Input-flow signups started from a live session go back to it. With an
                        // ORDER_ID extra the landing page shows its bottom sheet for that order,
                        // and without one it is asked to trigger registration.
                        if (inputFlowEnabled && triggerRegistration) {
                            val hasOrderId = intent.hasExtra("ORDER_ID")
                            val liveSessionIntent = Intent(this, LiveSessionsLandingPageActivity::class.java)
                            // CLEAR_TOP with NEW_TASK reuses an existing landing page instance
                            // when it is already in the stack.
                            liveSessionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            liveSessionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            liveSessionIntent.putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
                            if (hasOrderId) {
                                liveSessionIntent.putExtra("show_bottom_sheet", true)
                                liveSessionIntent.putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                            } else {
                                liveSessionIntent.putExtra("trigger_registration", true)
                            }
                            startActivity(liveSessionIntent)
                            finish()
                        } else {
                            val homeIntent = Intent(this, HomeActivity::class.java)
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            homeIntent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            // Tab priority: an explicit goToTab, then the custom home tab, then
                            // STORE when the store exists, then the app default.
                            if (!goToTab.isNullOrEmpty()) {
                                homeIntent.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility.isCustomHomeTabEnabled()) {
                                homeIntent.putExtra("GO_TO_TAB", AppUtils.getCustomHomeTab(this))
                            } else if (sessionUtility.isStoreAvailable()) {
                                homeIntent.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                homeIntent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            }
                            startActivity(homeIntent)
                            finish()
                        }
                    }
                }

                is UserDetailsState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                }

                is UserDetailsState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.updateUserState?.let { state ->
            when (state) {
                is UpdateUserState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is UpdateUserState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    try {
                        // After a successful profile update in post-payment mode, the saved
                        // post-checkout data is cleared and any password in the payload is stored.
                        // The input flow also refreshes the FCM token and continues as an OTP
                        // login.
                        if (inputFlowEnabled && isPostPayment) {
                            sessionUtility.setPostCheckoutUserJson(null)
                            sessionUtility.setPostCheckoutBundle(null)
                            // optString returns an empty string for a missing key, so getString on
                            // the next line runs only when a password is present.
                            if (!userJson.optString("password").isNullOrEmpty()) {
                                sessionUtility.setPassword(userJson.getString("password"))
                            }
                            val jobScope = CoroutineScope(Dispatchers.IO)
                            jobScope.launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.OtpLoginSuccess)
                        } else if (isPostPayment) {
                            sessionUtility.setPostCheckoutUserJson(null)
                            sessionUtility.setPostCheckoutBundle(null)
                            if (!userJson.optString("password").isNullOrEmpty()) {
                                sessionUtility.setPassword(userJson.getString("password"))
                            }
                        }
                        hideKeyboard(this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                is UpdateUserState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showError(this, state.error?.message)
                }
            }
        }

        viewState.phoneEmailOtpState?.let { state ->
            when (state) {
                is VerifyOtpState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Skips navigation while the activity is finishing. In that case only the
                    // server message is toasted.
                    if (!isFinishing) {
                        if (state.response.success == false) {
                            showLongToast(state.response.message)
                            return
                        }
                        // The server-issued OTP travels inside USER_OBJ, so the verification
                        // screen can compare against it.
                        val otp = state.response.otp
                        userJson.put("otp", otp)
                        userJson.put("IS_SIGN_UP", true)
                        // Phone-and-email OTP variant: marks the next screen as login phone V2 and
                        // passes the full number, dial code plus digits, as typed.
                        startActivity(
                            Intent(this, EmailPhoneLoginActivity::class.java)
                                .putExtras(intent.extras ?: Bundle())
                                .putExtra("PRIMARY_FIELD_VERIFICATION", "phone")
                                .putExtra("IS_VERIFY_PHONE", false)
                                .putExtra("IS_LOGIN_PHONE_V2", true)
                                .putExtra(
                                    "MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW",
                                    binding.countryPicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text
                                )
                                .putExtras(intent)
                                .putExtra("USER_OBJ", userJson.toString())
                        )
                        hideKeyboardForView(this, binding.edtPhoneNumber)
                        return
                    }
                    showLongToast(state.response?.message)
                }

                is VerifyOtpState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is VerifyOtpState.Error -> {
                    Log.d("CreateNewAccountActivity", "renderViewState: " + state.error)
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.requestTimeoutEvent())
                        showLongToast(state.error?.message)
                        // On a timeout the skip button is clicked programmatically. Its listener
                        // calls finish, so this screen closes.
                        binding.skipButton.performClick()
                        return
                    }
                    showError(this, state.error?.message)
                }
            }
        }

        viewState.phoneOtpState?.let { state ->
            when (state) {
                is VerifyOtpState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (!isFinishing) {
                        if (state.response.success == false) {
                            showLongToast(state.response.message)
                            return
                        }
                        val otp = state.response.otp
                        userJson.put("otp", otp)
                        // Single-click checkout marks the phone as unverified for OTP login. Every
                        // other case is marked as a sign-up.
                        if (isSingleClickCheckout) {
                            userJson.put("phoneOTPLoginUnverified", true)
                        } else {
                            userJson.put("IS_SIGN_UP", true)
                        }
                        startActivity(
                            Intent(this, EmailPhoneLoginActivity::class.java)
                                .putExtras(intent.extras ?: Bundle())
                                .putExtra("PRIMARY_FIELD_VERIFICATION", "phone")
                                .putExtra("IS_VERIFY_PHONE", false)
                                .putExtras(intent)
                                .putExtra("USER_OBJ", userJson.toString())
                        )
                        hideKeyboardForView(this, binding.edtPhoneNumber)
                        return
                    }
                    showLongToast(state.response?.message)
                }

                is VerifyOtpState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is VerifyOtpState.Error -> {
                    Log.d("CreateNewAccountActivity", "renderViewState: " + state.error)
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.requestTimeoutEvent())
                        showLongToast(state.error?.message)
                        binding.skipButton.performClick()
                        return
                    }
                    showError(this, state.error?.message)
                }
            }
        }

        viewState.emailVerificationState?.let { state ->
            when (state) {
                is EmailVerificationState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (!isFinishing) {
                        // The response is expected to be a JSON object with a boolean response
                        // field. A false or missing value shows the server message, or the generic
                        // text when none is given.
                        val responseJson = JSONObject(state.response)
                        if (responseJson.optBoolean("response")) {
                            userJson.put("IS_SIGN_UP", true)
                            if (isSingleClickCheckout) {
                                userJson.put("phoneOTPLoginUnverified", true)
                            }
                            startActivity(
                                Intent(this, EmailPhoneLoginActivity::class.java)
                                    .putExtras(intent.extras ?: Bundle())
                                    .putExtra("PRIMARY_FIELD_VERIFICATION", "email")
                                    .putExtra("IS_VERIFY_PHONE", false)
                                    .putExtras(intent)
                                    .putExtra("USER_OBJ", userJson.toString())
                            )
                            // Hides the keyboard for the phone field, even though this branch
                            // verifies an email.
                            hideKeyboardForView(this, binding.edtPhoneNumber)
                        } else {
                            showLongToast(
                                responseJson.optString(
                                    "message",
                                    applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
                                )
                            )
                        }
                    }
                }

                is EmailVerificationState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showError(this, state.error?.message)
                }

                is EmailVerificationState.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Reads configuration and shows or hides fields. The input-flow branch returns early, so the
     * SSO hand-off, referral setup, no-space password filter and readIntentFlags run only on the
     * classic form path.
     */
    private fun initFromIntent() {
        countryCode = sessionUtility.getUserCountryCode()
        signUpFieldRequired = sessionUtility.getSignupFieldRequired()
        referralEnabled = sessionUtility.isEmailLogin
        isProfileUpdate = intent.getBooleanExtra("UPDATE_PROFILE", false)
        isPostPayment = intent.getBooleanExtra("IS_POST_PAYMENT", false)

        val userObj = intent.getStringExtra("USER_OBJ")
        // A USER_OBJ extra replaces the empty payload. Malformed JSON throws here during onCreate.
        if (userObj != null) userJson = JSONObject(userObj)

        if (inputFlowEnabled) {
            inputType = intent.getStringExtra("INPUT_TYPE") ?: ""
            flowType = intent.getStringExtra("FLOW_TYPE") ?: ""
            emailId = intent.getStringExtra("EMAIL_ID") ?: ""

            // India input flow: if a phone number is already known the phone field is hidden.
            // Otherwise phone entry replaces email. The password is never asked for, and the
            // country picker is locked to India.
            if (countryCode == "IN") {
                if (!phoneNumber.isNullOrEmpty()) {
                    binding.phoneLayout.visibility = View.GONE
                } else {
                    binding.phoneLayout.visibility = View.VISIBLE
                    binding.emailLayout.visibility = View.GONE
                }
                binding.passwordLayout.visibility = View.GONE
                binding.referralLayout.visibility = View.VISIBLE
                binding.countryPicker.setDefaultCountryUsingNameCodeAndApply(countryCode)
                binding.countryPicker.isClickable = false
            } else {
                binding.emailLayout.visibility = View.GONE
                binding.passwordLayout.visibility = View.VISIBLE
                binding.phoneLayout.visibility = View.GONE

                // Profile update outside post-payment has no password step, so only the name
                // remains editable.
                if (isProfileUpdate && !isPostPayment) { // ProfileUpdate
                    binding.passwordLayout.visibility = View.GONE
                }
            }

            // Referral is shown first and then hidden again for post-payment and profile update,
            // where the name is prefilled from the payload.
            binding.referralLayout.visibility = View.VISIBLE
            if (isPostPayment || isProfileUpdate) {
                binding.referralLayout.visibility = View.GONE

                binding.nameEditText.setText(userJson.optString("fname"))

                if (countryCode == "IN") {
                    binding.emailEditText.visibility = View.VISIBLE
                }

                // When login is not email-based, the email is shown read-only, with the stored
                // email minus its organisation prefix.
                if (!sessionUtility.isEmailLogin) {
                    binding.emailEditText.isEnabled = false
                    binding.emailEditText.setText(getPrefilledEmail())
                }
            }

            binding.marketingCheckBox.text = sessionUtility.getMarketingConsentText()
            // Marketing consent appears only when the session flag requires it, and submit methods
            // include provideMarketingConsent under the same flag.
            binding.marketingCheckBox.visibility =
                if (!sessionUtility.getResponseFlag("marketingConsentRequired")) View.GONE else View.VISIBLE

            return
        }

        if (intent.getStringExtra("PASSWORD_FROM_ORDER_DETAIL") != null) {
            passwordFromOrder =
                intent.getStringExtra("PASSWORD_FROM_ORDER_DETAIL")!!
        }

        val userCountryCode = sessionUtility.getUserCountryCode()
        if (userCountryCode != null) {
            // The picker starts on the user's country whenever one is known, so
            // selectedCountryCodeWithPlus has a sensible default.
            binding.countryPicker.setDefaultCountryUsingNameCodeAndApply(userCountryCode)
        }

        if (primaryFieldPhone) {
            binding.phoneLayout.visibility = View.VISIBLE
        }

        // Organisation settings are parsed from the stored response. submitSignupForm filters its
        // userProfileFields to decide whether custom fields must be collected.
        orgModel = Gson().fromJson(sessionUtility.getOrganisationResponse().toString(), OrgModel::class.java)
        cartReadyFlag = intent.getStringExtra("IS_CART_READY")

        if (isSingleClickCheckout) {
            // Single-click checkout resumes from the payload saved during checkout, not from the
            // USER_OBJ extra.
            userJson = JSONObject(sessionUtility.getPostCheckoutUserJson().toString())
            binding.titleText.text = getString(StringRes.signup_complete_details)
            binding.referralLayout.visibility = View.GONE
        } else if (passwordFromOrder.isNotEmpty()) {
            binding.titleText.text = getString(StringRes.signup_complete_details)
        }

        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            this.bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)
        }

        if (intent.hasExtra("COURSE_WEB_URL")) {
            this.courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
        }


        if (intent.hasExtra("GO_TO_TAB"))
            this.goToTab = intent.getStringExtra("GO_TO_TAB")

        // With SSO enabled, signup moves to the SSO screen with the same cart, tab and signup URL.
        // finish does not return from this method, so the configuration below still runs on the
        // closing activity.
        if (sessionUtility.getResponseFlagOr(
                "ssoEnabled",
                false
            )
        ) {
            // Hand the signup over to the SSO screen
            val intentSSO = Intent(this, SSOActivity::class.java)
            intentSSO.putExtra("IS_CART_READY", this.cartReadyFlag)
            intentSSO.putExtra("GO_TO_TAB", this.goToTab)
            intentSSO.putExtra("URL", sessionUtility.getResponseString("ssoSignupUrl"))
            // The course URL is forwarded to SSO only together with the book entity flag.
            if (bookEntityFlag && intent.hasExtra("COURSE_WEB_URL")) {
                intentSSO.putExtra(
                    "COURSE_WEB_URL",
                    intent.getStringExtra("COURSE_WEB_URL")
                )
            }

            startActivity(intentSSO)
            finish()
        }
        // Configure referral:
        binding.apply {
            referralLayout.visibility =
                if (sessionUtility.isReferralMarketing()) View.VISIBLE else View.GONE
            marketingCheckBox.text = sessionUtility.getMarketingConsentText()
            marketingCheckBox.visibility =
                if (sessionUtility.getResponseFlag("marketingConsentRequired")) View.VISIBLE else View.GONE
            // Blocks spaces in the password as it is typed. validatePassword also trims whitespace
            // before checking.
            passwordEditText.filters = arrayOf(AppUtils.getNoSpaceFilter())
        }
        // Stored in the session, so other screens can read that the back button should be hidden.
        sessionUtility.setHideBackButton(true)
        readIntentFlags()
    }

    private fun setupListeners() {

        // Skip simply closes the screen. Timeout handlers in renderState also trigger it
        // programmatically.
        binding.skipButton.setOnClickListener {
            finish()
        }

        binding.btnGetStarted.setCustomClickListener {
            // Routing order matters: input flow with post-payment or profile update goes first,
            // then plain input flow, and every other case uses the classic form.
            when {
                inputFlowEnabled && (isPostPayment || isProfileUpdate) -> submitSignupOrUpdate()
                inputFlowEnabled -> submitFlowSignup()
                else -> submitSignupForm()
            }
        }
    }

    private fun prefillSignupFields() {
        // Prefill applies only when there is a saved payload to read, in post-payment or
        // single-click checkout.
        if (!isPostPayment && !isSingleClickCheckout) {
            return
        }

        // Precondition: userJson has an email or a userEmail key. Otherwise getString throws.
        var email =
            if (userJson.has("email")) userJson.getString("email") else userJson.getString("userEmail")
        if (email.contains(sessionUtility.getOrganisationAlias() + "-")) {
            email =
                email.replace(sessionUtility.getOrganisationAlias() + "-", "")
        }

        binding.emailEditText.setText(email)

        if (userJson.has("fname")) binding.nameEditText.setText(userJson.getString("fname"))
    }

    private fun getPrefilledEmail(): String {
        // A null stored email returns an empty string. Only a leading prefix is removed, unlike
        // prefillSignupFields.
        val userEmail = sessionUtility.getEmail2() ?: return ""
        val prefix = "${sessionUtility.getOrganisationAlias()}-"

        return if (userEmail.startsWith(prefix)) {
            userEmail.removePrefix(prefix)
        } else {
            userEmail
        }
    }

    private fun validateName(): Boolean {
        val nameInput =
            binding.nameEditText.text.toString().trim()
        if (nameInput.isEmpty()) {
            binding.nameLayout.setError(
                applicationLevel.getLocalizedString(
                    StringRes.enter_your_name,
                    "enter_your_name"
                )
            )
            return false
        }
        binding.nameLayout.error = null
        // Clearing the error and turning off error mode removes the space reserved for the error
        // text under the field.
        binding.nameLayout.isErrorEnabled = false
        return true
    }

    private fun validateEmail(): Boolean {
        // Trimming with a lambda drops leading and trailing characters up to space, which covers
        // control characters as well as spaces.
        val emailInput = binding.emailEditText.text.toString().trim { it <= ' ' }
        if (!ValidationUtils.isValidEmail(emailInput)) {
            binding.emailLayout.setError(
                applicationLevel.getLocalizedString(
                    StringRes.valid_email_id_alert,
                    "valid_email_id_alert"
                )
            )
            return false
        }
        binding.emailLayout.error = null
        binding.emailLayout.isErrorEnabled = false
        return true
    }

    private fun validatePassword(): Boolean {
        val passwordInput = binding.passwordEditText.text.toString().trim { it <= ' ' }

        // Checks run in order, and the first failure wins. An empty password comes first, then the
        // strength policy when required, then a minimum of 6. Example: "abc" with the policy off
        // fails on length.
        return when {
            passwordInput.isEmpty() -> {
                binding.passwordLayout.setError(
                    applicationLevel.getLocalizedString(
                        StringRes.please_enter_your_password,
                        "please_enter_your_password"
                    )
                )
                // The error icon is removed so it does not overlap the password field's end icon.
                binding.passwordLayout.errorIconDrawable = null
                false
            }

            sessionUtility.isPasswordPolicyRequired() && !AppUtils.isStrongPassword(passwordInput) -> {
                binding.passwordLayout.setError(
                    applicationLevel.getLocalizedString(
                        StringRes.error_password_character,
                        "error_password_character"
                    )
                )
                binding.passwordLayout.errorIconDrawable = null
                false
            }

            passwordInput.length < 6 -> {
                binding.passwordLayout.setError(
                    applicationLevel.getLocalizedString(
                        StringRes.error_password_length,
                        "error_password_length"
                    )
                )
                binding.passwordLayout.errorIconDrawable = null
                false
            }

            else -> {
                binding.passwordLayout.error = null
                binding.passwordLayout.isErrorEnabled = false
                true
            }
        }
    }

    private fun validatePhone(): Boolean {
        val phoneNumber = binding.edtPhoneNumber.text.toString()

        return if (!ValidationUtils.isValidPhone(phoneNumber)) {
            // Unlike the other validators, phone errors appear as a snackbar anchored to the Get
            // Started button, not as field errors.
            SnackbarUtils.showSnackbar(
                this,
                binding.btnGetStarted,
                applicationLevel.getLocalizedString(
                    StringRes.valid_10_digit_phone_number_alert,
                    "valid_10_digit_phone_number_alert"
                )
            )
            false
        } else {
            true
        }
    }


    //  SUBMISSION LOGIC
    private fun submitFlowSignup() {
        // The input-flow submit. India validates name with phone or email and then requests an OTP
        // or continues. Other countries need name and password and then go to custom fields or
        // direct completion.
        if (sessionUtility.getUserCountryCode() == "IN") {
            if (validateInput()) {
                try {
                    AnalyticsHelper.trackSignupClicked(
                        binding.referralEditText.text.toString(),
                        if (sessionUtility.getResponseFlag("marketingConsentRequired")) binding.marketingCheckBox.isChecked else null
                    )
                    val signupParams = JSONObject()
                    sessionUtility.getCredentialsMap()
                    val userId = applicationLevel.userId
                    val orgPrefix = sessionUtility.getOrganisationAlias() + "-"
                    if (sessionUtility.getResponseFlag("marketingConsentRequired")) {
                        signupParams.put("provideMarketingConsent", binding.marketingCheckBox.isChecked)
                    }
                    signupParams.put(
                        "fname",
                        binding.nameEditText.text.toString().trim()
                    )
                    // phoneNumber was just set by validateInput when the phone field was used.
                    // Otherwise it holds the PHONE_NUMBER extra.
                    signupParams.put("phone", phoneNumber)
                    signupParams.put("email", orgPrefix + emailId)
                    signupParams.put("type", "external")
                    signupParams.put("role", "student")
                    if (sessionUtility.isReferralMarketing() && binding.referralEditText.text.toString().isNotEmpty()) {
                        signupParams.put("referralCode", binding.referralEditText.text.toString())
                    }
                    if (sessionUtility.getUtmSource().isNotEmpty()) {
                        signupParams.put("utmSource", sessionUtility.getUtmSource())
                    }
                    applicationLevel.setUserId(userId)

                    // Replaces any earlier payload. requestPhoneOtpForSignup and
                    // proceedToCustomFields read this new object.
                    userJson = signupParams

                    // A visible phone field means the number was typed here and needs OTP
                    // verification. A hidden one means the number was known beforehand.
                    if (binding.phoneLayout.visibility == View.VISIBLE) {
                        requestPhoneOtpForSignup(phoneNumber)
                    } else {
                        proceedToCustomFields(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            if (validateName() && validatePassword()) {
                val signupParams = JSONObject()
                sessionUtility.getCredentialsMap()
                val userId = applicationLevel.userId
                val orgPrefix = sessionUtility.getOrganisationAlias() + "-"
                if (sessionUtility.getResponseFlag("marketingConsentRequired")) {
                    signupParams.put("provideMarketingConsent", binding.marketingCheckBox.isChecked)
                }

                signupParams.put(
                    "fname",
                    binding.nameEditText.text.toString().trim()
                )
                signupParams.put("email", orgPrefix + emailId)
                signupParams.put("type", "external")
                signupParams.put("role", "student")
                signupParams.put("password", binding.passwordEditText.text.toString())
                if (sessionUtility.isReferralMarketing() && binding.referralEditText.text.toString().isNotEmpty()) {
                    signupParams.put("referralCode", binding.referralEditText.text.toString())
                }
                if (sessionUtility.getUtmSource().isNotEmpty()) {
                    signupParams.put("utmSource", sessionUtility.getUtmSource())
                }
                applicationLevel.setUserId(userId)

                userJson = signupParams
                // true tells CustomFieldsActivity this is an email login, unlike the false passed
                // on the India path.
                proceedToCustomFields(true)
            }
        }
    }

    private fun requestEmailOtp() {
        // Requests an email OTP for the typed address, without the organisation prefix. The result
        // arrives in emailOtpState.
        val email = binding.emailEditText.text.toString().trim()

        viewModel.dispatch(
            LoginAction.EmailOtp(
                null,
                "YOUR_OTP_CHALLENGE",
                true,
                false,
                email,
                isPhoneSignup = false,
                flowType = flowType
            )
        )
    }

    /**
     * Submit for the input flow when post-payment or profile update is set. The path depends on
     * country, and on signup completion being enabled, which finishes on the server directly
     * instead of through OTP or custom fields.
     */
    private fun submitSignupOrUpdate() {

        if (sessionUtility.getUserCountryCode() == "IN") {
            if (validateName() && validateEmail()) {
                try {
                    AnalyticsHelper.trackSignupClicked(
                        binding.referralEditText.text.toString(),
                        if (sessionUtility.getResponseFlag("marketingConsentRequired")) binding.marketingCheckBox.isChecked else null
                    )
                    val signupParams = JSONObject()
                    sessionUtility.getCredentialsMap()
                    val userId = applicationLevel.userId
                    val orgPrefix = sessionUtility.getOrganisationAlias() + "-"
                    if (sessionUtility.getResponseFlag("marketingConsentRequired")) {
                        signupParams.put("provideMarketingConsent", binding.marketingCheckBox.isChecked)
                    }
                    signupParams.put("fname", binding.nameEditText.text.toString())
                    signupParams.put("phone", phoneNumber)
                    val email =
                        orgPrefix + binding.emailEditText.text.toString().trim()
                    signupParams.put("email", email)
                    signupParams.put("type", "external")
                    signupParams.put("role", "student")
                    if (sessionUtility.isReferralMarketing() && binding.referralEditText.text.toString().isNotEmpty()) {
                        signupParams.put("referralCode", binding.referralEditText.text.toString())
                    }
                    if (sessionUtility.getUtmSource().isNotEmpty()) {
                        signupParams.put("utmSource", sessionUtility.getUtmSource())
                    }
                    applicationLevel.setUserId(userId)

                    userJson = signupParams
                    // The India payload is saved as post-checkout data, so readIntentFlags can
                    // restore it if the screen is opened again.
                    sessionUtility.setPostCheckoutUserJson(userJson)

                    if (AppUtils.isSignupCompletionEnabled(this, sessionUtility.getUserCountryCode())) {
                        userJson.put("completeSignup", true)
                        viewModel.dispatch(LoginAction.CompleteSignup(applicationLevel.getUserId(), userJson.toString()))

                    } else {
                        requestEmailOtp()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {

            // Profile update alone: only the name is validated and sent.
            if (!isPostPayment && isProfileUpdate) {
                if (!validateName()) return
                val signupParams = JSONObject()
                signupParams.put("fname", binding.nameEditText.text.toString())
                userJson = signupParams

                if (AppUtils.isSignupCompletionEnabled(this, sessionUtility.getUserCountryCode())) {

                    userJson.put("completeSignup", true)
                    viewModel.dispatch(LoginAction.CompleteSignup(applicationLevel.getUserId(), userJson.toString()))

                } else {
                    startCustomFieldsEmail()
                }
                return
            }

            // Validators short-circuit, so only the first failing field shows its error per click.
            if (validateName() && validateEmail() && validatePassword()) {
                val signupParams = JSONObject()
                sessionUtility.getCredentialsMap()
                val userId = applicationLevel.userId
                val orgPrefix = sessionUtility.getOrganisationAlias() + "-"
                if (sessionUtility.getResponseFlag("marketingConsentRequired")) {
                    signupParams.put("provideMarketingConsent", binding.marketingCheckBox.isChecked)
                }

                val email =
                    orgPrefix + binding.emailEditText.text.toString().trim()
                signupParams.put("fname", binding.nameEditText.text.toString())
                signupParams.put("email", email)
                signupParams.put("type", "external")
                signupParams.put("role", "student")
                signupParams.put("password", binding.passwordEditText.text.toString())
                if (sessionUtility.isReferralMarketing() && binding.referralEditText.text.toString().isNotEmpty()) {
                    signupParams.put("referralCode", binding.referralEditText.text.toString())
                }
                if (sessionUtility.getUtmSource().isNotEmpty()) {
                    signupParams.put("utmSource", sessionUtility.getUtmSource())
                }
                applicationLevel.setUserId(userId)

                userJson = signupParams


                if (AppUtils.isSignupCompletionEnabled(this, sessionUtility.getUserCountryCode())) {

                    userJson.put("completeSignup", true)
                    viewModel.dispatch(LoginAction.CompleteSignup(applicationLevel.getUserId(), userJson.toString()))

                } else {
                    startCustomFieldsEmail()
                }
            }
        }
    }

    /**
     * Always marks the next screen as post-payment and email login with required signup fields,
     * whatever this screen's own flags are.
     */
    private fun startCustomFieldsEmail() {

        val intent = Intent(this, CustomFieldsActivity::class.java)
        val extras = this.intent.extras ?: Bundle()
        intent.putExtras(extras)
        // Copies the incoming extras twice, as a bundle and from the Intent. The explicit putExtra
        // calls after them override keys with the same names.
        intent.putExtras(this.intent)
        intent.putExtra("USER_OBJ", userJson.toString())
        intent.putExtra("IS_EMAIL_LOGIN", true)
        intent.putExtra("SIGN_UP_FIELD_REQUIRED", true)
        intent.putExtra("IS_POST_PAYMENT", true)
        startActivity(intent)
    }

    private fun submitOtpSignup() {
        // Does nothing when phoneNumber is null. An empty string is still sent.
        phoneNumber?.let {
            viewModel.dispatch(LoginAction.OtpSignup("otp", it, emailId))
        }
    }

    /**
     * Classic-form submit. Single-click checkout adds fields to the saved payload and goes to
     * phone signup. Post-payment goes to custom fields or IP lookup and email signup. Everything
     * else builds a new payload.
     */
    private fun submitSignupForm() {
        when {
            isSingleClickCheckout -> {
                if (validateName() && validateEmail() && validatePassword()) {
                    // Uses the raw field text with the alias prefix. Unlike the other branches, no
                    // trim is applied here.
                    val email =
                        sessionUtility.getOrganisationAlias() + "-" + binding.emailEditText.text

                    userJson.put("email", email)
                    userJson.put("fname", binding.nameEditText.text.toString())
                    userJson.put("password", binding.passwordEditText.text.toString())
                    submitPhoneSignup()
                }
            }


            isPostPayment -> {
                if (validateName() && validateEmail() && validatePassword()) {

                    val email =
                        sessionUtility.getOrganisationAlias() + "-" + binding.emailEditText.text

                    userJson.put("email", email)
                    userJson.put("fname", binding.nameEditText.text.toString())
                    userJson.put("password", binding.passwordEditText.text.toString())
                    // Marks the payload for the checkout V2 flow.
                    userJson.put("checkoutV2", true)

                    val requiredSignupFields =
                        orgModel?.userProfileFields?.filter { it.requiredAtSignup == true || it.requiredAtCheckout == true }
                    if (!requiredSignupFields.isNullOrEmpty()) {
                        val intent = Intent(this, CustomFieldsActivity::class.java)
                        val extras = this.intent.extras ?: Bundle()
                        startActivity(
                            intent.putExtras(extras)
                                .putExtras(this.intent)
                                .putExtra("USER_OBJ", userJson.toString())
                                .putExtra("IS_POST_PAYMENT", true)
                                .putExtra("IS_NEW_USER_SIGNUP", isNewUserSignup)
                                .putExtra("PASSWORD_FROM_ORDER_DETAIL", passwordFromOrder)
                                .putExtra("GO_TO_TAB", goToTab)
                        )
                    } else {
                        fetchIpAndSignUp()
                    }
                }
            }
            else -> {

                if (validateName() && validateEmail() && validatePassword()) {
                    try {
                        AnalyticsHelper.trackSignupClicked(
                            binding.referralEditText.text.toString(),
                            if (sessionUtility.getResponseFlag("marketingConsentRequired")) binding.marketingCheckBox.isChecked else null
                        )

                        val signupParams = JSONObject()

                        sessionUtility.getCredentialsMap()
                        val userId = applicationLevel.userId
                        val orgPrefix = sessionUtility.getOrganisationAlias() + "-"
                        if (sessionUtility.getResponseFlag("marketingConsentRequired")) {
                            signupParams.put(
                                "provideMarketingConsent",
                                binding.marketingCheckBox.isChecked
                            )
                        }

                        signupParams.put("fname", binding.nameEditText.text.toString())
                        signupParams.put("password", binding.passwordEditText.text.toString())

                        val phone =
                            binding.countryPicker.selectedCountryCodeWithPlus +
                                    binding.edtPhoneNumber.text.toString().trim()
                        // The dial code alone, such as "+91" or "+1", is shorter than 5
                        // characters, so an empty number field leaves phone out.
                        if (phone.length >= 5) {
                            signupParams.put("phone", phone)
                        }

                        signupParams.put("email", orgPrefix + binding.emailEditText.text)
                        signupParams.put("type", "external")
                        signupParams.put("role", "student")

                        if (sessionUtility.isReferralMarketing() && binding.referralEditText.text.toString()
                                .isNotEmpty()
                        ) {
                            signupParams.put(
                                "referralCode",
                                binding.referralEditText.text.toString()
                            )
                        }

                        if (sessionUtility.getUtmSource().isNotEmpty()) {
                            signupParams.put("utmSource", sessionUtility.getUtmSource())
                        }

                        applicationLevel.setUserId(userId)

                        // With phone as the primary field, the new payload replaces userJson and
                        // goes through phone validation and OTP. The email path instead checks for
                        // an existing account first when custom fields are required.
                        if (primaryFieldPhone) {
                            userJson = signupParams
                            submitPhoneSignup()
                        } else {
                            val requiredSignupFields =
                                orgModel?.userProfileFields?.filter { it.requiredAtSignup == true }

                            when {
                                !requiredSignupFields.isNullOrEmpty() -> {
                                    // Navigate to CustomFields Acitivty
                                    checkExistingUserThenSignup(signupParams)
                                }

                                else -> {

                                    // Without required profile fields, the payload gets extra
                                    // signup parameters taken from the Intent and goes straight to
                                    // the sign-up request. The result arrives in signUpState.
                                    val signupParamsJson = AppPreferences.addSignupParams(signupParams, intent)
                                    viewModel.dispatch(LoginAction.SignUpRequest(signupParamsJson.toString()))
                                }
                            }

                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        }
    }

    private fun validateInput(): Boolean {
        // Unless the input type is phone, a visible phone field means the user must type a number.
        // Otherwise the user types an email. Only the chosen value is stored, for the payload.
        if (inputType != "phone" && binding.edtPhoneNumber.visibility == View.VISIBLE) {
            if (validateName() && validatePhone()) {
                // Example: dial code +91 and digits 9876543210 give +919876543210.
                phoneNumber = binding.countryPicker.selectedCountryCodeWithPlus +
                        binding.edtPhoneNumber.text.toString().trim()

                return true
            }
        } else {
            if (validateName() && validateEmail()) {
                emailId =
                    binding.emailEditText.text.toString().trim()
                return true
            }
        }

        return false
    }

    //  API CALLS

    private fun sendOtpIndia(phone: String) {
        // Precondition: userJson holds email and password. getString throws otherwise. The alias
        // prefix is removed before dispatch.
        val email = userJson.getString("email").replace(
            sessionUtility.getOrganisationAlias() + "-",
            ""
        )
        val password = userJson.getString("password")

        viewModel.dispatch(
            LoginAction.EmailOtp(
                phone,
                "YOUR_OTP_CHALLENGE",
                false,
                false,
                email,
                password
            )
        )
    }

    /**
     * Reads the email from the payload built by submitFlowSignup and strips the prefix. The OTP
     * result arrives in phoneEmailOtpState.
     */
    private fun requestPhoneOtpForSignup(phone: String?) {
        val email = userJson.getString("email").replace(
            sessionUtility.getOrganisationAlias() + "-",
            ""
        )
        viewModel.dispatch(LoginAction.PhoneEmailOtp(phone, "YOUR_OTP_CHALLENGE", false, false, email, true))
    }

    /**
     * Non-Indian phone signup. It records where signup started (source defaults to other, sourceId
     * may be null), adds the phone, then looks up IP info before dispatching the sign-up.
     */
    private fun requestPhoneOtp(signupType: String) {

        val signupParams = JSONObject()

        val intent = this.intent
        val source = intent?.getStringExtra("source") ?: "other"
        signupParams.put("source", source)

        val sourceId = intent?.getStringExtra("sourceId")
        signupParams.put("sourceId", sourceId)

        // Stored as a nested JSON object inside the payload, so the server receives it within the
        // serialized userJson.
        userJson.put("signupParams", signupParams)

        val phone = binding.countryPicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim()
        if (phone.length >= 5) {
            userJson.put("phone", phone)
        }

        CourseApi.getIpInfo(object : CourseApi.IpInfoCallback {
            // If the IP lookup fails, signup still goes ahead with a null IP, so a network problem
            // on that service never blocks account creation.
            override fun onError(error: ApiError?) {
                viewModel.dispatch(
                    LoginAction.SignUp(
                        userJson.getString("email").toString().replace(
                            sessionUtility.getOrganisationAlias() + "-", ""
                        ), signupType, userJson.getString("fname").toString(), null, userJson.toString()
                    )
                )
            }

            override fun onSuccess(ipInfoJson: JSONObject) {
                userJson.put("ipInfo", ipInfoJson)
                // A missing ip key gives an empty string, not null.
                val ip = ipInfoJson.optString("ip", "")
                sendSignupRequest(
                    signupType,
                    ip,
                    userJson,
                    userJson.getString("email").toString().replace(sessionUtility.getOrganisationAlias() + "-", ""),
                    userJson.getString("fname").toString()
                )
            }
        })

    }

    /**
     * Phone signup check. Indian numbers (+91) must have exactly 10 typed digits, and any full
     * number must be at least 5 characters. Valid +91 numbers use sendOtpIndia, and others go
     * through requestPhoneOtp.
     */
    private fun submitPhoneSignup() {
        val phone =
            binding.countryPicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim()

        // The dial code normally makes this non-empty, so the empty-number message shows only when
        // the picker also gives no code.
        if (phone.isNotEmpty()) {
            // Example: +91 with 9 digits fails here, while +1 with 12345 passes both checks.
            if (phone.startsWith("+91") &&
                binding.edtPhoneNumber.text.toString().trim().length != 10
            ) {
                showLongToast(
                    applicationLevel.getLocalizedString(
                        StringRes.please_enter_a_valid_mobile_number,
                        "please_enter_a_valid_mobile_number"
                    )
                )
            } else if (phone.length < 5) {
                showLongToast(
                    applicationLevel.getLocalizedString(
                        StringRes.please_enter_a_valid_mobile_number,
                        "please_enter_a_valid_mobile_number"
                    )
                )
            } else {
                userJson.put("phone", phone)

                if (phone.startsWith("+91")) {
                    sendOtpIndia(phone)
                } else {
                    // Single-click checkout signs up as signedIn, so the account joins the
                    // existing checkout session. Otherwise the type is signup.
                    requestPhoneOtp(if (isSingleClickCheckout) "signedIn" else "signup")
                }
            }
        } else {
            showLongToast(
                applicationLevel.getLocalizedString(
                    StringRes.please_enter_your_mobile_number,
                    "please_enter_your_mobile_number"
                )
            )
        }
    }

    private fun submitEmailSignup() {
        // Uses emailId, which only the input flow sets, together with the current password field.
        // The result is handled in emailLoginState.
        val email = sessionUtility.getOrganisationAlias() + "-" + emailId
        val password = binding.passwordEditText.text.toString()
        viewModel.dispatch(
            LoginAction.EmailSignup(
                email, password
            )
        )
    }

    /**
     * The signup type, the IP and the serialized payload all go to the server in a single SignUp
     * action.
     */
    private fun sendSignupRequest(signupType: String, ip: String, signupParams: JSONObject, userEmail: String, name: String) {
        viewModel.dispatch(
            LoginAction.SignUp(userEmail, signupType, name, ip, signupParams.toString())
        )
    }

    /**
     * Before collecting custom fields, asks the server whether this email and password already
     * exist. An existing match is logged in, an email conflict is reported, and anything else
     * continues to custom fields.
     */
    private fun checkExistingUserThenSignup(signupParams: JSONObject) {

        binding.progressLayout.progressBar.visibility = View.VISIBLE

        val email =
            sessionUtility.getOrganisationAlias() + "-" + binding.emailEditText.text.toString().trim()
        CourseApi.checkIfNewUser(email, binding.passwordEditText.text.toString(), object :
            CourseApi.ResponseCallback {
            override fun onFailure(error: ApiError?) {
                binding.progressLayout.progressBar.visibility = View.GONE
                Log.d("checkIfNewUser", "onFailure: " + error?.message)
                try {
                    // The error message is parsed as JSON. A null or non-JSON message throws, and
                    // the catch also continues to custom fields.
                    val jsonObject = JSONObject(error?.message)
                    if (!error?.message
                            .isNullOrEmpty() && jsonObject.has("errorCode")
                    ) {
                        val errorCode = jsonObject.getInt("errorCode")

                        // Error code 100 means the email is already registered. The user only sees
                        // a toast and stays on the form.
                        if (errorCode == 100) {
                            showShortToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.email_id_exists_alert,
                                    "email_id_exists_alert"
                                )
                            )
                        } else {
                            addProfileFields(signupParams)
                        }
                    } else {
                        addProfileFields(signupParams)
                    }
                } catch (e: Exception) {
                    addProfileFields(signupParams)
                }
            }

            override fun onSuccess(response: String) {
                binding.progressLayout.progressBar.visibility = View.GONE
                Log.d("checkIfNewUser", "onSuccess")
                // An empty body means a new user. A non-empty body is treated as a login response
                // and processed like an email login.
                if (response.isEmpty()) {
                    addProfileFields(signupParams)
                } else {
                    handleLoginSuccessJson(response)
                }
            }
        })
    }

    /**
     * Both callbacks dispatch the same email signup. On success the IP info is first stored in
     * userJson for later steps, and a failed lookup never blocks signup.
     */
    private fun fetchIpAndSignUp() {
        CourseApi.getIpInfo(object : CourseApi.IpInfoCallback {
            override fun onError(error: ApiError?) {
                val email =
                    sessionUtility.getOrganisationAlias() + "-" + binding.emailEditText.text.toString().trim()
                val password = passwordFromOrder
                viewModel.dispatch(
                    LoginAction.EmailSignup(
                        email,
                        if (password.isEmpty()) binding.passwordEditText.text.toString() else password
                    )
                )
            }

            override fun onSuccess(ipInfoJson: JSONObject) {
                userJson.put("ipInfo", ipInfoJson)
                val email =
                    sessionUtility.getOrganisationAlias() + "-" + binding.emailEditText.text.toString().trim()
                val password = passwordFromOrder
                viewModel.dispatch(
                    LoginAction.EmailSignup(
                        email,
                        if (password.isEmpty()) binding.passwordEditText.text.toString() else password
                    )
                )
            }
        })

    }

    /**
     * Shared by emailLoginState and checkExistingUserThenSignup. It stores identity and tokens,
     * saves login details with the typed password, records the prefixed email and refreshes FCM,
     * then dispatches Success.
     */
    private fun handleLoginSuccessJson(response: String) {
        binding.progressLayout.progressBar.visibility = View.GONE
        val gson = Gson()
        val loginModel = gson.fromJson(response, LoginModel::class.java)
        if (loginModel != null) {
            applicationLevel.setUserId(loginModel.userId)
            applicationLevel.setSessionId(loginModel.sessionId)
            applicationLevel.setAuthToken(loginModel.authToken)
            applicationLevel.setFullName(loginModel.fullName)
            applicationLevel.setUserType(loginModel.userType)
            val json = JSONObject(response)

            // The downloadedCourses array, when present, is stored as its JSON text.
            if (json.has("downloadedCourses")) {
                sessionUtility.setDownloadedCoursesIdCount(json.getJSONArray("downloadedCourses").toString())
            }

            sessionUtility.saveLoginDetails(
                loginModel.email,
                binding.passwordEditText.text.toString(),
                loginModel.firstName,
                "",
                loginModel.userId,
                loginModel.authToken
            )
            val userEmail = sessionUtility.getOrganisationAlias() + "-" + binding.emailEditText.text.toString().trim()
            sessionUtility.setEmail2(userEmail)

            val jobScope = CoroutineScope(Dispatchers.IO)
            jobScope.launch {
                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
            }
            // In post-payment mode the signup is also completed with the current payload, before
            // Success is dispatched.
            if (isPostPayment) {
                viewModel.dispatch(
                    LoginAction.CompleteSignup(
                        applicationLevel.getUserId(),
                        userJson.toString()
                    )
                )
            }
            viewModel.dispatch(LoginAction.Success)
        }

    }
    /**
     * With signup completion enabled, the payload and Intent parameters finish signup on the
     * server. Otherwise India first verifies the email by OTP, and other countries open custom
     * fields.
     */
    private fun proceedToCustomFields(isEmailLogin: Boolean) {
        if (AppUtils.isSignupCompletionEnabled(this, sessionUtility.getUserCountryCode())) {
            // Reads the activity's incoming Intent, because the local intent variable is declared
            // only in the else branch.
            val params = AppPreferences.addSignupParams(userJson, intent)
            completeSignup(params.toString())

        } else {
            if (countryCode == "IN") {
                requestEmailOtp()
                return
            }

            val intent = Intent(this, CustomFieldsActivity::class.java)
            val extras = this.intent.extras ?: Bundle()
            intent.putExtras(extras)
            intent.putExtras(this.intent)
            intent.putExtra("USER_OBJ", userJson.toString())
            intent.putExtra("IS_EMAIL_LOGIN", isEmailLogin)
            startActivity(intent)
        }
    }

    private fun completeSignup(signupJson: String) {
        viewModel.dispatch(LoginAction.Complete(signupJson))
    }

    /**
     * Forwards the incoming extras. The payload passed in and the sign-up and tab flags override
     * any keys of the same names.
     */
    private fun addProfileFields(signupParams: JSONObject) {

        startActivity(
            Intent(this, CustomFieldsActivity::class.java)
                .putExtras(intent)
                .putExtra("USER_OBJ", signupParams.toString())
                .putExtra("IS_SIGN_UP", true)
                .putExtra("GO_TO_TAB", goToTab)
        )
    }

    private fun showErrorMessage(message: String) {
        // Only an exact, case-sensitive match of this message sends the user to login. Any other
        // text goes to the error dialog.
        if (message.equals("Session expired, please login again", ignoreCase = false)) {
            redirectToLogin(message)
        } else {
            showError(this, message)
        }
    }

    private fun redirectToLogin(message: String) {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("message", message)
        )
        // finishAffinity closes this activity and the ones below it in the task, so Back cannot
        // return into the expired session.
        finishAffinity()
    }

    /**
     * Runs only on the classic form path. Without the post-payment extra, a saved post-checkout
     * payload and bundle together switch post-payment back on, and the bundle's extras are merged
     * into this Intent.
     */
    private fun readIntentFlags() {
        isNewUserSignup = intent.getBooleanExtra("IS_NEW_USER_SIGNUP", false)
        isPostPayment = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        if (!isPostPayment) {
            if (sessionUtility.getPostCheckoutUserJson() != null &&
                sessionUtility.getPostCheckoutBundle() != null) {
                isPostPayment = true
                // The merged extras are copied on later through putExtras(intent) calls into the
                // next screens.
                intent.putExtras(sessionUtility.getPostCheckoutBundle())
                userJson = sessionUtility.getPostCheckoutUserJson()
            }
        }
    }

    override fun onBackPressed() {
        // In post-payment mode the user confirms before leaving, because the entered data would be
        // lost.
        if (isPostPayment) {
            showExitConfirmation()
        } else {
            super.onBackPressed()
        }
    }

    private fun showExitConfirmation() {
        // The positive button, labelled sign up, only dismisses the dialog so the user keeps
        // editing. The negative button confirms the exit.
        MaterialAlertDialogBuilder(this)
            .setMessage(
                applicationLevel.getLocalizedString(
                    StringRes.are_you_sure_you_want_to_exit_loose_data,
                    "are_you_sure_you_want_to_exit_loose_data"
                )
            )
            .setPositiveButton(ApplicationLevel.getInstance().getString(StringRes.sign_up)) { dialog, _ ->
                dialog.dismiss()
            }
            .setNegativeButton(applicationLevel.getLocalizedString(StringRes.yes_exit, "yes_exit")) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .show()
    }

}
