/*
 * Shows the payment-confirmation screen, records the purchase for analytics and routes the buyer
 * onward: home when signed in, otherwise SSO, email-OTP login, account creation or a prefilled
 * login. onCreate reads session flags, then loadExtras picks initLoginFlow for phone checkouts or
 * initSignupFlow otherwise; both fill the buyer fields from a USER_JSON extra or from plain
 * extras. A new buyer with a password triggers a background login, and the view model's states
 * reach renderState, which may lock the screen to a phone-number step. Button handlers and onStop
 * then build outgoing intents from those fields and the shared userObject.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import com.google.gson.Gson
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.activities.CreateNewAccountActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import api.ApiClient
import com.galridex.reader.utility.showError
import com.galridex.reader.utility.showShortToast
import com.galridex.reader.utility.trimDecimalZeros
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.IntentKeys as ExtraKeyNames
import com.galridex.reader.utility.ProgressDialogHelper
import com.galridex.reader.utility.setCustomClickListener
import databinding.ActivityCheckoutV2PostPaymentBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.AuthState as LoginResult
import data.remote.LoginState
import data.remote.PhoneOtpState as PhoneCheckResult
import org.json.JSONException
import org.json.JSONObject
import resources.StringRes

/**
 * Rendered through BaseMviActivity with LoginState; user actions reach EmailPhoneLoginViewModel
 * through viewModel.dispatch.
 */
class CheckoutV2PostPaymentActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    /**
     * Taken from item_id of the ITEMS bundle in loadExtras; it stays null if the bundle or key is
     * missing, and every route forwards it as COURSE_ID.
     */
    private var courseId: String? = null
    /**
     * Buyer details filled by initLoginFlow or initSignupFlow from USER_JSON or plain extras, then
     * reused when building userObject and every outgoing intent.
     */
    private var email: String? = null
    private var phoneNumber: String? = null
    private var userName: String? = null
    /**
     * Read from the UIConfig websiteV2 response option in onCreate; when true, navigation goes to
     * email-OTP login and initSignupFlow skips the password-based signup paths.
     */
    private var isFromLoginPage = false
    /**
     * Set from the login response in renderState when dummyEmail is true; navigateAfterPayment's
     * new-user route sends it as UPDATE_EMAIL.
     */
    private var isDummyEmail = false
    /**
     * Set when the login response has signUp false, then forwarded as SIGN_UP_FIELD_REQUIRED and
     * UPDATE_PROFILE on the phone routes with country code "IN".
     */
    private var isSignUpFieldRequired = false
    /**
     * Parsed from USER_JSON's dummyEmail in initLoginFlow; together with newUser it decides
     * whether startPasswordSignUp runs.
     */
    private var isDummyEmailFlag = false
    private lateinit var binding: ActivityCheckoutV2PostPaymentBinding
    private val logTag = "CheckoutV2PostPaymentActi"
    /**
     * Created lazily on first access through the viewModel getter below.
     */
    private val viewModelHolder: Lazy<EmailPhoneLoginViewModel> = viewModels()
    /**
     * The parsed USER_JSON extra, or null when the extra is absent, in which case both flows read
     * individual extras instead.
     */
    private var userJson: JSONObject? = null
    /**
     * Shared by buildLoginIntent, fillLoginIntent and onStop; each call writes the same keys
     * again, so values overwrite rather than accumulate, while a phone or utmSource key added by
     * an earlier call stays in place.
     */
    private var userObject = JSONObject()
    /**
     * When non-empty, a community checkout lands on LIBRARY instead of COMMUNITY_CHAT in the
     * navigation methods and shows the courses label instead of the community label.
     */
    private var scenesKey: String? = null
    /**
     * Read from the primaryFieldPhone response flag; selects initLoginFlow over initSignupFlow,
     * navigateAfterPaymentNoExtras on click, and the phone-based intents.
     */
    private var isPhoneCheckout = false
    /**
     * password comes from the order extra or USER_JSON and is what startPasswordSignUp falls back
     * to and intents carry as PASSWORD_FROM_ORDER_DETAIL; passwordFromOrder is read only from the
     * extra and only decides whether to start signup.
     */
    private var password: String = ""
    private var passwordFromOrder: String = ""
    /**
     * Chooses the new-user route in the navigation methods and makes onStop save the post-checkout
     * data.
     */
    private var isNewUser = false
    /**
     * Passed to applicationLevel.setUserId after parsing; a null id skips that call.
     */
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCheckoutV2PostPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // These session reads must come before loadExtras, because the flows it starts branch on
        // isPhoneCheckout, isFromLoginPage and scenesKey.
        scenesKey = sessionUtility.getResponseString("scenesKey")
        isPhoneCheckout = sessionUtility.getResponseFlag("primaryFieldPhone")
        isFromLoginPage = sessionUtility.getResponseOption("UIConfig", "websiteV2", false)
        bindOrderDetails()
        loadExtras()
        // The main button picks a navigation method by checkout type; the phone Next button
        // requests an OTP for the number shown in the locked field.
        binding.btnLogin.setCustomClickListener { onLoginClicked(it) }
        binding.btnLoginPhoneNumberNext.setCustomClickListener { onPhoneNextClicked(it) }

        // The purchase is tracked on every onCreate, recreation included. A null ITEMS bundle is
        // passed inside the array as is; a missing TOTAL_PAYABLE_AMOUNT becomes the string "0.0",
        // and 499.0 becomes "499.0".
        val bundle1 = intent.getBundleExtra("ITEMS")
        AnalyticsHelper.trackPurchase(
            arrayOf(bundle1),
            sessionUtility.getOrganisationCurrencyCode(),
            intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0).toString(),
            null,
            intent.getStringExtra("ORDER_ID"),
            true,
            null,
            intent.getStringExtra(ExtraKeyNames.itemNameKey()),
            intent.getStringExtra(ExtraKeyNames.itemCategoryKey()),
            intent.getStringExtra(ExtraKeyNames.itemTypeKey()),
            intent.getStringExtra(ExtraKeyNames.paymentModeKey()),
            intent.getDoubleExtra(ExtraKeyNames.discountKey(), 0.0),
            intent.getDoubleExtra(ExtraKeyNames.taxKey(), 0.0),
            intent.getBooleanExtra(ExtraKeyNames.isTrialKey(), false),
            intent.getBooleanExtra(ExtraKeyNames.isRenewalKey(), false),
            intent.getStringExtra(ExtraKeyNames.couponCodeKey())
        )
    }

    override val viewModel: EmailPhoneLoginViewModel
        get() = viewModelHolder.value

    override fun renderState(viewState: LoginState) {
        // The login result and the OTP result are handled independently, so a single state can
        // update both parts of the screen.
        val loginAction = viewState.loginResult
        if (loginAction != null) {
            when (loginAction) {
                is LoginResult.Success -> {
                    binding.lav.progressLayout.visibility = View.GONE
                    // The response data is parsed into UserModel; a null model skips every session
                    // update below, with the progress overlay already hidden.
                    val userModel: UserModel? = Gson().fromJson(loginAction.data, UserModel::class.java)
                    if (userModel != null) {
                        // Stores the token, clears guest status and saves the raw response JSON,
                        // then identifies the user for analytics.
                        sessionUtility.setLoginToken(userModel.loginToken)
                        sessionUtility.setGuestUser(false)
                        sessionUtility.setUserJson(loginAction.data)
                        AnalyticsHelper.identifyUser()

                        // A dummy email is recorded in the session and on this screen; if signUp
                        // is also false, the required-field flag is set here and again in the
                        // block below.
                        if (userModel.dummyEmail != null && userModel.dummyEmail) {
                            sessionUtility.setGuestUser(false)
                            sessionUtility.setIsDummyEmail(true)
                            isDummyEmail = true
                            if (userModel.signUp != null && !userModel.signUp) {
                                isSignUpFieldRequired = true
                                sessionUtility.setSignupFieldRequired(true)
                            }
                        }

                        // signUp false means profile fields are still needed. Phone checkouts with
                        // country code "IN" switch to the locked phone-number step that continues
                        // through onPhoneNextClicked; all others see the Login button. Example:
                        // isPhoneCheckout true and code "IN" gives a hidden button and a visible
                        // number entry.
                        if (userModel.signUp != null && !userModel.signUp) {
                            isSignUpFieldRequired = true
                            sessionUtility.setEmail2(userModel.email)
                            sessionUtility.setSignupFieldRequired(true)
                            sessionUtility.setGuestUser(false)
                            if (isPhoneCheckout && sessionUtility.getCountryCode() == "IN") {
                                binding.btnLogin.visibility = View.GONE
                                binding.layoutNumberEntry.visibility = View.VISIBLE
                                setupPhoneInput()
                                sessionUtility.setGroup("EmailPass")
                            } else {
                                sessionUtility.setGroup("EmailPass")
                                binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.login, "login")
                                binding.btnLogin.visibility = View.VISIBLE
                                binding.layoutNumberEntry.visibility = View.GONE
                            }
                        }
                    }
                }
                is LoginResult.Error -> binding.lav.progressLayout.visibility = View.GONE
                // Both the login and OTP results drive the same progress overlay, shown while
                // loading and hidden on any outcome.
                LoginResult.Loading -> binding.lav.progressLayout.visibility = View.VISIBLE
            }
        }

        val signUpAction = viewState.otpState
        if (signUpAction != null) {
            when (signUpAction) {
                is PhoneCheckResult.Success -> {
                    binding.lav.progressLayout.visibility = View.GONE
                    // Only an explicit false counts as failure, so a null success goes on to the
                    // login screen; on failure the server message replaces the phone field.
                    if (signUpAction.data.success == false) {
                        binding.tvPhoneError.text = signUpAction.data.message
                        binding.tvPhoneError.visibility = View.VISIBLE
                        binding.tilPhoneNumber.visibility = View.GONE
                    } else {
                        val emailPhoneLoginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
                        // fillLoginIntent fills signup extras first and the puts chained below
                        // overwrite matching keys, so IS_SIGN_UP ends up false and UPDATE_PROFILE
                        // true. Its return value is ignored because it changes the intent in
                        // place.
                        fillLoginIntent(emailPhoneLoginIntent)

                        // The number is the picker code with plus followed by the typed digits,
                        // e.g. "+1" and "5550100" give "+15550100".
                        startActivity(
                            emailPhoneLoginIntent.putExtra(
                                "MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW",
                                binding.ccp.selectedCountryCodeWithPlus + binding.editText.text.toString()
                            ).putExtra("IS_POST_PAYMENT", true)
                                .putExtra("IS_SIGN_UP", false)
                                .putExtra("SIGN_UP_FIELD_REQUIRED", isSignUpFieldRequired)
                                .putExtra("UPDATE_PROFILE", true)
                                .putExtra("INPUT_TYPE", "phone")
                                .putExtra("FLOW_TYPE", "login")
                                .putExtra("EMAIL_ID", email)
                        )
                    }
                }
                is PhoneCheckResult.Loading -> binding.lav.progressLayout.visibility = View.VISIBLE
                is PhoneCheckResult.Error -> {
                    Log.d(logTag, "renderViewState: ${signUpAction.error}")
                    binding.lav.progressLayout.visibility = View.GONE
                    val apiError = signUpAction.error

                    // 408 is the HTTP Request Timeout status: it is tracked and shown as a short
                    // toast, and the return ends renderState so the error dialog is not shown as
                    // well.
                    if (apiError.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.requestTimeoutEvent())
                        showShortToast(apiError?.message)
                        return
                    }
                    showError(this, apiError?.message)
                }
            }
        }
    }

    override fun onStop() {
        // For new users, login-page flows and phone checkouts, buildLoginIntent runs only for its
        // side effect of saving userObject and the outgoing extras through setPostCheckoutUserJson
        // and setPostCheckoutBundle; the returned intent is discarded.
        if (isNewUser || isFromLoginPage || isPhoneCheckout) {
            buildLoginIntent()
        }
        super.onStop()
    }

    private fun navigateAfterPayment() {
        // Branches are checked in order, so a signed-in session wins over SSO, and SSO wins over
        // the login-page, new-user and default login routes. Every route finishes this activity.
        if (sessionUtility.isLoggedIn()) {
            val intent = Intent(this@CheckoutV2PostPaymentActivity, HomeActivity::class.java)
            // CLEAR_TASK only takes effect together with NEW_TASK, added below, so home starts as
            // the root of a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("COURSE_ID", courseId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Only a community checkout in an org with community enabled and an empty scenesKey
            // opens COMMUNITY_CHAT; every other case opens LIBRARY. The same choice repeats in
            // each route below.
            if (sessionUtility.isOrgCommunityEnabled()) {
                if (this.intent.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                    if (!scenesKey.isNullOrEmpty())
                        intent.putExtra("GO_TO_TAB", "LIBRARY")
                    else
                        intent.putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                } else {
                    intent.putExtra("GO_TO_TAB", "LIBRARY")
                }
            } else {
                intent.putExtra("GO_TO_TAB", "LIBRARY")
            }
            finish()
            startActivity(intent)
        } else if (sessionUtility.getResponseFlagOr("ssoEnabled", false)) {

            // SSOActivity gets the ssoLoginUrl response string as URL and IS_CART_READY false.
            val intent = Intent(this, SSOActivity::class.java)
            intent.putExtra("IS_CART_READY", false)
            if (sessionUtility.isOrgCommunityEnabled()) {
                if (this.intent.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                    if ((!scenesKey.isNullOrEmpty()))
                        intent.putExtra("GO_TO_TAB", "LIBRARY")
                    else
                        intent.putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                } else {
                    intent.putExtra("GO_TO_TAB", "LIBRARY")
                }
            } else {
                intent.putExtra("GO_TO_TAB", "LIBRARY")
            }
            intent.putExtra("URL", sessionUtility.getResponseString("ssoLoginUrl"))
            startActivity(intent)
            finish()
        } else if (isFromLoginPage) {
            // Buyers who came through the website login page continue with email OTP for the
            // checkout email, with the name field hidden and the task cleared.
            val intent = Intent(this, EmailPhoneLoginActivity::class.java)
            intent.apply {
                putExtra("is_login_with_email_otp", true)
                putExtra("is_from_login_page", false)
                putExtra("IS_POST_PAYMENT", true)
                putExtra("SHOW_NAME_FIELD", false)
                putExtra("EMAIL_ID", email)
                putExtra("COURSE_ID", courseId)
                putExtra("IS_SIGN_UP", false)

                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        if ((!scenesKey.isNullOrEmpty()))
                            putExtra("GO_TO_TAB", "LIBRARY")
                        else
                            putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }

                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
            finish()
        } else if (isNewUser) {
            // New buyers get the screen chosen by buildLoginIntent, which also saves the
            // post-checkout data; UPDATE_EMAIL carries isDummyEmail from the login response.
            val intent = buildLoginIntent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("UPDATE_EMAIL", isDummyEmail)
            intent.putExtra("UPDATE_PROFILE", true)
            startActivity(intent)
            finish()
        } else {
            // Existing buyers get the login screen prefilled with the checkout email, the
            // formatted phone and the session's user country code.
            val intent = Intent(this, LoginActivity::class.java)
            intent.apply {
                putExtra("IS_POST_PAYMENT", true)
                putExtra("EMAIL_ID", email)
                putExtra("PHONE_NUMBER", getFormattedPhoneNumber2())
                putExtra("CCP", sessionUtility.userCountryCode)
                putExtra("COURSE_ID", courseId)

                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        if ((!scenesKey.isNullOrEmpty()))
                            putExtra("GO_TO_TAB", "LIBRARY")
                        else
                            putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }
                putExtra("IS_SIGN_UP", false)

                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
            finish()
        }
    }

    /**
     * Same routing as navigateAfterPayment, used for phone checkouts, with two differences: the
     * new-user route launches buildLoginIntent's intent without added flags, UPDATE_EMAIL or
     * UPDATE_PROFILE, and the final LoginActivity route adds no task flags, so earlier activities
     * stay in the task below it.
     */
    private fun navigateAfterPaymentNoExtras() {
        if (sessionUtility.isLoggedIn()) {
            val intent = Intent(this@CheckoutV2PostPaymentActivity, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("COURSE_ID", courseId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            if (sessionUtility.isOrgCommunityEnabled()) {
                if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                    if ((!scenesKey.isNullOrEmpty()))
                        intent.putExtra("GO_TO_TAB", "LIBRARY")
                    else
                        intent.putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                } else {
                    intent.putExtra("GO_TO_TAB", "LIBRARY")
                }
            } else {
                intent.putExtra("GO_TO_TAB", "LIBRARY")
            }
            finish()
            startActivity(intent)
        } else if (sessionUtility.getResponseFlagOr("ssoEnabled", false)) {

            val intent = Intent(this, SSOActivity::class.java)
            intent.putExtra("IS_CART_READY", false)
            if (sessionUtility.isOrgCommunityEnabled()) {
                if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                    if ((!scenesKey.isNullOrEmpty()))
                        intent.putExtra("GO_TO_TAB", "LIBRARY")
                    else
                        intent.putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                } else {
                    intent.putExtra("GO_TO_TAB", "LIBRARY")
                }
            } else {
                intent.putExtra("GO_TO_TAB", "LIBRARY")
            }
            intent.putExtra("URL", sessionUtility.getResponseString("ssoLoginUrl"))
            startActivity(intent)
            finish()
        } else if (isFromLoginPage) {
            val intent = Intent(this, EmailPhoneLoginActivity::class.java)
            intent.apply {
                putExtra("is_login_with_email_otp", true)
                putExtra("is_from_login_page", false)
                putExtra("IS_POST_PAYMENT", true)
                putExtra("SHOW_NAME_FIELD", false)
                putExtra("EMAIL_ID", email)
                putExtra("COURSE_ID", courseId)
                putExtra("IS_SIGN_UP", false)

                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        if ((!scenesKey.isNullOrEmpty()))
                            putExtra("GO_TO_TAB", "LIBRARY")
                        else
                            putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }

                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
            finish()
        } else if (isNewUser) {
            // buildLoginIntent also stores userObject and the extras in the session before this
            // launch.
            startActivity(buildLoginIntent())
            finish()
        } else {
            val intent = Intent(this, LoginActivity::class.java)
            intent.apply {
                putExtra("IS_POST_PAYMENT", true)
                putExtra("EMAIL_ID", email)
                putExtra("PHONE_NUMBER", getFormattedPhoneNumber2())
                putExtra("CCP", sessionUtility.userCountryCode)
                putExtra("COURSE_ID", courseId)

                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        if ((!scenesKey.isNullOrEmpty()))
                            putExtra("GO_TO_TAB", "LIBRARY")
                        else
                            putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }
                putExtra("IS_SIGN_UP", false)
            }
            startActivity(intent)
            finish()
        }
    }

    private fun getFormattedPhoneNumber2(): String {
        // Passes the raw phoneNumber together with the country code AppUtils derives from that
        // same number; the output, including for a null number, is whatever AppUtils returns.
        return AppUtils.getFormattedPhoneNumber(phoneNumber, AppUtils.getCountryCodeFromNumber(this, phoneNumber))
    }

    /**
     * Used for phone checkouts. Signed-in buyers only get a button label, plus a user-details
     * refresh for community checkouts; others have their details parsed, and a new-user record
     * with a password starts startPasswordSignUp.
     */
    private fun initLoginFlow() {
        if (sessionUtility.isLoggedIn()) {
            // Re-shows the button that loadExtras hid just before calling this method.
            binding.btnLogin.visibility = View.VISIBLE
            if (sessionUtility.isOrgCommunityEnabled()) {
                if (intent.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                    if ((!scenesKey.isNullOrEmpty()))
                        binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.view_my_courses, "view_my_courses")
                    else
                        binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.open_community, "open_community")
                } else {
                    binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.view_my_courses, "view_my_courses")
                }
            } else {
                binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.view_my_courses, "view_my_courses")
            }
            if (intent.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                // The progress dialog shown here is dismissed by PostPaymentUserDataCallback on
                // both success and error.
                ProgressDialogHelper.showProgress(this, true)
                CourseApi.fetchUserDetails(PostPaymentUserDataCallback())
            }
        } else {
            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.lets_get_started, "lets_get_started")
            try {
                // A malformed USER_JSON throws JSONException, which the catch at the end handles,
                // leaving every field as it was.
                userJson = intent.getStringExtra("USER_JSON")?.let { JSONObject(it) }

                if (userJson == null) {
                    userName = intent.getStringExtra("NAME")
                    email = intent.getStringExtra("EMAIL_ID")
                    phoneNumber =intent.getStringExtra("PHONE_NUMBER")
                    isNewUser = intent.getBooleanExtra("IS_NEW_USER_SIGNUP", false)
                    userId = intent.getStringExtra("userID")
                    passwordFromOrder = intent.getStringExtra("password") ?: ""
                    password = intent.getStringExtra("password") ?: ""

                    // Both branches keep isNewUser true; only a non-empty password from the order
                    // starts the background signup, otherwise the button reads Login.
                    if (isNewUser) {
                        isNewUser = if (passwordFromOrder.isNotEmpty()) {
                            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.lets_get_started, "lets_get_started")
                            startPasswordSignUp()
                            true
                        } else {
                            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.login, "login")

                            true
                        }
                    }
                } else {
                    userName =
                        if (userJson!!.has("userName")) userJson!!.getString("userName") else null

                    email = when {
                        userJson!!.has("preCheckoutEmail") && !userJson!!.optString("preCheckoutEmail")
                            .isNullOrEmpty() -> userJson!!.getString("preCheckoutEmail")

                        userJson!!.has("userEmail") -> userJson!!.getString("userEmail")

                        else -> userJson!!.optString("email")
                    }

                    try {
                        // Phone priority is phone, then preCheckoutPhone, then userPhone via
                        // optString; on an exception phoneNumber keeps its previous value.
                        phoneNumber = when {
                            userJson!!.has("phone") -> userJson!!.getString("phone")
                            userJson!!.has("preCheckoutPhone") -> userJson!!.getString("preCheckoutPhone")
                            else -> userJson!!.optString("userPhone")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (userJson!!.has("dummyEmail"))
                        isDummyEmailFlag = userJson!!.optBoolean("dummyEmail", false)
                    // Without a newUser key the buyer is treated as existing. With it, a new user
                    // or a dummy email starts the background signup and relabels the button;
                    // otherwise the Login button is shown and isNewUser is forced false.
                    if (userJson!!.has("newUser")) {
                        isNewUser = userJson!!.getBoolean("newUser")
                        if (userJson!!.has("userId")) {
                            userId = userJson!!.optString("userId")
                        }
                        // startPasswordSignUp reads password again from userJson with getString,
                        // so when it runs from here a missing key throws JSONException, which the
                        // outer catch handles.
                        password = userJson!!.optString("password")
                        binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.lets_get_started, "lets_get_started")
                        if (isNewUser || isDummyEmailFlag) {
                            startPasswordSignUp()
                            // This literal label replaces the localized one set just above.
                            binding.btnLogin.text = "Signup to continue"
                        } else {
                            isNewUser = false
                            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.login, "login")
                            binding.btnLogin.visibility = View.VISIBLE
                        }
                    } else {
                        isNewUser = false
                        binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.login, "login")
                        binding.btnLogin.visibility = View.VISIBLE
                    }
                }

                userId?.let {
                    if (sessionUtility.isLoggedIn()) {
                        applicationLevel.setUserId(it)
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Used for email checkouts. Signed-in buyers are handled as in initLoginFlow; for others the
     * same details are parsed, but a password alone can mark the buyer as new unless they came
     * from the login page.
     */
    private fun initSignupFlow() {
        if (sessionUtility.isLoggedIn()) {
            if (sessionUtility.isOrgCommunityEnabled()) {
                if (intent.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                    if ((!scenesKey.isNullOrEmpty()))
                        binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.view_my_courses, "view_my_courses")
                    else
                        binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.open_community, "open_community")
                } else {
                    binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.view_my_courses, "view_my_courses")
                }
            } else {
                binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.view_my_courses, "view_my_courses")
            }
            if (intent.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                ProgressDialogHelper.showProgress(this, true)
                CourseApi.fetchUserDetails(PostPaymentUserDataCallback())
            }
        } else {
            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.lets_get_started, "lets_get_started")
            try {

                userJson = intent.getStringExtra("USER_JSON")?.let { JSONObject(it) }
                if (userJson == null) {
                    userName = intent.getStringExtra("NAME")
                    email = intent.getStringExtra("EMAIL_ID")
                    phoneNumber = intent.getStringExtra("PHONE_NUMBER")
                    isNewUser = intent.getBooleanExtra("IS_NEW_USER_SIGNUP", false)
                    userId = this.intent.getStringExtra("userID")
                    passwordFromOrder = intent.getStringExtra("password") ?: ""
                    password = intent.getStringExtra("password") ?: ""

                    // A true new-user flag from the extras is kept; when it is false, a non-empty
                    // order password turns the buyer into a new user and starts signup, except on
                    // the login-page flow. Example: IS_NEW_USER_SIGNUP false, a password present,
                    // isFromLoginPage false gives isNewUser true.
                    if (!isNewUser) {
                        isNewUser = if (passwordFromOrder.isNotEmpty() && !isFromLoginPage) {
                            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.lets_get_started, "lets_get_started")
                            startPasswordSignUp()
                            true
                        } else {
                            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.login, "login")

                            false
                        }
                    }
                } else {
                    userName = if (userJson!!.has("userName")) {
                        userJson!!.getString("userName")
                    } else null
                    // Email comes from email or else userEmail via getString, so a record with
                    // neither throws and the catch skips the rest of the parsing, setUserId
                    // included.
                    email = if (userJson!!.has("email")) {
                        userJson!!.getString("email")
                    } else userJson!!.getString("userEmail")

                    try {
                        // When the primaryFieldPhone response string equals "true" in any letter
                        // case, userPhone is used outright; otherwise phone, then
                        // preCheckoutPhone, then userPhone. Any exception leaves phoneNumber
                        // unchanged.
                        phoneNumber =
                            if (sessionUtility.getResponseString("primaryFieldPhone").equals(
                                    "true",
                                    true
                                )
                            ) userJson!!.getString(
                                "userPhone"
                            )
                            else if (userJson!!.has("phone")) {
                                userJson!!.getString("phone")
                            } else if (userJson!!.has("preCheckoutPhone"))
                                userJson!!.getString("preCheckoutPhone")
                            else userJson!!.getString("userPhone")
                    } catch (_: Exception) {

                    }
                    // A newUser key must come with a password key, since getString throws without
                    // it. Example: {"newUser": false, "password": "…"} with isFromLoginPage false
                    // sets isNewUser false here, then the password check below flips it to true
                    // and starts signup.
                    if (userJson!!.has("newUser") && !isFromLoginPage) {
                        isNewUser = userJson!!.getBoolean("newUser")
                        if (userJson!!.has("userId"))
                            userId = userJson!!.getString("userId")
                        password = userJson!!.getString("password")
                        binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.login, "login")
                    }
                    if (!isNewUser) {
                        if (userJson!!.has("password") && !isFromLoginPage) {
                            isNewUser = true
                            binding.btnLogin.text =
                                applicationLevel.getLocalizedString(StringRes.lets_get_started, "lets_get_started")
                            startPasswordSignUp()
                        } else {
                            isNewUser = false
                            binding.btnLogin.text = applicationLevel.getLocalizedString(StringRes.login, "login")
                        }
                    }
                }
                // Here the id goes to setUserId without checking login state.
                userId?.let { applicationLevel.setUserId(it) }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun setupPhoneInput() {
        // Locks the picker and the number field to the checkout number, so onPhoneNextClicked
        // requests an OTP for exactly that number; the picker country comes from the session
        // country code.
        binding.ccp.isClickable = false
        binding.editText.setText(getFormattedPhoneNumber2())
        binding.editText.isEnabled = false
        binding.ccp.setCountryForNameCode(sessionUtility.getCountryCode())
    }

    private fun startPasswordSignUp() {
        // Prefers userJson's password over the field. email.toString() turns a null email into the
        // text "null" before trimming.
        sessionUtility.setPassword(userJson?.getString("password") ?: password)
        sessionUtility.saveEmail(email.toString().trim())
        // Login runs on the IO dispatcher behind a progress dialog; only a successful login
        // dispatches Proceed, and a failure just dismisses the dialog.
        CoroutineScope(Dispatchers.Main).launch {
            ProgressDialogHelper.showProgress(this@CheckoutV2PostPaymentActivity, false)
            val success = withContext(Dispatchers.IO) {
                ApiClient.login()
            }
            ProgressDialogHelper.dismiss()
            if (success) {
                viewModel.dispatch(LoginAction.Proceed)
            }
        }
    }

    private fun bindOrderDetails() {
        binding.tvLessOn3.text =
            applicationLevel.getLocalizedString(StringRes.keep_learning_keep_growing, "keep_learning_keep_growing")
        binding.tvCompletePayment.text =
            applicationLevel.getLocalizedString(StringRes.has_been_successfully_received, "has_been_successfully_received")
        // The ORDER_ID extra is passed as a format argument to the localized order_id string; a
        // missing extra passes null.
        binding.orderId.text = applicationLevel.getLocalizedString(
            StringRes.order_id,
            "order_id",
            getIntent().getStringExtra("ORDER_ID")
        )
    }

    /**
     * Fills userObject, then chooses the next screen: phone checkouts with code "IN" go to
     * LoginActivity with phone and signup-field extras, other phone checkouts to account creation
     * by email, and email checkouts to account creation with phone and country code. Each intent
     * first copies all of this activity's extras, so the later puts override matching keys, and
     * the result is saved in the session as well as returned.
     */
    private fun buildLoginIntent(): Intent {
        // JSONObject.put with a null value removes the key, so a null email or userName leaves no
        // entry; signUp is stored as the string "true".
        userObject.put("email", email)
        userObject.put("type", "external")
        userObject.put("role", "student")
        userObject.put("fname", userName)
        userObject.put("signUp", "true")

        if (isPhoneCheckout) {
            userObject.put("phone", getFormattedPhoneNumber2())
        }
        // utmSource is added only when the session has a non-empty one.
        if (sessionUtility.getUtmSource().length > 0) {
            userObject.put("utmSource", sessionUtility.getUtmSource())
        }
        if (isPhoneCheckout && sessionUtility.getCountryCode() == "IN") {
            val loginPageIntent = Intent(this, LoginActivity::class.java)
            loginPageIntent.apply {
                putExtras(getIntent())
                putExtra("USER_OBJ", userObject.toString())
                putExtra("IS_POST_PAYMENT", true)
                putExtra("IS_SIGN_UP", true)
                putExtra("IS_NEW_USER_SIGNUP", isNewUser)
                putExtra("PASSWORD_FROM_ORDER_DETAIL", password)
                putExtra("PHONE_NUMBER", getFormattedPhoneNumber2())
                putExtra("CCP", sessionUtility.userCountryCode)
                putExtra("COURSE_ID", courseId)
                putExtra("SIGN_UP_FIELD_REQUIRED", isSignUpFieldRequired);
                putExtra("UPDATE_PROFILE", isSignUpFieldRequired);

                if (sessionUtility.isOrgCommunityEnabled()) {
                    // this is the new intent, which already holds the copied extras. scenesKey is
                    // not consulted here, so a community checkout in a community-enabled org
                    // always gets COMMUNITY_CHAT.
                    if (this.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }

                if (isFromLoginPage) {
                    loginPageIntent.putExtra("EMAIL_ID", email)
                }

                sessionUtility.setPostCheckoutUserJson(userObject)
                // extras here is the new intent's own bundle, so the saved bundle holds both the
                // copied and the added extras.
                sessionUtility.setPostCheckoutBundle(extras)
            }
            return loginPageIntent
        } else if (isPhoneCheckout && sessionUtility.getCountryCode() != "IN") {
            val createAccountIntent = Intent(this, CreateNewAccountActivity::class.java)
            createAccountIntent.apply {
                putExtras(getIntent())
                putExtra("USER_OBJ", userObject.toString())
                putExtra("IS_POST_PAYMENT", true)
                putExtra("IS_SIGN_UP", true)
                putExtra("EMAIL_ID", email)
                putExtra("IS_NEW_USER_SIGNUP", isNewUser)
                putExtra("PASSWORD_FROM_ORDER_DETAIL", password)
                putExtra("COURSE_ID", courseId)
                // This branch sends the email and INPUT_TYPE email without a phone number or
                // country code.
                putExtra("INPUT_TYPE", "email")
                putExtra("FLOW_TYPE", "login")


                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (this.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }

                if (isFromLoginPage) {
                    createAccountIntent.putExtra("EMAIL_ID", email)
                }

                sessionUtility.setPostCheckoutUserJson(userObject)
                sessionUtility.setPostCheckoutBundle(extras)

            }
            return createAccountIntent
        } else {
            // Email checkouts get account creation with the formatted phone and the user country
            // code.
            val createAccountIntent = Intent(this, CreateNewAccountActivity::class.java)
            createAccountIntent.apply {
                putExtras(getIntent())
                putExtra("USER_OBJ", userObject.toString())
                putExtra("IS_POST_PAYMENT", true)
                putExtra("IS_NEW_USER_SIGNUP", isNewUser)
                putExtra("PASSWORD_FROM_ORDER_DETAIL", password)
                putExtra("PHONE_NUMBER", getFormattedPhoneNumber2())
                putExtra("CCP", sessionUtility.userCountryCode)
                putExtra("COURSE_ID", courseId)

                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (this.getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }

                if (isFromLoginPage) {
                    createAccountIntent.putExtra("EMAIL_ID", email)
                }

                sessionUtility.setPostCheckoutUserJson(userObject)
                sessionUtility.setPostCheckoutBundle(extras)


            }
            return createAccountIntent
        }
    }

    /**
     * Fills an intent the caller already created with the same userObject payload as
     * buildLoginIntent, but only for phone checkouts; otherwise it returns null and leaves the
     * intent unchanged while userObject is still updated. The "IN" branch does not copy this
     * activity's extras, and both branches save this activity's original extras rather than the
     * target's.
     */
    private fun fillLoginIntent(intent: Intent): Intent? {
        userObject.put("email", email)
        userObject.put("type", "external")
        userObject.put("role", "student")
        userObject.put("fname", userName)
        userObject.put("signUp", "true")

        if (isPhoneCheckout) {
            userObject.put("phone", getFormattedPhoneNumber2())
        }

        if (sessionUtility.getUtmSource().length > 0) {
            userObject.put("utmSource", sessionUtility.getUtmSource())
        }
        if (isPhoneCheckout && sessionUtility.getCountryCode() == "IN") {
            intent.apply {
                putExtra("USER_OBJ", userObject.toString())
                putExtra("IS_POST_PAYMENT", true)
                putExtra("IS_SIGN_UP", true)
                putExtra("IS_NEW_USER_SIGNUP", isNewUser)
                putExtra("PASSWORD_FROM_ORDER_DETAIL", password)
                putExtra("PHONE_NUMBER", getFormattedPhoneNumber2())
                putExtra("CCP", sessionUtility.userCountryCode)
                putExtra("COURSE_ID", courseId)
                putExtra("SIGN_UP_FIELD_REQUIRED", isSignUpFieldRequired);
                putExtra("UPDATE_PROFILE", isSignUpFieldRequired);

                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }

                sessionUtility.setPostCheckoutUserJson(userObject)
                sessionUtility.setPostCheckoutBundle(getIntent().extras)


            }
            return intent
        } else if (isPhoneCheckout && sessionUtility.getCountryCode() != "IN") {
            intent.apply {
                putExtras(getIntent())
                putExtra("USER_OBJ", userObject.toString())
                putExtra("IS_POST_PAYMENT", true)
                putExtra("IS_SIGN_UP", true)
                putExtra("EMAIL_ID", email)
                putExtra("IS_NEW_USER_SIGNUP", isNewUser)
                putExtra("PASSWORD_FROM_ORDER_DETAIL", password)
                putExtra("COURSE_ID", courseId)

                if (sessionUtility.isOrgCommunityEnabled()) {
                    if (getIntent().getBooleanExtra(ExtraKeyNames.communityCheckoutKey(), false)) {
                        putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                } else {
                    putExtra("GO_TO_TAB", "LIBRARY")
                }

                if (isFromLoginPage) {
                    intent.putExtra("EMAIL_ID", email)
                }

                sessionUtility.setPostCheckoutUserJson(userObject)
                sessionUtility.setPostCheckoutBundle(getIntent().extras)
            }
            return intent
        }
        return null
    }

    private fun loadExtras() {
        // SUB_TOTAL is shown through trimDecimalZeros; any exception while reading ITEMS is
        // ignored, so courseId stays null.
        binding.tvTotalAmnt.text = trimDecimalZeros(intent.getStringExtra("SUB_TOTAL"))
        try {
            val bundle = intent.getBundleExtra("ITEMS")
            courseId = bundle?.getString("item_id")
        } catch (_: Exception) {
        }

        // Phone checkouts hide the main button first; initLoginFlow shows it again for signed-in
        // buyers or after parsing USER_JSON.
        if (isPhoneCheckout) {
            binding.btnLogin.visibility = View.GONE
            initLoginFlow()
        } else {
            initSignupFlow()
        }
    }

    private fun onLoginClicked(view: View?) {
        // Phone checkouts use the variant whose default login route keeps the existing task.
        if (isPhoneCheckout) {
            navigateAfterPaymentNoExtras()
        } else {
            navigateAfterPayment()
        }
    }

    private fun onPhoneNextClicked(view: View?) {
        // Builds the full number from the picker code and the locked field, then dispatches
        // RequestOtp with the constant string and the two flags as given.
        val phoneNumber = binding.ccp.selectedCountryCodeWithPlus + binding.editText.text.toString()
        viewModel.dispatch(
            LoginAction.RequestOtp(
                phoneNumber,
                "00000000-0000-0000-0000-000000000000",
                true,
                false
            )
        )
    }
}
