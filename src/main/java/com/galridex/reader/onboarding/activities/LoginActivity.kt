/*
 * Runs the login and sign-up entry screen. It reads launch extras and server-configuration flags
 * from the session, picks one of several layouts (a combined email-or-phone field, a mobile-number
 * OTP form, or a set of social and email buttons), and turns taps into navigation to other
 * onboarding activities or into LoginAction values dispatched to the view model. Facebook results
 * come back through the SDK callback manager, which onActivityResult feeds. Google and Kakao
 * results come back as a browser redirect that reaches onNewIntent with query parameters.
 * renderState handles each result state the view model exposes: it stores tokens and user data in
 * the session and routes the user onward. Fields such as loginType, the provider tokens and
 * userObject carry data from the start of a login to the later state that completes it.
 */
package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.galridex.reader.R
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.SSOActivity
import com.galridex.reader.activity.WebviewActivity
import data.remote.EmailPhoneLoginViewModel
import data.remote.GoogleState
import data.remote.LoginAction
import data.remote.LoginState
import data.remote.PhoneOtpState
import data.remote.RegisterState
import data.remote.SocialLoginResult
import data.remote.UserState
import databinding.ActivityLoginBinding
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.home.livesessions.LiveSessionsPostPaymentActivity
import com.galridex.reader.mvi.BaseMviActivity
import tabs.LibraryTab
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.models.OrgModel
import com.galridex.reader.onboarding.mvi.models.UserModel
import app.emailchooser.GoogleLoginButton
import snackbar.SnackbarUtils
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.dpToPx
import com.galridex.reader.utility.hideKeyboard
import com.galridex.reader.utility.showAlertDialog
import com.galridex.reader.utility.showError
import com.galridex.reader.utility.showShortToast
import com.galridex.reader.utility.DownloadPaths
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.resetSessionState
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.ValidationUtils
import com.galridex.reader.utility.setCustomClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.Arrays

/**
 * Inputs leave through viewModel.dispatch as LoginAction values, and results return through the
 * renderState override as LoginState. The base class's type parameters tie these together. Many
 * handlers only set a field and dispatch, and the matching state branch in renderState then
 * finishes the work.
 */
class LoginActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    /**
     * Assigned in onCreate before readIntentExtras and setupUi run. Because it is lateinit, any
     * read before that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var mSession: SessionUtility
    /**
     * Starts as an empty JSON object and is replaced when the launch intent carries a USER_OBJ
     * string. During social sign-up it collects type, email, fname, group, phone and token fields,
     * and it is passed on as the USER_OBJ extra. The GoogleState success branch reads
     * googleIdToken and authCode back out of it.
     */
    private var userObject: JSONObject = JSONObject()
    /**
     * Taken from IS_SINGLE_CLICK_CHECKOUT. Only when it is true, and only in the loginWithOTP
     * layout, does setupUi split phoneNumber into a picker country code and a local number to
     * prefill the form.
     */
    private var singleClickCheckout: Boolean = false
    /**
     * Holds the PHONE_NUMBER extra, or the full number built when an OTP is requested. The OTP
     * success branch forwards it to the verification screen as MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW.
     */
    private var phoneNumber: String? = null
    /**
     * Refreshed from the session on every setupUi call. The value "IN" is the only one for which
     * onContinueClicked accepts phone input in the combined field.
     */
    private var countryCode: String? = ""
    /**
     * Kept as a string. A finished user login goes to BillingDetailsActivity only when this equals
     * exactly "true"; null or any other text falls through to the next routing case.
     */
    private var cartReady: String? = null
    /**
     * When non-null after a successful user login, a course screen opens with this URL and the
     * home screen is skipped.
     */
    private var courseWebUrl: String? = null
    /**
     * In the user-login routing, this flag only finishes the activity, which returns to the
     * caller. It also lets launchSsoIfEnabled forward COURSE_WEB_URL.
     */
    private var bookEntityFlag: Boolean = false
    /**
     * Read from IS_POST_PAYMENT. When true, the input field is prefilled and locked, stored
     * identity is kept, and back navigation does not close the task. The social OTP success branch
     * resets it to false.
     */
    private var isPostPayment: Boolean = false
    private var orgId: String? = ""
    /**
     * Either null or the name of a LibraryTab constant. readIntentExtras passes it to
     * LibraryTab.valueOf, which throws IllegalArgumentException for any other name. goToHome and
     * the phone-login success branch forward it as GO_TO_TAB.
     */
    private var goToTab: String? = null
    private val tag = "LoginActivity"

    /**
     * True when the alternateLoginSupport response flag is set and phoneLoginDisabled is false. It
     * selects the combined email-or-phone layout, makes setupUi return early, and switches Google
     * redirects and the phone button to their V2 variants.
     */
    private var phoneLoginMode: Boolean = false
    private var phoneLoginDisabled: Boolean = false
    /**
     * Set to true only when a social login response reports a new user. goToHome then clears the
     * logged-in-via-login flag and sends IS_SIGN_UP. Only while it is true does a RegisterState
     * success re-dispatch SocialLogin. While it is true, the login-completed analytics are
     * skipped.
     */
    private var isSocialLogin: Boolean = false
    /**
     * The Facebook id and token from the Graph response. They are kept so that later steps can
     * resend them: a register success, or a new-user hand-off to CustomFieldsActivity or the phone
     * verification screen.
     */
    private var facebookUserId: String? = null
    private var facebookAccessToken: String? = null
    /**
     * Copied from the Google redirect's id_token and code parameters, so that sign-up payloads and
     * re-login dispatches can include them after the redirect has been handled.
     */
    private var googleIdToken: String? = null
    /**
     * First holds the Kakao authorization code, then the server-issued access token for new users.
     * The Facebook and Google starts set it to an empty string, so the register re-login chooses
     * the Facebook token instead.
     */
    private var kakaoAccessToken: String? = null
    private var authCode: String? = null
    /**
     * These three enable flags are read from the session in readIntentExtras. setupUi uses them to
     * hide provider buttons after each layout has set its own visibility. Facebook callbacks are
     * registered only when its flag is true.
     */
    private var kakaoLoginEnabled = false
    private var googleLoginEnabled = false
    private var facebookLoginEnabled = false
    /**
     * Defaults to true until readIntentExtras overwrites it. The response string "loginWithOTP"
     * counts as true only if it equals "true" ignoring case. A missing value gives false.
     */
    private var loginWithOtp = true
    /**
     * Read from the UIConfig response option websiteV2. It switches the email button labels to
     * their OTP wording and sends email login and sign-up to the email OTP screen.
     */
    private var websiteV2Enabled = false
    /**
     * These two flags are read as case-insensitive "true" strings. In a post-payment flow the
     * phone button shows only when loginWithOtp, primaryFieldPhone and userMobileVerify are all
     * true. primaryFieldPhone also forces phone verification after social logins.
     */
    private var primaryFieldPhone = false
    private var userMobileVerify = false
    /**
     * Taken from IS_SIGN_UP. The screen never flips it in place: openAccountScreen relaunches the
     * activity with the opposite value, and readIntentExtras reads it again.
     */
    private var signUpMode = false
    /**
     * Set by detectInputType to "email", "phone" or null when Continue is pressed. It is kept in a
     * field because the OTP success branch reads it later to decide which screen comes next.
     */
    private var inputType: String? = null
    /**
     * Becomes true when GO_TO_TAB names LIVE_SESSIONS. Google login then starts at once, and a
     * successful user login routes to the live sessions screens. It also blocks the
     * CustomFieldsActivity detour for new social users.
     */
    private var isLiveSession = false
    /**
     * Read from trigger_registration. It keeps back navigation from closing the task. Together
     * with phoneLoginMode, it sends a successful phone login to the live sessions landing page.
     */
    private var triggerRegistration = false
    /**
     * Set from the launch intent or from a later onNewIntent. suggestType picks the banner text
     * and the provider that the suggested-login button triggers: "emailOtp" and "google" use
     * Google, and "fb" uses Facebook.
     */
    private var isSuggestLogin = false
    private var suggestType: String? = null
    private var emailId: String? = null
    private lateinit var binding: ActivityLoginBinding
    /**
     * Created through the activity-scoped viewModels delegate, so the same instance outlives
     * configuration changes of this activity.
     */
    override val viewModel: EmailPhoneLoginViewModel by viewModels()
    /**
     * Flipped on every openAccountScreen relaunch, which passes !isFirst as IS_FIRST. Successive
     * toggles therefore alternate between the forward and reverse slide animations.
     */
    private var isFirst: Boolean = true
    /**
     * Must be set before a browser login starts. onNewIntent uses it to tell a Google redirect
     * from a Kakao redirect. If it is null, neither redirect branch matches and the redirect is
     * ignored.
     */
    private var loginType: String? = null // "fb", "google", "kakao"
    /**
     * Both are created only by registerFacebookCallback. While they are null, loginWithFacebook
     * does nothing because of the safe call, and onActivityResult skips forwarding.
     */
    private var facebookLoginManager: LoginManager? = null
    private var facebookCallbackManager: CallbackManager? = null
    private val facebookPermission = "email"

    /**
     * Handles three cases in order: a suggested-login relaunch that carries is_suggest_login, a
     * Google redirect, and a Kakao redirect. The redirect branches rely on the loginType recorded
     * before the browser opened.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null && intent.hasExtra("is_suggest_login")) {
            isSuggestLogin = intent.getBooleanExtra("is_suggest_login", false)
            suggestType = intent.getStringExtra("suggest_type")
            // The new values are copied into the stored intent because openAccountScreen later
            // relaunches this same intent object. Without the copy, the suggestion would be lost
            // on that relaunch.
            this.intent.putExtra("is_suggest_login", isSuggestLogin)
            this.intent.putExtra("suggest_type", suggestType)
            // The UI is rebuilt so the suggestion banner appears. The listeners are wired again
            // over the same views.
            setupUi()
            setupClickListeners()
        } else if (loginType.equals("google")) {
            val googleToken = intent?.data?.getQueryParameter("id_token")
            // The Google redirect is acted on only when both id_token and code are non-empty.
            // Otherwise the callback is silently dropped.
            if (!googleToken.isNullOrEmpty()) {
                val codeParam = intent?.data?.getQueryParameter("code")
                if (!codeParam.isNullOrEmpty()) {
                    // The combined email-or-phone layout uses the OTP variant of social login,
                    // whose result arrives as socialLoginOtpState. The other layouts use
                    // socialLoginState.
                    if (phoneLoginMode) {
                        handleGoogleCredentialsOtp(
                            intent?.data?.getQueryParameter("id_token"),
                            intent?.data?.getQueryParameter("code")
                        )
                    } else {
                        handleGoogleCredentials(
                            intent?.data?.getQueryParameter("id_token"),
                            intent?.data?.getQueryParameter("code")
                        )
                    }
                }
            }
        } else if (loginType.equals("kakao")) {
            val codeParam = intent?.data?.getQueryParameter("code")
            // Kakao needs only the code parameter. loginType is already "kakao" from
            // onKakaoClicked, so handleKakaoCode dispatches with the right provider.
            if (!codeParam.isNullOrEmpty()) {
                handleKakaoCode(intent?.data?.getQueryParameter("code"))
            }
        }
    }

    /**
     * Connects each view to its handler. Several large buttons only performClick on a smaller
     * sibling, so both variants share one code path. Runs from onCreate and again from
     * onNewIntent.
     */
    private fun setupClickListeners() {

        binding.btnLoginPhoneNumberNext.setCustomClickListener {
            onContinueClicked(it)
        }

        // When an OTP request fails, renderState hides the title and shows the error text. Any
        // edit to the number restores the title.
        binding.editProfilePhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable?) {
                // The visibility check means the swap happens once after an error, not on every
                // keystroke.
                if (binding.tvMobileLoginTitle.visibility != View.VISIBLE) {
                    binding.tvMobileLoginTitle.visibility = View.VISIBLE
                    binding.tvMobileLoginTitleError.visibility = View.GONE
                }
            }
        })

        binding.txtSignUpMobileLogin.setOnClickListener {
            onSignUpButtonClicked(it)
        }

        binding.btnSkip.setOnClickListener {
            onSkipForNowClicked(it)
        }

        binding.txtSkipLoginMobileLogin.setOnClickListener {
            onGuestLoginClicked(it)
        }

        binding.llGoogleLogin.setOnClickListener {
            onGoogleLayoutClicked(it)
        }

        binding.btnSuggestedLogin.setOnClickListener {
            onSuggestedLoginClicked(it)
        }

        binding.btnLoginWithKakao.setOnClickListener {
            onKakaoClicked(it)
        }

        binding.btnLoginWithGoogle.setOnClickListener {
            onGoogleFallbackClicked(it)
        }

        binding.btnGoogle.setOnClickListener {
            onGoogleLoginStarted(it)
        }

        binding.txtSkipLogin.setOnClickListener {
            onSkipClicked(it)
        }

        binding.btnLoginWithFacebook.setOnClickListener {
            onFacebookProxyClicked(it)
        }

        binding.btnFacebook.setOnClickListener {
            onFacebookLoginClicked(it)
        }

        binding.btnLoginWithEmail.setOnClickListener {
            onEmailProxyClicked(it)
        }

        binding.btnLoginEmailSmall.setOnClickListener {
            onEmailLoginClicked(it)
        }

        binding.btnLoginWithPhone.setOnClickListener {
            onPhoneLoginClicked(it)
        }

        binding.txtSignUp.setOnClickListener {
            onSignUpLinkClicked(it)
        }

        binding.llLoginSignup.setOnClickListener {
            onToggleAccountClicked(it)
        }

        binding.llLoginSignupLabelMobileLogin.setOnClickListener {
            onToggleAccountLinkClicked(it)
        }
    }

    private fun onSignUpButtonClicked(view: View) {
        openAccountScreen(true)
    }

    private fun onSkipClicked(view: View) {
        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.skipClick)
        goToHome()
    }

    private fun onGuestLoginClicked(view: View) {
        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.skipClick)
        // A guest entry stores an empty guest id before going home. The plain skip buttons leave
        // the guest id untouched.
        mSession.setGuestId("")
        goToHome()
    }

    /**
     * Forwards to btnGoogle so every Google entry point runs loginWithGoogle and sets loginType
     * the same way.
     */
    private fun onGoogleLayoutClicked(view: View) {
        binding.btnGoogle.performClick()
    }

    private fun onSuggestedLoginClicked(view: View) {
        // An "emailOtp" suggestion also starts Google login. For any other suggestType, including
        // null, the button does nothing.
        if (suggestType.equals("emailOtp") || suggestType.equals("google")) {
            binding.btnGoogle.performClick()
        } else if (suggestType.equals("fb")) {
            binding.btnFacebook.performClick()
        }
    }

    private fun onKakaoClicked(view: View) {
        // loginType is set before the browser opens. That lets the later redirect in onNewIntent
        // reach handleKakaoCode.
        loginType = "kakao"
        loginWithKakao()
    }

    private fun onGoogleFallbackClicked(view: View) {
        binding.btnGoogle.performClick()
    }

    private fun onGoogleLoginStarted(view: View) {
        loginWithGoogle()
    }

    private fun onSkipForNowClicked(view : View) {
        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.skipClick)
        goToHome()
    }

    private fun onFacebookProxyClicked(view: View) {
        binding.btnFacebook.performClick()
    }

    private fun onFacebookLoginClicked(view: View) {
        loginWithFacebook()
    }

    private fun onEmailProxyClicked(view: View) {
        binding.btnLoginEmailSmall.performClick()
    }

    private fun onEmailLoginClicked(view: View) {
        navigateToEmailLogin()
    }

    private fun onPhoneLoginClicked(view: View) {
        // In the combined layout the phone button goes to account creation with IS_LOGIN_PHONE_V2.
        // Otherwise it records analytics and opens the phone login screen with IS_LOGIN_PHONE.
        // Both forward the current extras so checkout and tab context carry over.
        if (phoneLoginMode) {
            val createAccountIntent = Intent(this, CreateNewAccountActivity::class.java)
            startActivity(
                createAccountIntent.putExtras(intent.extras ?: Bundle())
                    .putExtra("IS_LOGIN_PHONE_V2", true)
            )
        } else {
            AnalyticsHelper.trackLoginMethodSelected(
                if (signUpMode) "sign_up" else "login",
                "phone"
            )
            val phoneLoginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
            startActivity(phoneLoginIntent.putExtras(intent.extras ?: Bundle()).putExtra("IS_LOGIN_PHONE", true))
        }
    }

    private fun onSignUpLinkClicked(view: View) {
        openAccountScreen(true)
    }

    private fun onToggleAccountClicked(view : View) {
        // Both toggle links relaunch the screen in the opposite mode, from login to sign-up or
        // back.
        openAccountScreen(!signUpMode)
    }

    private fun onToggleAccountLinkClicked(view: View) {
        openAccountScreen(!signUpMode)
    }

    /**
     * Validates the entry for the visible layout and requests an OTP. In the combined layout the
     * entry may be an email or a phone number. In the older layout it is the picker code plus a
     * local number. Bad input is reported by snackbar or toast, and nothing is dispatched.
     */
    private fun onContinueClicked(view: View) {

        // Clears the app-level name, id and token so a new login starts without a previous
        // identity. Post-payment flows keep them.
        if(!isPostPayment){
            getApplicationLevel().setUserName("")
            getApplicationLevel().setUserId("")
            getApplicationLevel().setAuthToken("")
        }

        if (phoneLoginMode) {
            val input = binding.editEmailPhone.text.toString()
            // Stored in the field rather than a local because the OTP success branch later decides
            // the next screen from it.
            inputType = detectInputType(input)

            if (inputType != null) {
                if (inputType == "phone") {
                    // Phone input is accepted only for India. Elsewhere a phone number gets the
                    // email prompt and nothing is sent.
                    if (countryCode != "IN") {
                        SnackbarUtils.showSnackbar(
                            this,
                            binding.llGoogleLogin,
                            "Please enter a valid email"
                        )
                        return
                    }
                }

                if (inputType == "phone") {
                    // A leading "+91", or a "91" ahead of ten digits, is stripped and "+91" added back
                    // once, e.g. "919876543210" and "+919876543210" both become "+919876543210".
                    phoneNumber =
                        "+91" + stripIndianPrefix(binding.editEmailPhone.text.toString().trim())
                    // The result of this request arrives as otpState in renderState. That branch
                    // then opens the OTP entry screen with phoneNumber and the flow type from the
                    // server.
                    viewModel.dispatch(
                        LoginAction.RequestOtp(
                            phoneNumber,
                            appId = "YOUR_APP_ID",
                            isOtpLogin = true,
                            resend = false,
                            isLoginV2 = true,
                        )
                    )
                } else if (isPostPayment && countryCode != "IN" && getSessionUtility().isNewUserFlow()) {
                    val createPhoneOTPAccount = Intent(this, CreateNewAccountActivity::class.java)
                    startActivity(createPhoneOTPAccount.putExtras(intent.extras ?: Bundle()).putExtra("INPUT_TYPE", inputType))
                } else if(isPostPayment && countryCode != "IN" && !getSessionUtility().isNewUserFlow()){
                    startActivity(
                        Intent(
                            this,
                            EmailPhoneLoginActivity::class.java
                        ).putExtras(intent.extras ?: Bundle())
                            .putExtra("IS_EMAIL_LOGIN", true)
                            .putExtra("EMAIL_ID", emailId)
                            .putExtra("INPUT_TYPE", inputType)
                    )
                }
                else {
                    // The remaining email cases request an OTP by email with no phone number. The
                    // trimmed text becomes the email argument.
                    val emailComponent =
                        binding.editEmailPhone.text.toString().trim()
                    viewModel.dispatch(
                        LoginAction.RequestOtp(
                            null,
                            appId = "YOUR_APP_ID",
                            isOtpLogin = true,
                            resend = false,
                            email = emailComponent,
                            isLoginV2 = true,
                        )
                    )
                }
            }

            else {
                // detectInputType found neither form. The message mentions phone only in India,
                // where phone input is allowed.
                if(countryCode == "IN") {
                    SnackbarUtils.showSnackbar(
                        this,
                        binding.llGoogleLogin,
                        "Please enter a valid email or phone number"
                    )
                } else {
                    SnackbarUtils.showSnackbar(
                        this,
                        binding.llGoogleLogin,
                        "Please enter a valid email"
                    )
                }
            }
        }
        else {
            // The older mobile layout rejects empty input and input shorter than 5 characters. For
            // example, "1234" fails, while "7700900123" with a "+44" picker yields
            // "+447700900123".
            val mobileNumber = binding.editProfilePhone.text.toString()
            if (mobileNumber.isEmpty()) {
                showShortToast(getApplicationLevel().getLocalizedString(
                    R.string.please_enter_your_mobile_number,
                    "please_enter_your_mobile_number"
                ))
                return
            }

            if (mobileNumber.length < 5) {
                showShortToast(getApplicationLevel().getLocalizedString(
                    R.string.please_enter_a_valid_mobile_number,
                    "please_enter_a_valid_mobile_number")
                )
                return
            }
            // Stored so the OTP success branch can forward it. The number is built a second time
            // for the request itself.
            phoneNumber = binding.countryCodePicker.selectedCountryCodeWithPlus + binding.editProfilePhone.text
            requestPhoneOtp(binding.countryCodePicker.selectedCountryCodeWithPlus + binding.editProfilePhone.text)
        }
    }

    /**
     * Dispatches a plain phone OTP request without an email or the V2 login flag. The result
     * arrives as otpState.
     */
    private fun requestPhoneOtp(mobileNumber: String) {
        viewModel.dispatch(
            LoginAction.RequestOtp(
                mobileNumber,
                appId = "YOUR_APP_ID",
                isOtpLogin = true,
                resend = false,
            )
        )
    }

    /**
     * Called from readIntentExtras only when Facebook login is enabled. It resets session state,
     * then creates the callback manager that onActivityResult must feed for these callbacks to
     * fire. On success, a Graph "me" request fetches the user id, and the id and token are
     * dispatched as a SocialLogin. Cancel is ignored, and errors are only printed.
     */
    private fun registerFacebookCallback() {
        resetSessionState()
        facebookCallbackManager = CallbackManager.Factory.create()
        facebookLoginManager = LoginManager.getInstance()
        facebookLoginManager?.registerCallback(facebookCallbackManager,object :
            FacebookCallback<LoginResult> {
            override fun onCancel() {

            }

            override fun onError(error: FacebookException) {
                error.printStackTrace()
            }

            override fun onSuccess(result: LoginResult) {
                val accessToken = result.accessToken
                val request = GraphRequest.newMeRequest(
                    accessToken
                ) { _, response ->
                    try {
                        this@LoginActivity.loginType = "fb"
                        facebookUserId = response?.jsonObject?.getString("id")
                        facebookAccessToken = result.accessToken?.token

                        viewModel.dispatch(
                            LoginAction.SocialLogin(
                                loginType = loginType,
                                userId = facebookUserId,
                                accessToken = facebookAccessToken,
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val parameters = Bundle()
                // Only the id field is requested, since the id is the only part of the profile the
                // dispatch sends.
                parameters.putString("fields", "id")
                request.parameters = parameters
                request.executeAsync()
            }
        })
    }

    /**
     * Sets button texts from signUpMode and websiteV2Enabled. The sign-up branch also relabels the
     * Google and Kakao buttons. The login branch leaves them with their layout text. setupUi calls
     * this after visibility is settled, and the suggestion block may then overwrite the email
     * label.
     */
    private fun updateButtonLabels() {
        if (signUpMode) {
            binding.btnLoginWithPhone.text = getApplicationLevel().getLocalizedString(
                R.string.sign_up_with_phone_number,
                "sign_up_with_phone_number"
            )
            if (websiteV2Enabled) {
                binding.btnLoginWithEmail.text = getApplicationLevel().getLocalizedString(
                    R.string.sign_up_with_email_otp,
                    "sign_up_with_email_otp"
                )
            } else {
                binding.btnLoginWithEmail.text = getApplicationLevel().getLocalizedString(
                    R.string.sign_up_with_email,
                    "sign_up_with_email"
                )
            }

            binding.btnLoginWithFacebook.text = getApplicationLevel().getLocalizedString(
                R.string.sign_up_with_facebook,
                "sign_up_with_facebook"
            )

            binding.btnLoginWithGoogle.text = getApplicationLevel().getLocalizedString(
                R.string.sign_up_with_google,
                "sign_up_with_google"
            )

            binding.btnLoginWithKakao.text = getApplicationLevel().getLocalizedString(
                R.string.sign_up_with_kakao,
                "sign_up_with_kakao"
            )
        } else {
            binding.btnLoginWithPhone.text = getApplicationLevel().getLocalizedString(
                R.string.login_with_phone_number,
                "login_with_phone_number"
            )

            if (websiteV2Enabled) {
                binding.btnLoginWithEmail.text = getApplicationLevel().getLocalizedString(
                    R.string.login_with_email_otp,
                    "login_with_email_otp"
                )
            } else {
                binding.btnLoginWithEmail.text = getApplicationLevel().getLocalizedString(
                    R.string.login_with_email,
                    "login_with_email"
                )
            }

            binding.btnLoginWithFacebook.text = getApplicationLevel().getLocalizedString(
                R.string.login_with_facebook,
                "login_with_facebook"
            )
        }

        binding.txtContinueWith.text = getApplicationLevel().getLocalizedString(
            R.string.or_continue_with,
           "or_continue_with"
        )

        binding.txtSkipLogin.text = getApplicationLevel().getLocalizedString(
            R.string.skip_for_now,
            "skip_for_now"
        )

        binding.txtTitleEmailVerify.text = getApplicationLevel().getLocalizedString(
            R.string.email_verification,
            "email_verification"
        )

        binding.txtDescEmailVerify.text = getApplicationLevel().getLocalizedString(
            R.string.we_couldn_t_confirm_your_email_through_kakao_login_to_continue_please_verify_your_email,
            "we_couldn_t_confirm_your_email_through_kakao_login_to_continue_please_verify_your_email"
        )
    }

    /**
     * Builds the terms and privacy links on the organisation's base URL and attaches them as
     * clickable, underlined spans on both terms views. The session must return a non-null base
     * URL, because the !! throws otherwise.
     */
    private fun setupTermsText() {

        var baseUrl = mSession.getCustomBaseUrl()!!
        if (!baseUrl.startsWith("http")) {
            baseUrl = "https://" + mSession.getCustomBaseUrl()
        }

        val termsUrl = "$baseUrl/termsofuse?mobile"
        val privacyUrl = "$baseUrl/privacypolicy?mobile"
        val termsString = getString(R.string.by_continuing_you_agree_to_our_terms_of_service_and_privacy_policy)
        val spannableString = SpannableString(termsString)

        // Opens the page in a custom tab when one is available. Otherwise it falls back to
        // WebviewActivity with TITLE and URL extras.
        val termsClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val urlLauncher = AppUtils.getCustomTabsIntent(this@LoginActivity)
                if (urlLauncher != null)
                    urlLauncher.launchUrl(this@LoginActivity, Uri.parse(termsUrl))
                else {
                    val termsIntent = Intent(this@LoginActivity, WebviewActivity::class.java)
                    termsIntent.putExtra("TITLE", getString(R.string.termsofuse))
                    termsIntent.putExtra("URL", termsUrl)
                    startActivity(termsIntent)
                }
            }
        }

        val privacyClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {

                val urlLauncher = AppUtils.getCustomTabsIntent(this@LoginActivity)
                if (urlLauncher != null)
                    urlLauncher.launchUrl(this@LoginActivity, Uri.parse(privacyUrl))
                else {
                    val privacyIntent = Intent(this@LoginActivity, WebviewActivity::class.java)
                    privacyIntent.putExtra("TITLE", getString(R.string.privacypolicy))
                    privacyIntent.putExtra("URL", privacyUrl)
                    startActivity(privacyIntent)
                }
            }
        }

        // The span offsets are fixed character positions in the localized string. If its wording
        // or a translation moves the phrases, these ranges underline the wrong text, and a string
        // shorter than the end offset makes setSpan throw.
        spannableString.setSpan(termsClickable, 32, 48, 0) // terms of use link
        spannableString.setSpan(privacyClickable, 53, 67, 0) // privacy policy link
        spannableString.setSpan(UnderlineSpan(), 32, 48, 0)
        spannableString.setSpan(UnderlineSpan(), 53, 67, 0)

        // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        binding.tvTermsPolicy.movementMethod = LinkMovementMethod.getInstance()
        binding.tvTermsPolicy.setText(spannableString, TextView.BufferType.SPANNABLE)
        binding.tvTermsPolicy.isSelected = true

        // The same spannable goes on both terms views. Each layout branch in setupUi shows only
        // one of them.
        binding.tvTermsPolicyLogin.movementMethod = LinkMovementMethod.getInstance()
        binding.tvTermsPolicyLogin.setText(spannableString, TextView.BufferType.SPANNABLE)
        binding.tvTermsPolicyLogin.isSelected = true
    }

    /**
     * Chooses the layout in order. The combined email-or-phone mode is configured and returns
     * early. Otherwise one of three branches applies: sign-up, the loginWithOTP mobile form, or
     * the default button list. After that, disabled providers are hidden, labels are set, and the
     * suggestion banner is decided.
     */
    private fun setupUi() {
        countryCode = mSession.getCountryCode()
        Log.d("country code", "setUI: country code is $countryCode")

        if (phoneLoginMode) {
            binding.btnLoginPhoneNumberNext.text = this@LoginActivity.resources.getString(R.string.continue_btn)

            // Outside India the combined field accepts only email, so the hint asks for an email.
            if (getSessionUtility().getCountryCode() != "IN") {
                binding.editEmailPhone.hint = getApplicationLevel().resources.getString(R.string.enter_email_hint)
            }

            // Post-payment prefills the field with the known phone (India) or email (elsewhere)
            // and locks it, so the user continues with the identity used at payment.
            if (isPostPayment && getSessionUtility().getCountryCode() == "IN") {
                binding.editEmailPhone.setText(phoneNumber.toString())
                binding.editEmailPhone.isEnabled = false
            } else if (isPostPayment) {
                binding.editEmailPhone.setText(emailId.toString())
                binding.editEmailPhone.isEnabled = false
            }

            binding.tvMobileLoginTitle.text = getApplicationLevel().getLocalizedString(
                R.string.signup_login_access,
                "signup_login_access"
            )
            binding.tvMobileLoginTitle.visibility = View.VISIBLE
            binding.tvMobileLoginTitleOld.visibility = View.GONE
            binding.llPhoneEmailContainer.visibility = View.VISIBLE
            binding.btnLoginPhoneNumberNext.visibility = View.VISIBLE
            binding.btnLoginWithEmail.visibility = View.GONE
            binding.btnLoginWithGoogle.visibility = View.GONE
            binding.btnLoginWithFacebook.visibility = View.GONE
            binding.btnLoginWithPhone.visibility = View.GONE
            binding.divider.visibility = View.GONE
            binding.layoutSkip.visibility = View.GONE
            binding.llLoginSignupLabelMobileLogin.visibility = View.GONE
            binding.llLoginSignup.visibility = View.GONE

            if (!facebookLoginEnabled) {
                binding.btnLoginWithFacebook.visibility = View.GONE
                binding.btnFacebook.visibility = View.GONE
            }

            if (!googleLoginEnabled) {
                binding.btnLoginWithGoogle.visibility = View.GONE
                binding.btnGoogle.visibility = View.GONE
            }

            if (!kakaoLoginEnabled) {
                binding.btnLoginWithKakao.visibility = View.GONE
            }

            binding.layoutSuggestLogin.visibility = View.GONE
            binding.llGoogleLogin.visibility = View.VISIBLE
            binding.tvTermsPolicyLogin.visibility = View.VISIBLE
            binding.tvTermsPolicy.visibility = View.GONE
            // The skip link appears only when skipSignUpWelcomeScreen is on, the app's boolean
            // resource is false, and this is not a post-payment flow.
            if (getSessionUtility().getResponseFlagOr("skipSignUpWelcomeScreen", false)
                && !resources.getBoolean(R.bool.is_galridex_app) && !isPostPayment
            ) {
                binding.txtSkipLoginMobileLogin.visibility = View.VISIBLE
            } else {
                binding.txtSkipLoginMobileLogin.visibility = View.GONE
            }

            binding.layoutSocialIcons.visibility = View.GONE
            binding.layoutMobileLogin.visibility = View.VISIBLE

            // The early return skips the provider-hiding, label and suggestion steps below. The
            // combined layout handles these itself above.
            return
        }

        // Sign-up shows the email, Google and Facebook buttons. The bottom link switches back to
        // login, with an 8dp top margin.
        if (signUpMode) {
            binding.btnLoginWithEmail.visibility = View.VISIBLE
            binding.btnLoginWithGoogle.visibility = View.VISIBLE
            binding.btnLoginWithFacebook.visibility = View.VISIBLE
            binding.btnLoginWithPhone.visibility = View.GONE
            binding.layoutSocialIcons.visibility = View.GONE
            binding.llLoginSignup.visibility = View.VISIBLE
            binding.tvTermsPolicy.visibility = View.VISIBLE
            binding.layoutSkip.visibility = View.GONE
            binding.txtLoginSignupLabel.text = getApplicationLevel().getLocalizedString(
                R.string.already_have_an_account,
                "already_have_an_account"
            )
            binding.txtLoginSignup.text = getApplicationLevel().getLocalizedString(
                R.string.log_in_msg,
                "login"
            )
            // The cast requires llLoginSignup to sit in a LinearLayoutCompat. A different parent
            // type would throw ClassCastException here.
            val accountParams =
                binding.llLoginSignup.layoutParams as LinearLayoutCompat.LayoutParams
            accountParams.setMargins(0, dpToPx(8), 0, 0)
            binding.llLoginSignup.layoutParams = accountParams
        } else if (mSession.getResponseFlag("loginWithOTP")) {
            binding.layoutSocialLogin.visibility = View.GONE
            binding.layoutMobileLogin.visibility = View.VISIBLE

            if (singleClickCheckout) {
                phoneNumber?.let { phone ->
                    if (phone.isNotEmpty()) {
                        // For "+91" numbers the picker is set to 91, and every "+91" is removed.
                        // For example, "+919876543210" becomes "9876543210".
                        if (phone.startsWith("+91")) {
                            binding.countryCodePicker.setCountryForPhoneCode(91)
                            val phoneWithoutCountryCode: String = phone.replace("+91", "")
                            binding.editProfilePhone.setText(phoneWithoutCountryCode)
                        } else {
                            // For other numbers, the country code comes from AppUtils, and the !!
                            // throws if it cannot be found. The "+" is stripped and the rest
                            // parsed as an int. For example, "+44" becomes 44. The local part is
                            // formatted separately.
                            val countryCode: String = AppUtils.getCountryCodeFromNumber(this, phone)!!
                            val pickerCountryCode: CountryCodePicker = binding.countryCodePicker
                            pickerCountryCode.setCountryForPhoneCode(
                                Integer.parseInt(
                                    countryCode.replace("+", "").toString()
                                )
                            )

                            val phoneWithoutCountryCode: String = formatPhoneNumber(phone)
                            binding.editProfilePhone.setText(phoneWithoutCountryCode)
                        }
                    }
                }
            }

            // The composition is released when the view detaches from the window, so the buttons
            // do not hold the activity after it leaves.
            binding.cvSignUpButtons.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            // Tracks whether any button has been placed, so a 16dp spacer goes only between
            // buttons. For example, with Google off and Facebook on, Facebook has no leading
            // spacer and the email button gets one.
            var isFirstButton = true
            binding.cvSignUpButtons.setContent {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if(googleLoginEnabled){
                        GoogleLoginButton(
                            modifier = Modifier
                                .weight(1F)
                                .align(Alignment.CenterVertically),
                            iconRes = R.drawable.ic_logo_google,
                            onClick = { loginWithGoogle() }
                        )
                        isFirstButton = false
                    }

                    if(facebookLoginEnabled){
                        if (!isFirstButton) Spacer(Modifier.width(16.dp))
                        GoogleLoginButton(
                            modifier = Modifier
                                .weight(1F)
                                .align(Alignment.CenterVertically),
                            iconRes = R.drawable.ic_logo_fb,
                            onClick = { loginWithFacebook() }
                        )
                        isFirstButton = false
                    }

                    if (!isFirstButton) Spacer(Modifier.width(16.dp))

                    GoogleLoginButton(
                        modifier = Modifier
                            .weight(1F)
                            .align(Alignment.CenterVertically),
                        iconRes = R.drawable.ic_email_new,
                        onClick = { navigateToEmailLogin() }
                    )
                }
            }

            binding.tvMobileLoginTitle.text = this.resources.getString(R.string.welcome_back_msg)
            binding.tvMobileLoginTitle.setTextColor(ContextCompat.getColor(this@LoginActivity, R.color.black))
        } else {
            // Default login layout: social or email buttons instead of the mobile form, with terms
            // text hidden.
            binding.layoutSocialLogin.visibility = View.VISIBLE
            binding.layoutMobileLogin.visibility = View.GONE
            binding.tvTermsPolicy.visibility = View.GONE
            // With OTP login on, phone and email are offered. If any social provider is enabled,
            // the large email button gives way to the social icon row.
            if (loginWithOtp) {
                binding.btnLoginWithPhone.visibility = View.VISIBLE
                binding.btnLoginWithEmail.visibility = View.VISIBLE
                binding.btnLoginWithGoogle.visibility = View.GONE
                binding.btnLoginWithFacebook.visibility = View.GONE

                // Without social login buttons only the email button is shown
                if (!googleLoginEnabled && !facebookLoginEnabled) {
                    binding.btnLoginWithEmail.visibility = View.VISIBLE
                    binding.layoutSocialIcons.visibility = View.GONE
                } else {
                    binding.btnLoginWithEmail.visibility = View.GONE
                    binding.layoutSocialIcons.visibility = View.VISIBLE
                }
            } else {
                binding.btnLoginWithPhone.visibility = View.GONE
                binding.btnLoginWithEmail.visibility = View.VISIBLE
                binding.btnLoginWithGoogle.visibility = View.VISIBLE
                binding.btnLoginWithFacebook.visibility = View.VISIBLE
                binding.layoutSocialIcons.visibility = View.GONE
            }
            // The skip option replaces the sign-up link only under the same flag and resource
            // check as the combined layout, but without the post-payment condition.
            if (getSessionUtility().getResponseFlagOr("skipSignUpWelcomeScreen", false) &&
                !this.resources.getBoolean(R.bool.is_galridex_app)
            ) {
                binding.layoutSkip.visibility = View.VISIBLE
                binding.llLoginSignup.visibility = View.GONE
            } else {
                binding.layoutSkip.visibility = View.GONE
                binding.llLoginSignup.visibility = View.VISIBLE
                val signUpParams =
                    binding.llLoginSignup.layoutParams as LinearLayoutCompat.LayoutParams
                signUpParams.setMargins(0, dpToPx(8), 0, dpToPx(70))
                binding.llLoginSignup.layoutParams = signUpParams
                binding.txtLoginSignupLabel.text = getApplicationLevel().getLocalizedString(
                    R.string.signup_label,
                    "signup_label"
                )
                binding.txtLoginSignup.text = getApplicationLevel().getLocalizedString(
                    R.string.signup_,
                    "signup_"
                )
            }
        }

        // These hides run after every non-combined layout branch, so a disabled provider stays
        // hidden even when a branch above made its button visible.
        if (!facebookLoginEnabled) {
            binding.btnLoginWithFacebook.visibility = View.GONE
            binding.btnFacebook.visibility = View.GONE
        }

        if (!googleLoginEnabled) {
            binding.btnLoginWithGoogle.visibility = View.GONE
            binding.btnGoogle.visibility = View.GONE
        }

        if (!kakaoLoginEnabled) {
            binding.btnLoginWithKakao.visibility = View.GONE
        }

        // Labels are set after visibility so they match the final mode. The suggestion block below
        // may still replace the email label.
        updateButtonLabels()

        // The suggestion banner appears only in login mode. The suggested provider's large button
        // is hidden so the same option is not shown twice.
        if (isSuggestLogin && !signUpMode) {
            binding.btnLoginWithEmail.text = getApplicationLevel().getLocalizedString(
                R.string.login_with_email_otp,
                "login_with_email_otp"
            )

            if (suggestType.equals("emailOtp")) {
                binding.txtMessageSuggestion.text = getApplicationLevel().getLocalizedString(
                    R.string.suggest_email_otp_login,
                    "suggest_email_otp_login"
                )

                binding.btnSuggestedLogin.text = getApplicationLevel().getLocalizedString(
                    R.string.login_with_google,
                    "login_with_google"
                )

                binding.btnSuggestedLogin.icon = getDrawable(R.drawable.ic_logo_google)
                binding.btnLoginWithGoogle.visibility = View.GONE
                binding.layoutSuggestLogin.visibility = View.VISIBLE
            } else if (suggestType.equals("google")) {
                binding.txtMessageSuggestion.text = getApplicationLevel().getLocalizedString(
                    R.string.suggest_google_login,
                    "suggest_google_login"
                )

                binding.btnSuggestedLogin.text = getApplicationLevel().getLocalizedString(
                    R.string.login_with_google,
                    "login_with_google"
                )

                binding.btnSuggestedLogin.icon = getDrawable(R.drawable.ic_logo_google)
                binding.btnLoginWithGoogle.visibility = View.GONE
                binding.layoutSuggestLogin.visibility = View.VISIBLE
            } else if (suggestType.equals("fb")) {
                binding.txtMessageSuggestion.text = getApplicationLevel().getLocalizedString(
                    R.string.suggest_fb_login,
                    "suggest_fb_login"
                )

                binding.btnSuggestedLogin.text = getApplicationLevel().getLocalizedString(
                    R.string.login_with_facebook,
                    "login_with_facebook"
                )

                binding.btnSuggestedLogin.icon = getDrawable(R.drawable.ic_logo_fb)
                binding.btnLoginWithFacebook.visibility = View.GONE
                binding.layoutSuggestLogin.visibility = View.VISIBLE
            } else {
                binding.layoutSuggestLogin.visibility = View.GONE
            }
        } else {
            binding.layoutSuggestLogin.visibility = View.GONE
        }
    }

    /**
     * Gets the country code for the number, then asks AppUtils to format the number without it.
     * setupUi uses the result to fill the local-number field.
     */
    private fun formatPhoneNumber(phone: String): String
    {
        val countryCode = AppUtils.getCountryCodeFromNumber(this, phone)
        val phoneNumberWithoutCountryCode: String = AppUtils.getFormattedPhoneNumber(phone, countryCode)
        return phoneNumberWithoutCountryCode
    }

    /**
     * Routes the email option. In the combined layout it goes to account creation or email login.
     * Otherwise sign-up goes to the email OTP screen or account creation, depending on websiteV2.
     * Login goes to the email OTP screen for suggestions or websiteV2, and to plain email login in
     * all other cases. Every route forwards the current extras.
     */
    private fun navigateToLoginOptions() {
        if (phoneLoginMode) {
            if (signUpMode) {
                val createLearnerAccount = Intent(
                    this,
                    CreateNewAccountActivity::class.java
                )
                startActivity(
                    createLearnerAccount.putExtras(
                        intent.extras ?: Bundle()
                    ).putExtra("IS_SIGN_UP", true)
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        EmailPhoneLoginActivity::class.java
                    ).putExtras(intent.extras ?: Bundle())
                        .putExtra("IS_EMAIL_LOGIN", true)
                        .putExtra("IS_SIGN_UP", false)
                )
            }
            return
        }

        if (signUpMode) {
            if (websiteV2Enabled) {
                startActivity(
                    Intent(
                        this,
                        EmailPhoneLoginActivity::class.java
                    ).putExtras(intent.extras ?: Bundle())
                        .putExtra("is_login_with_email_otp", true)
                        .putExtra("is_from_login_page", true)
                )
            } else {
                val createNewAccount =
                    Intent(this, CreateNewAccountActivity::class.java)
                startActivity(createNewAccount.putExtras(intent.extras ?: Bundle()))
            }
        } else if (isSuggestLogin || websiteV2Enabled) {
            startActivity(
                Intent(
                    this,
                    EmailPhoneLoginActivity::class.java
                ).putExtras(intent.extras ?: Bundle())
                    .putExtra("is_login_with_email_otp", true)
                    .putExtra("is_from_login_page", true)
                    .putExtra("SHOW_NAME_FIELD", false)
            )
        } else {
            startActivity(
                Intent(
                    this,
                    EmailPhoneLoginActivity::class.java
                ).putExtras(intent.extras ?: Bundle())
                    .putExtra("IS_EMAIL_LOGIN", true)
            )
        }
    }

    /**
     * Opens the home screen and finishes this one. The tab comes from the first match in this
     * order: explicit goToTab, custom home tab, STORE when a store exists, then the app default.
     * For example, a null goToTab with a store and no custom tab yields STORE.
     */
    private fun goToHome() {
        if (isSocialLogin) {
            // Social sign-ups clear the logged-in-via-login flag and pass IS_SIGN_UP as true. The
            // same flag, isSocialLogin, drives both.
            getSessionUtility().setLoggedInViaLogin(false)
        }

        val intent: Intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(268468224)
        intent.putExtra("IS_FROM_LOGIN_REGISTER", true)
        intent.putExtra("IS_SOCIAL_LOGIN", isSocialLogin)
        intent.putExtra("group", this.loginType)
        intent.putExtra("IS_SIGN_UP", isSocialLogin)

        if (goToTab.equals("ORDER_DETAILS")) {
            // goToTab was read from this intent's extras, so the extras bundle exists whenever
            // ORDER_DETAILS matches, and the !! holds. All order context is forwarded.
            intent.putExtras(this.intent.extras!!)
        }

        if (!goToTab.isNullOrEmpty()) {
            intent.putExtra("GO_TO_TAB", goToTab)
        } else if (getSessionUtility().isCustomHomeTabEnabled()) {
            intent.putExtra("GO_TO_TAB", AppUtils.getCustomHomeTab(this))
        } else {
            if (getSessionUtility().isStoreAvailable()) {
                intent.putExtra("GO_TO_TAB", "STORE")
            } else {
                intent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
            }
        }
        startActivity(intent)
        // Finishing removes the login screen, so back from home does not return here.
        finish()
    }

    private fun checkErrorMessage() {
        // openAccountScreen clears this extra before relaunching, so the dialog shows only on the
        // first display.
        val errorMessage = intent.getStringExtra("ERROR_MESSAGE")
        if (!errorMessage.isNullOrEmpty()) {
            showAlertDialog(
                this,
                getApplicationLevel().getLocalizedString(
                    R.string.error,
                    "error"
                ),
                errorMessage
            )
        }
    }

    /**
     * Builds the Google authentication URL on the organisation base URL, with a redirect back into
     * the app. That redirect returns through onNewIntent. Without a custom-tabs launcher, a toast
     * asks the user to log in by email.
     */
    private fun startGoogleLogin() {
        var url = getSessionUtility().getCustomBaseUrl()!!

        if (!url.startsWith("http")) {
            url = "https://" + getSessionUtility().getCustomBaseUrl()
        }

        url = "$url/t/public/google/authenticate?redirectUri=exampleapp://login.example"
        Log.d(tag, "setClickAndUIListeners: $url")

        val urlBuilder = AppUtils.getCustomTabsIntent(this)
        if (urlBuilder != null) {
            urlBuilder.launchUrl(this, Uri.parse(url))
        } else {
            showShortToast(
                getApplicationLevel().getLocalizedString(
                    R.string.please_login_via_email,
                    "please_login_via_email"
                )
            )
        }
    }

    /**
     * Loads launch extras and session flags into fields and sets preliminary layout visibility. It
     * needs binding and mSession, so it must run after they are set in onCreate and before
     * setupUi, which reads these fields.
     */
    private fun readIntentExtras() {
        // Computed before the other extras are read. disableCountryPicker runs immediately when
        // this mode is on.
        phoneLoginMode = getSessionUtility().getResponseFlag("alternateLoginSupport") && !phoneLoginDisabled
        if (phoneLoginMode) {
            disableCountryPicker()
        }

        singleClickCheckout = intent.getBooleanExtra("IS_SINGLE_CLICK_CHECKOUT", false)
        triggerRegistration = intent.getBooleanExtra("trigger_registration", false)
        intent.getStringExtra("USER_OBJ")?.let {
            userObject = JSONObject(it)
        }

        intent.getStringExtra("PHONE_NUMBER")?.let {
            phoneNumber = it
        }

        websiteV2Enabled = getSessionUtility().getResponseOption("UIConfig", "websiteV2", false)
        goToTab = intent.getStringExtra("GO_TO_TAB")
        signUpMode = intent.getBooleanExtra("IS_SIGN_UP", false)
        // LIVE_SESSIONS hides the normal screen behind a progress bar and starts Google login
        // straight away. The user returns through the Google redirect in onNewIntent.
        val tab: LibraryTab? = goToTab?.let { LibraryTab.valueOf(it) }
        if (tab == LibraryTab.LIVE_SESSIONS) {
            isLiveSession = true
            binding.llTop.visibility = View.INVISIBLE
            binding.llBottom.visibility = View.INVISIBLE
            binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
            loginType = "google"
            startGoogleLogin()
        } else {
            binding.llTop.visibility = View.VISIBLE
            binding.llBottom.visibility = View.VISIBLE
            // A preliminary visibility choice. Either layout flag, outside sign-up, shows the
            // mobile form. setupUi settles the final layout afterwards.
            if (mSession.getResponseFlag("alternateLoginSupport") && !signUpMode) {
                binding.layoutSocialLogin.visibility = View.GONE
                binding.layoutMobileLogin.visibility = View.VISIBLE
            } else if (mSession.getResponseFlag("loginWithOTP") && !signUpMode) {
                binding.layoutSocialLogin.visibility = View.GONE
                binding.layoutMobileLogin.visibility = View.VISIBLE
            } else {
                binding.layoutSocialLogin.visibility = View.VISIBLE
                binding.layoutMobileLogin.visibility = View.GONE
            }
            binding.layoutProgress.progressBarContainer.visibility = View.GONE
        }
        binding.txtTitle.text = getString(R.string.app_name)
        isSuggestLogin = intent.getBooleanExtra("is_suggest_login", false)
        suggestType = intent.getStringExtra("suggest_type")
        isPostPayment = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        emailId = intent.getStringExtra("EMAIL_ID")
        isFirst = intent.getBooleanExtra("IS_FIRST",true)
        cartReady = intent.getStringExtra("IS_CART_READY")
        courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
        goToTab = intent.getStringExtra("GO_TO_TAB")
        bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)
        orgId = getSessionUtility().getOrganisationId()
        // String flags count only when they equal "true" ignoring case. A missing value gives
        // false, because the nullable equals compares null with "true".
        loginWithOtp = getSessionUtility().getResponseString("loginWithOTP").equals("true", true)
        primaryFieldPhone = getSessionUtility().getResponseString("primaryFieldPhone").equals("true", true)
        userMobileVerify = getSessionUtility().getResponseString("userMobileVerify").equals("true", true)

        googleLoginEnabled = getSessionUtility().getResponseFlag("loginWithGoogle")
        kakaoLoginEnabled = getSessionUtility().getResponseFlag("defaultKakaoLoginEnabled")
        facebookLoginEnabled = getSessionUtility().getResponseString("loginWithFb").equals("true", true)

        // Without this registration the Facebook manager stays null, and Facebook taps have no
        // effect.
        if (facebookLoginEnabled) {
            registerFacebookCallback()
        }
    }

    /**
     * When SSO is enabled, passes cart, tab, logout and course context to SSOActivity and
     * finishes. The rest of onCreate still runs on the finishing activity.
     */
    private fun launchSsoIfEnabled() {
        if (getSessionUtility().getResponseFlagOr("ssoEnabled", false)) {
            val ssoRedirectUrl = Intent(this, SSOActivity::class.java)
            ssoRedirectUrl.putExtra("IS_CART_READY", cartReady)
            ssoRedirectUrl.putExtra("GO_TO_TAB", goToTab)
            // The logout URL is sent only when this screen was opened from a logout.
            if (intent.getBooleanExtra("is_logout", false)) {
                ssoRedirectUrl.putExtra("LOGOUT_URL", getSessionUtility().getResponseString("ssoLogoutUrl"))
            }
            if (bookEntityFlag && intent.hasExtra("COURSE_WEB_URL")) {
                ssoRedirectUrl.putExtra("COURSE_WEB_URL", intent.getStringExtra("COURSE_WEB_URL"))
            }
            ssoRedirectUrl.putExtra("URL", getSessionUtility().getResponseString("ssoLoginUrl"))
            startActivity(ssoRedirectUrl)
            finish()
        }
    }

    /**
     * Counts directories exactly two levels below the user's download folder. Files at either
     * level are ignored. For example, course A with three lecture folders and one file, plus
     * course B with two, gives 5.
     */
    private fun countDownloadedFolders(jobFolder: File): Int {
        val courseFolders = jobFolder.listFiles()
        var lectureFoldersTotal = 0
        for (courseFolder in courseFolders) {
            if (courseFolder.isDirectory) {
                val lectures = courseFolder.listFiles()
                for (lecture in lectures) {
                    if (lecture.isDirectory) {
                        lectureFoldersTotal++
                    }
                }
            }
        }
        return lectureFoldersTotal
    }

    /**
     * Email is checked on the trimmed text. Phone is checked after the Indian prefix is stripped,
     * so a valid email wins even if it could also pass as a number. Returns null when neither
     * check passes.
     */
    private fun detectInputType(input: String): String? {
        val trimmedInput = input.trim()

        val normalizedInput = stripIndianPrefix(trimmedInput)

        return when {
            ValidationUtils.isValidEmail(trimmedInput) -> "email"

            ValidationUtils.isValidPhone(normalizedInput) -> "phone"

            else -> null
        }
    }

    /**
     * Removes one leading "+91". Then, if more than 10 characters remain, one leading "91" is
     * removed. For example, "+91919876543210" becomes "919876543210" and then "9876543210". A
     * 10-character "9198765432" is kept as it is.
     */
    private fun stripIndianPrefix(input: String): String {
        val withoutPlus = input.removePrefix("+91")
        return if (withoutPlus.length > 10) withoutPlus.removePrefix("91") else withoutPlus
    }

    /**
     * In the combined layout the picker is locked and cannot change the country. In post-payment
     * flows the input field is locked as well.
     */
    private fun disableCountryPicker() {
        binding.countryCodePicker.isClickable = false
        binding.countryCodePicker.isFocusable = false
        binding.countryCodePicker.isEnabled = false
        if (isPostPayment) {
            binding.editEmailPhone.isEnabled = false
        }
    }

    /**
     * Records which method was picked, under sign-up or login, before routing through
     * navigateToLoginOptions.
     */
    private fun navigateToEmailLogin()
    {
        AnalyticsHelper.trackLoginMethodSelected(if (signUpMode) "sign_up" else "login", "email")
        navigateToLoginOptions()
    }

    /**
     * Clearing the Kakao token matters for the register re-login, which prefers a non-empty Kakao
     * token over the Facebook one. The SDK result arrives through onActivityResult and the
     * registered callback.
     */
    private fun loginWithFacebook() {
        kakaoAccessToken = ""
        this@LoginActivity.loginType = "fb"
        AnalyticsHelper.trackLoginMethodSelected(if (signUpMode) "sign_up" else "login", "facebook")
        facebookLoginManager?.logInWithReadPermissions(
            this@LoginActivity,
            Arrays.asList(facebookPermission)
        )
    }

    /**
     * Clears the Kakao token and records loginType so the browser redirect is handled as Google.
     */
    private fun loginWithGoogle() {
        kakaoAccessToken = ""
        loginType = "google"
        AnalyticsHelper.trackLoginMethodSelected(if (signUpMode) "sign_up" else "login", AnalyticsHelper.googleMethod)
        startGoogleLogin()
    }

    /**
     * Opens Kakao authentication on the organisation base URL, with a redirect back into the app.
     * The path and redirect parameter name differ from startGoogleLogin's. Without a custom-tabs
     * launcher, a toast asks the user to log in by email.
     */
    private fun loginWithKakao() {
        var url = getSessionUtility().getCustomBaseUrl()!!
        if (!url.startsWith("http")) {
            url = "https://" + getSessionUtility().getCustomBaseUrl()
        }
        url =
            "$url/public/kakao/authenticate?redirectUrl=exampleapp://login.example"
        Log.d(tag, "setClickAndUIListeners: $url")
        val urlBuilder = AppUtils.getCustomTabsIntent(this)
        if (urlBuilder != null) {
            urlBuilder.launchUrl(this, Uri.parse(url))
        } else {
            showShortToast(
                getApplicationLevel().getLocalizedString(
                    R.string.please_login_via_email,
                    "please_login_via_email"
                )
            )
        }
    }

    /**
     * Applies only in post-payment flows outside the combined layout. It hides the skip and
     * sign-up links and keeps the terms area's space. The phone button shows only when
     * loginWithOtp, primaryFieldPhone and userMobileVerify are all true; otherwise a post-payment
     * image appears.
     */
    private fun updateVisibilityForPhoneFlow() {
        if (isPostPayment && !phoneLoginMode) {
            binding.llLoginSignup.visibility = View.GONE
            binding.layoutSkip.visibility = View.GONE
            binding.tvTermsPolicy.visibility = View.INVISIBLE
            if (!loginWithOtp || !primaryFieldPhone || !userMobileVerify) {
                binding.btnLoginWithPhone.visibility = View.GONE
                binding.ivPostPayment.visibility = View.VISIBLE
            } else {
                binding.btnLoginWithPhone.visibility = View.VISIBLE
            }

            if (phoneLoginMode && getSessionUtility().getCountryCode() != "IN") {
                binding.btnLoginWithPhone.visibility = View.GONE
            }
        }
    }

    /**
     * Keeps the id token and code in fields, because a later register success or sign-up hand-off
     * resends them. Then it dispatches a SocialLogin, whose result arrives as socialLoginState.
     */
    private fun handleGoogleCredentials(idToken: String?, authorizationCode: String?) {
        loginType = "google"
        googleIdToken = idToken
        authCode = authorizationCode
        viewModel.dispatch(
            LoginAction.SocialLogin(
                loginType = loginType,
                googleIdToken = googleIdToken,
                authCode = authorizationCode,
            )
        )
    }

    /**
     * Same as handleGoogleCredentials, but dispatches the OTP variant, whose result arrives as
     * socialLoginOtpState.
     */
    private fun handleGoogleCredentialsOtp(idToken: String?, authorizationCode: String?) {
        loginType = "google"
        googleIdToken = idToken
        authCode = authorizationCode
        viewModel.dispatch(
            LoginAction.SocialLoginOtp(
                loginType = loginType,
                googleIdToken = googleIdToken,
                authCode = authorizationCode,
            )
        )
    }


    /**
     * The authorization code is sent as the access token and also stored. For new users the social
     * login branch later replaces it with the access token from the response.
     */
    private fun handleKakaoCode(authorizationCode: String?) {
        kakaoAccessToken = authorizationCode
        viewModel.dispatch(
            LoginAction.SocialLogin(
                loginType = loginType,
                accessToken = authorizationCode,
            )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook SDK reports login results only when the callback manager receives the
        // activity result.
        if (facebookCallbackManager != null)
            facebookCallbackManager!!.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Unless the screen belongs to a registration or post-payment flow, back also closes every
     * activity in the task below it.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        hideKeyboard(this)

        if (!triggerRegistration && !isPostPayment) {
            finishAffinity()
        }
    }

    /**
     * Order matters. The session and binding come first, then the picker default, the extras, and
     * the layout. SSO may finish the screen next. Listeners, the error dialog, the terms links and
     * post-payment adjustments follow, and all of these read fields set earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getApplicationLevel().initializeSession()

        mSession = SessionUtility.getInstance(this)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The picker default comes from the session country code before any extras are read, so
        // later steps see it already applied.
        getSessionUtility().getCountryCode()?.let { binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(it) }
        readIntentExtras()
        setupUi()
        launchSsoIfEnabled()
        applyScreenSecurity()
        setupClickListeners()
        checkErrorMessage()
        setupTermsText()
        updateVisibilityForPhoneFlow()

        // A "message" extra is shown once as a snackbar when the screen opens.
        val message = intent.getStringExtra("message")
        if (message != null) {
            SnackbarUtils.showSnackbar(this, binding.txtLoginSignup, message)
        }
    }

    /**
     * Checks several independent state fields one after another. Each non-null field is handled,
     * so one render may act on more than one. Several branches navigate and finish, and the return
     * statements only end the whole render early.
     */
    override fun renderState(viewState: LoginState) {

        val userLoginState = viewState.userLoginState
        if (userLoginState != null) {
            when (userLoginState) {
                is UserState.Success -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    // Gson returns null for an empty payload, and in that case the success branch
                    // does nothing beyond hiding the progress bar.
                    val googleLoginModel: UserModel? =
                        Gson().fromJson(userLoginState.data, UserModel::class.java)

                    if (googleLoginModel != null) {
                        getSessionUtility().setLoginToken(googleLoginModel.loginToken)
                        getSessionUtility().setUserJson(userLoginState.data)
                        AnalyticsHelper.identifyUser()

                        if(!signUpMode){
                            getSessionUtility().setLoggedInViaLogin(true)
                        }

                        // In the combined layout a response with signUp false marks the profile
                        // incomplete. In India it goes to the phone screen to update the profile;
                        // elsewhere it goes to required custom fields. Both forward userObject.
                        if (googleLoginModel.signUp == false && phoneLoginMode) {
                            getSessionUtility().setProfileCompleted(false)
                            if (getSessionUtility().getCountryCode() == "IN") {
                                userObject.put("phoneOTPLoginUnverified", true)

                                startActivity(
                                    Intent(
                                        this,
                                        EmailPhoneLoginActivity::class.java
                                    ).putExtras(intent.extras ?: Bundle())
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", userObject.toString())
                                        .putExtra("IS_SOCIAL_LOGIN", true)
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra(
                                            "PHONE_NUMBER",
                                            userObject.optString("phone", "")
                                        )
                                        .putExtra("SIGN_UP_FIELD_REQUIRED", true)
                                )
                            } else {

                                startActivity(
                                    Intent(
                                        this,
                                        CustomFieldsActivity::class.java
                                    ).putExtras(intent.extras ?: Bundle())
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", userObject.toString())
                                        .putExtra("SIGN_UP_FIELD_REQUIRED", true)
                                )
                            }
                            return
                        }

                        // The activity finishes before the analytics and routing below, and the
                        // later startActivity calls still work from the finishing activity.
                        finish()

                        // When Segment is enabled, identifies the user with email, name, phone and
                        // a formatted timestamp, then tracks user_sign_in with device details.
                        if (getApplicationLevel().isSegmentEnabled()) {
                            Analytics.with(this).identify(
                                getApplicationLevel().getUserId(),
                                Traits().putEmail(getSessionUtility().getEmail2())
                                    .putName(getSessionUtility().getUserJsonString("fname"))
                                    .putPhone(getSessionUtility().getUserJsonString("phone"))
                                    .putCreatedAt(
                                        AppUtils.formatDate(
                                            System.currentTimeMillis(),
                                            "dd/MM/yyyy hh:mm aaa"
                                        )
                                    ), null
                            )

                            Analytics.with(this).track(
                                "user_sign_in", Properties()
                                    .putValue("userId", getApplicationLevel().getUserId())
                                    .putValue(
                                        "createdAt",
                                        AppUtils.formatDate(
                                            System.currentTimeMillis(),
                                            "dd/MM/yyyy hh:mm aaa"
                                        )
                                    )
                                    .putValue(
                                        "deviceCategory",
                                        getSessionUtility().getPrefString("device_category")
                                    )
                                    .putValue("deviceType", "Android")
                            )
                        }

                        // With no stored download path, the root is forced to the hidden
                        // ".Download" form; for example, "/x/Download" becomes "/x/.Download". Any
                        // folder for this user there is deleted, and the paths are reset only if
                        // the deletion succeeds.
                        if (getSessionUtility().getDownloadPath("").isEmpty()) {
                            var root = DownloadPaths.getDownloadDirectory(this)!!
                            if (!root.contains(".Download")) {
                                root = root.replace("Download", ".Download")
                            }
                            val location = "$root/${getApplicationLevel().getUserId()}"
                            val jobFolder = File(location)
                            if (jobFolder.exists() && AppUtils.deleteDirectory(jobFolder)) {
                                getSessionUtility().setDownloadedBooksBasePath(root, "")
                                getSessionUtility().setNewDownloadPath()
                            }
                        } else {
                            // With a stored path, the user's folder is deleted once it holds more
                            // lecture folders than the configured maximum. For example, a maximum
                            // of 50 with 53 folders deletes it.
                            val root = DownloadPaths.getMaxLectureFolders(getSessionUtility())
                            var jobDirectory =
                                getSessionUtility().getDownloadPath("")
                            // Appends the user id unless the stored path already contains it.
                            if (!jobDirectory.contains(getApplicationLevel().getUserId())) {
                                jobDirectory =
                                    getSessionUtility().getDownloadPath("") + "/" +
                                            getApplicationLevel().getUserId()
                            }
                            val jobFolder = File(jobDirectory)
                            if (jobFolder.exists()) {
                                val lectureFoldersTotal = countDownloadedFolders(jobFolder)
                                if (lectureFoldersTotal > root) {
                                    AppUtils.deleteDirectory(jobFolder)
                                }
                            }
                        }

                        // Routing after a user login, in order: live session, course URL, cart
                        // checkout, book entity, home.
                        if (isLiveSession) {

                            var goToOrder = false
                            // For a live-session purchase, a logged-in email that differs from the
                            // payment email goes back to the post-payment screen. A matching email
                            // opens the landing page with the order.
                            if (intent.hasExtra("EMAIL_ID")
                                && intent.getStringExtra("source").equals("livesession")
                            ) {
                                val emailPostPayment = intent.getStringExtra("EMAIL_ID")
                                if (getSessionUtility().getEmail2() != emailPostPayment) {
                                    startActivity(
                                        Intent(
                                            this,
                                            LiveSessionsPostPaymentActivity::class.java
                                        ).putExtras(intent.extras ?: Bundle())
                                            .putExtra("show_bottom_sheet", true)
                                    )
                                    finish()
                                    return
                                } else {
                                    goToOrder = true
                                }
                            }

                            val intent = Intent(
                                this,
                                LiveSessionsLandingPageActivity::class.java
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtra("ITEM_ID", this.intent.getStringExtra("sourceId"))

                            if (goToOrder) {
                                intent.putExtra("show_bottom_sheet", true)
                                intent.putExtra("ORDER_ID", this.intent.getStringExtra("ORDER_ID"))
                            } else {
                                intent.putExtra("trigger_registration", true)
                            }

                            startActivity(intent)
                            finish()
                        } else if(courseWebUrl != null) {
                            val intent = AppUtils.getCourseIntent(this)
                            intent.putExtra("COURSE_WEB_URL", courseWebUrl)
                            startActivity(intent)
                        } else if (cartReady == "true") {
                            startActivity(Intent(this, BillingDetailsActivity::class.java))
                            finish()
                        } else if(bookEntityFlag) {

                            // The activity is already finishing, so this only returns to the
                            // caller.
                            finish()
                        } else {

                            goToHome()
                        }
                    }
                }
                is UserState.Error -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                }
                is UserState.Loading -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
                }
            }
        }


        // The phone login result works like the user login result, but routes to profile
        // completion, the live sessions landing page, or home.
        val phoneLoginState = viewState.phoneLoginState
        if (phoneLoginState != null) {
            when (phoneLoginState) {
                is UserState.Success -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    val phoneLoginModel: UserModel? =
                        Gson().fromJson(phoneLoginState.data, UserModel::class.java)

                    if (phoneLoginModel != null) {

                        getSessionUtility().setLoginToken(phoneLoginModel.loginToken)
                        getSessionUtility().setUserJson(phoneLoginState.data)
                        AnalyticsHelper.identifyUser()

                        // With signUp false and direct sign-up not allowed for the country,
                        // sign-up is marked pending and the profile incomplete. Outside India,
                        // required custom fields are collected. In India this branch only returns,
                        // without navigating.
                        if (phoneLoginModel.signUp == false && !AppUtils.isDirectSignupAllowed(this, getSessionUtility().getCountryCode())) {
                            getSessionUtility().setSignUpPending(true)
                            getSessionUtility().setProfileCompleted(false)
                            if (userObject == null) {
                                userObject = JSONObject()
                            }
                            userObject.put("fname", phoneLoginModel.fname)
                            if (getSessionUtility().getCountryCode() != "IN") {
                                startActivity(
                                    Intent(
                                        this,
                                        CustomFieldsActivity::class.java
                                    ).putExtras(intent.extras ?: Bundle())
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", userObject.toString())
                                        .putExtra("SIGN_UP_FIELD_REQUIRED", true)
                                )
                            }
                            return
                        }

                        // A registration started from live sessions returns to that landing page.
                        // If the intent carries ORDER_ID, the order bottom sheet opens; otherwise
                        // registration continues.
                        if (phoneLoginMode && triggerRegistration) {
                            getSessionUtility().setProfileCompleted(true)
                            val goToOrder = intent.hasExtra("ORDER_ID")
                            val intent =
                                Intent(
                                    this,
                                    LiveSessionsLandingPageActivity::class.java
                                )
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtra("ITEM_ID", this.intent.getStringExtra("sourceId"))

                            if (goToOrder) {
                                intent.putExtra("show_bottom_sheet", true)
                                intent.putExtra("ORDER_ID", this.intent.getStringExtra("ORDER_ID"))
                            } else {
                                intent.putExtra("trigger_registration", true)
                            }

                            startActivity(intent)
                            finish()
                            return
                        }

                        // Uses the same tab order as goToHome, but sends no social extras and
                        // clears any stored redirect item and URL.
                        val intent = Intent(this, HomeActivity::class.java)
                        intent.addFlags(268468224)
                        intent.putExtra("IS_FROM_LOGIN_REGISTER", true)

                        if (!goToTab.isNullOrEmpty()) {
                            intent.putExtra("GO_TO_TAB", goToTab)
                        } else if (getSessionUtility().isCustomHomeTabEnabled()) {
                            intent.putExtra("GO_TO_TAB", AppUtils.getCustomHomeTab(this))
                        } else {
                            if (getSessionUtility().isStoreAvailable()) {
                                intent.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            }
                        }
                        getSessionUtility().setRedirectItemId(null)
                        getSessionUtility().setRedirectUrl(null)
                        startActivity(intent)
                        finish()
                    }
                }
                is UserState.Error -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                }
                UserState.Loading -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
                }
            }
        }


        // After a social user is registered, the login is re-dispatched with the stored
        // credentials. The access token is Kakao's when non-empty and Facebook's otherwise. For
        // example, after Facebook, the Kakao token is "" and the Facebook token is sent.
        val registerState = viewState.registerState
        if (registerState != null) {
            when (registerState) {
                is RegisterState.Success -> {
                    val idToken = registerState.response
                    if (!idToken.isNullOrEmpty() && isSocialLogin) {
                        viewModel.dispatch(
                            LoginAction.SocialLogin(
                                loginType = loginType,
                                userId = facebookUserId,
                                accessToken = if (!kakaoAccessToken.isNullOrEmpty()) kakaoAccessToken
                                else facebookAccessToken,
                                googleIdToken = googleIdToken,
                                authCode = authCode,
                            )
                        )
                    }
                }
                is RegisterState.Loading -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
                }
                is RegisterState.Error -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    showShortToast(registerState.error.message?.takeIf { msg -> msg.isNotEmpty() }
                        ?: getApplicationLevel().getLocalizedString(
                            R.string.somethingwentwrong,
                            "somethingwentwrong"
                        )
                    )
                }
            }
        }


        // Results of the OTP variant of social login, used in the combined layout.
        val socialLoginOtpState = viewState.socialLoginOtpState
        if (socialLoginOtpState != null) {
            when (socialLoginOtpState) {
                is SocialLoginResult.Error -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    val code = socialLoginOtpState.error.code
                    // A Kakao 403 swaps the Kakao button for the email-verification panel. Every
                    // other error shows its message, or a generic one when the message is empty.
                    if (loginType.equals("kakao") && code == 403) {
                        binding.btnLoginWithKakao.visibility = View.GONE
                        binding.llEmailNotVerified.visibility = View.VISIBLE
                    } else {
                        showShortToast(socialLoginOtpState.error.message?.takeIf { message -> message.isNotEmpty() }
                            ?: getApplicationLevel().getLocalizedString(
                                R.string.somethingwentwrong,
                                "somethingwentwrong"
                            ))
                    }
                }
                is SocialLoginResult.Loading -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
                }
                is SocialLoginResult.Success -> {
                    // A completed social login takes this screen out of post-payment handling.
                    isPostPayment = false
                    val loginResponse = socialLoginOtpState.data
                    val googleLoginModel: LoginModel? =
                        Gson().fromJson(loginResponse, LoginModel::class.java)

                    if (googleLoginModel != null) {
                        val loginModel = googleLoginModel
                        if (loginModel.newUser == true) {
                            isSocialLogin = true
                            if (userObject == null) {
                                userObject = JSONObject()
                            }
                            userObject.put("type", loginType)
                            userObject.put("email", getSessionUtility().getOrganisationAlias() + "-" + loginModel.socialEmail)
                            userObject.put("fname", loginModel.fname)
                            userObject.put("group", loginType)

                            val phone = loginModel.phone
                            if (phone != null) {
                                if (phone.length >= 5) {
                                    userObject.put("phone", phone)
                                }
                            } else {
                                userObject.put("phone", "")
                            }

                            userObject.put("password", "")
                            userObject.put("googleIdToken", googleIdToken)
                            userObject.put("authCode", authCode)
                            userObject.put("IS_SIGN_UP", true)

                            // India goes to phone verification. Countries allowing direct sign-up
                            // dispatch EmailLogin with the sign-up parameters. All others collect
                            // custom fields.
                            if (mSession.getCountryCode() == "IN") {
                                binding.layoutProgress.progressBarContainer.visibility = View.GONE
                                userObject.put("phoneOTPLoginUnverified", loginModel.phoneOtpLoginUnverified)
                                startActivity(
                                    Intent(
                                        this,
                                        EmailPhoneLoginActivity::class.java
                                    ).putExtras(intent.extras ?: Bundle())
                                        .putExtra("IS_SOCIAL_LOGIN", true)
                                        .putExtra("IS_VERIFY_PHONE", false)
                                        .putExtra("IS_LOGIN_PHONE_V2", true)
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", userObject.toString())
                                        .putExtra("IS_SIGN_UP", true)
                                        .putExtra("IS_POST_PAYMENT", false)
                                )
                            } else if (AppUtils.isDirectSignupAllowed(this, getSessionUtility().getCountryCode())) {
                                val inputDetails = AppPreferences.addSignupParams(userObject, intent)
                                val sourceValue = inputDetails.toString()

                                viewModel.dispatch(
                                    LoginAction.EmailLogin(sourceValue)
                                )
                            } else {
                                startActivity(
                                    Intent(
                                        this,
                                        CustomFieldsActivity::class.java
                                    ).putExtras(intent.extras ?: Bundle())
                                        .putExtra("IS_SOCIAL_LOGIN", true)
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", userObject.toString())
                                        .putExtra("IS_POST_PAYMENT", false)
                                        .putExtra("IS_SIGN_UP", true)
                                )
                            }
                            return
                        }

                        // An existing user: the provider group, login details and app-level
                        // identity are saved before any verification step.
                        if (!loginType.isNullOrEmpty()) {
                            getSessionUtility().setGroup(loginType)
                        }

                        getSessionUtility().saveLoginDetailsWithGroup(loginModel.email,
                            loginType,
                            loginModel.phone,
                            "",
                            loginModel.userId,
                            loginModel.userToken)

                        getSessionUtility().setEmail2(loginModel.email)
                        getApplicationLevel().setOrgUserId(loginModel.orgUserId)
                        getApplicationLevel().setUserName(loginModel.userName)
                        getApplicationLevel().setUserId(loginModel.userId)
                        getApplicationLevel().setAuthToken(loginModel.userToken)
                        getApplicationLevel().setAvatarUrl(loginModel.avatarUrl)

                        val loginResponseJObj = JSONObject(loginResponse)
                        if (loginResponseJObj.has("downloadedCourses")) {
                            getSessionUtility().setDownloadedCoursesIdCount(loginResponseJObj.getJSONArray("downloadedCourses").toString())
                        }

                        // The response must carry phoneOtpLoginUnverified here, because !! throws
                        // when it is null. Unverified Indian users go to phone verification with
                        // the profile marked incomplete.
                        if (loginModel.phoneOtpLoginUnverified!! && mSession.getCountryCode() == "IN") {
                            binding.layoutProgress.progressBarContainer.visibility = View.GONE
                            val tempMap = JSONObject()
                            tempMap.put("type", loginType)
                            tempMap.put("email", loginModel.email)
                            tempMap.put("fname", loginModel.fname)
                            tempMap.put("group", loginType)

                            val phone = loginModel.phone
                            if (phone != null) {
                                if (phone.length >= 5) {
                                    tempMap.put("phone", phone)
                                }
                            } else {
                                tempMap.put("phone", "")
                            }

                            tempMap.put("password", "")
                            tempMap.put(
                                "phoneOTPLoginUnverified",
                                loginModel.phoneOtpLoginUnverified!!
                            )
                            getSessionUtility().setProfileCompleted(false)
                            startActivity(
                                Intent(
                                    this,
                                    EmailPhoneLoginActivity::class.java
                                ).putExtras(intent.extras ?: Bundle())
                                    .putExtra("IS_SOCIAL_LOGIN", true)
                                    .putExtra("IS_VERIFY_PHONE", false)
                                    .putExtra("UPDATE_PROFILE", true)
                                    .putExtra(
                                        "PHONE_NUMBER",
                                        tempMap.optString("phone", "")
                                    )
                                    .putExtras(intent)
                                    .putExtra("USER_OBJ", tempMap.toString())
                                    .putExtra("IS_SIGN_UP", false)
                                    .putExtra("IS_POST_PAYMENT", false)
                            )
                            return
                        }

                        // Verified users have their account fields written into the shared
                        // userObject.
                        if (loginModel.phoneOtpLoginUnverified == false) {
                            userObject.put("type", loginType)
                            userObject.put("email", loginModel.email)
                            userObject.put("fname", loginModel.fname)
                            userObject.put("group", loginType)
                            val phone = loginModel.phone
                            if (phone != null) {
                                if (phone.length >= 5) {
                                    userObject.put("phone", phone)
                                }
                            } else {
                                userObject.put("phone", "")
                            }

                            userObject.put("password", "")
                            userObject.put("phoneOTPLoginUnverified", loginModel.phoneOtpLoginUnverified!!)
                        }

                        // The push token update runs on the IO dispatcher. The Idle dispatch does
                        // not wait for it.
                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.updateFcmToken(getSessionUtility().getFcmPushToken())
                        }
                        viewModel.dispatch(LoginAction.Idle)
                    }
                }
            }
        }


        // Results of the standard social login, used outside the combined layout.
        val socialLoginState = viewState.socialLoginState
        if (socialLoginState != null) {
            when (socialLoginState) {
                is SocialLoginResult.Success -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    val loginResponse = socialLoginState.data
                    val googleLoginModel: LoginModel? =
                        Gson().fromJson(loginResponse, LoginModel::class.java)

                    if (googleLoginModel != null) {
                        val loginModel = googleLoginModel
                        // When phone is the primary field, a new social user goes to phone
                        // verification with provider credentials attached. Kakao is chosen by
                        // loginType; Facebook is chosen by the intent's "group" extra; anything
                        // else gets the Google token and code.
                        if (primaryFieldPhone && loginModel.newUser == true) {
                            isSocialLogin = true
                            val tempMap = JSONObject()
                            tempMap.put("type", loginType)
                            tempMap.put("email", getSessionUtility().getOrganisationAlias() + "-" + loginModel.socialEmail)
                            tempMap.put("fname", loginModel.fname)
                            tempMap.put("group", loginType)
                            val phone = loginModel.phone
                            if (phone != null) {
                                if (phone.length >= 5) {
                                    tempMap.put("phone", phone)
                                }
                            } else {
                                tempMap.put("phone", "")
                            }

                            tempMap.put("password", "")
                            tempMap.put("googleIdToken", googleIdToken)
                            tempMap.put("authCode", authCode)
                            tempMap.put("IS_SIGN_UP", true)
                            tempMap.put("phoneOTPLoginUnverified", loginModel.phoneOtpLoginUnverified)

                            if (loginType.equals("kakao")) {
                                kakaoAccessToken = loginModel.accessToken
                                tempMap.put("accessToken", kakaoAccessToken)
                            } else if (intent.getStringExtra("group") == "fb") {
                                tempMap.put("accessToken", facebookAccessToken)
                                tempMap.put("userID", facebookUserId)
                            } else {
                                tempMap.put("id_token", googleIdToken)
                                tempMap.put("auth_code", authCode)
                            }

                            startActivity(
                                Intent(
                                    this,
                                    EmailPhoneLoginActivity::class.java
                                ).putExtras(intent.extras ?: Bundle())
                                    .putExtra("IS_SIGN_UP", true)
                                    .putExtra("IS_SOCIAL_LOGIN", true)
                                    .putExtra("IS_VERIFY_PHONE", false)
                                    .putExtras(intent)
                                    .putExtra("USER_OBJ", tempMap.toString())
                            )

                            return
                        }

                        // Other new users first complete required profile fields, or a custom
                        // sign-up, in CustomFieldsActivity, unless this is a live session.
                        // Otherwise the provider payload is sent directly as SignupWithSource.
                        if (loginModel.newUser == true) {
                            val orgJobj: JSONObject = getSessionUtility().getOrganisationResponse()
                            val orgModel = Gson().fromJson(orgJobj.toString(), OrgModel::class.java)
                            // Keeps only profile fields marked required. An organisation without
                            // such fields, and without custom sign-up, skips CustomFieldsActivity.
                            val customFieldList = orgModel?.userProfileFields?.filter { field ->
                                field.required == true
                            }

                            if ((customFieldList != null && customFieldList.isNotEmpty()) || getSessionUtility().isCustomSignupEnabled()) {
                                if (!isLiveSession) {
                                    val intent = Intent(this, CustomFieldsActivity::class.java)
                                    intent.putExtra("IS_SOCIAL_LOGIN", true)
                                    intent.putExtra("IS_SIGN_UP", true)

                                    intent.addFlags(268468224)
                                    intent.putExtra("group", loginType)
                                    intent.putExtra("FNAME", loginModel.fname)
                                    intent.putExtra("EMAIL_ID", loginModel.socialEmail)

                                    if (loginType == "fb") {
                                        intent.putExtra("userID", facebookUserId)
                                        intent.putExtra("accessToken", facebookAccessToken)
                                    } else if (loginType == "kakao") {
                                        intent.putExtra("accessToken", kakaoAccessToken)
                                    } else {
                                        intent.putExtra("id_token", googleIdToken)
                                        intent.putExtra("auth_code", authCode)
                                    }

                                    startActivity(intent)
                                    finish()

                                    return
                                }
                            }

                            isSocialLogin = true
                            val tempMap = JSONObject()
                            tempMap.put("type", loginType)
                            tempMap.put("email", getSessionUtility().getOrganisationAlias() + "-" + loginModel.socialEmail)
                            tempMap.put("fname", loginModel.fname)
                            tempMap.put("group", loginType)

                            if (loginType.equals("kakao")) {
                                kakaoAccessToken = loginModel.accessToken
                                tempMap.put("accessToken", kakaoAccessToken)
                            } else if (intent.getStringExtra("group") == "fb") {
                                tempMap.put("accessToken", facebookAccessToken)
                                tempMap.put("userID", facebookUserId)
                            } else {
                                tempMap.put("id_token", googleIdToken)
                                tempMap.put("auth_code", authCode)
                            }
                            val inputDetails = AppPreferences.addSignupParams(tempMap, intent)
                            val sourceValue = inputDetails.toString()

                            viewModel.dispatch(
                                LoginAction.SignupWithSource(sourceValue)
                            )

                            return
                        }

                        // Login completion is tracked only for returning users, and reported as a
                        // sign-up when the screen is in sign-up mode.
                        if (!isSocialLogin) {
                            if (loginType.equals("google")) {
                                AnalyticsHelper.trackLoginCompleted(
                                    AnalyticsHelper.googleMethod,
                                    if (signUpMode) "sign_up" else null
                                )
                            } else if (loginType.equals("fb")) {
                                AnalyticsHelper.trackLoginCompleted(
                                    "facebook",
                                    if (signUpMode) "sign_up" else null
                                )
                            } else if (loginType.equals("kakao")) {
                                AnalyticsHelper.trackLoginCompleted(
                                    "kakao",
                                    if (signUpMode) "sign_up" else null
                                )
                            }
                        }

                        if (!loginType.isNullOrEmpty()) {
                            getSessionUtility().setGroup(loginType)
                        }

                        getSessionUtility().saveLoginDetailsWithGroup(loginModel.email,
                            loginType,
                            loginModel.phone,
                            "",
                            loginModel.userId,
                            loginModel.userToken)

                        getSessionUtility().setEmail2(loginModel.email)
                        getApplicationLevel().setOrgUserId(loginModel.orgUserId)
                        getApplicationLevel().setUserName(loginModel.userName)
                        getApplicationLevel().setUserId(loginModel.userId)
                        getApplicationLevel().setAuthToken(loginModel.userToken)
                        getApplicationLevel().setAvatarUrl(loginModel.avatarUrl)

                        val loginResponseJObj = JSONObject(loginResponse)
                        if (loginResponseJObj.has("downloadedCourses")) {
                            getSessionUtility().setDownloadedCoursesIdCount(loginResponseJObj.getJSONArray("downloadedCourses").toString())
                        }

                        // Social logins still need phone verification when phone is the primary field
                        if (primaryFieldPhone) {
                            // The same !! precondition applies: the flag must be present.
                            // Unverified users leave for phone verification before the push token
                            // update and the SocialLoginDone dispatch.
                            if (loginModel.phoneOtpLoginUnverified!!) {
                                val tempMap = JSONObject()
                                tempMap.put("type", loginType)
                                tempMap.put("email", getSessionUtility().getOrganisationAlias() + "-" + loginModel.socialEmail)
                                tempMap.put("fname", loginModel.fname)
                                tempMap.put("group", loginType)
                                val phone = loginModel.phone
                                if (phone != null) {
                                    if (phone.length >= 5) {
                                        tempMap.put("phone", phone)
                                    }
                                } else {
                                    tempMap.put("phone", "")
                                }

                                tempMap.put("password", "")
                                tempMap.put("phoneOTPLoginUnverified", loginModel.phoneOtpLoginUnverified!!)
                                getSessionUtility().setProfileCompleted(false)

                                startActivity(
                                    Intent(
                                        this,
                                        EmailPhoneLoginActivity::class.java
                                    ).putExtras(intent.extras ?: Bundle())
                                        .putExtra("IS_SIGN_UP", false)
                                        .putExtra("IS_SOCIAL_LOGIN", true)
                                        .putExtra("IS_VERIFY_PHONE", false)
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", tempMap.toString())
                                )

                                return
                            }
                        }

                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.updateFcmToken(getSessionUtility().getFcmPushToken())
                        }
                        // Reached only by existing users who need no phone step.
                        viewModel.dispatch(LoginAction.SocialLoginDone)
                    }
                }
                is SocialLoginResult.Loading -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
                }
                is SocialLoginResult.Error -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    val code = socialLoginState.error.code
                    if (loginType.equals("kakao") && code == 403) {
                        binding.btnLoginWithKakao.visibility = View.GONE
                        binding.llEmailNotVerified.visibility = View.VISIBLE
                    } else {
                        showShortToast(
                            socialLoginState.error.message?.takeIf { message -> message.isNotEmpty() }
                                ?: getApplicationLevel().getLocalizedString(
                                    R.string.somethingwentwrong,
                                    "somethingwentwrong"
                                )
                        )
                    }
                }
            }
        }


        // Handles the OTP request. A response with success false shows its message in place of the
        // title. Otherwise the next screen depends on the input type and the flow the server
        // returns.
        val otpState = viewState.otpState
        if (otpState != null) {
            when (otpState) {
                is PhoneOtpState.Success -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    val phoneOtpModel = otpState.data
                    if(phoneOtpModel.success == false) {
                        binding.tvMobileLoginTitleError.text = phoneOtpModel.message
                        binding.tvMobileLoginTitleError.visibility = View.VISIBLE
                        binding.tvMobileLoginTitle.visibility = View.GONE
                    } else if(inputType == "phone") {
                        startActivity(
                            Intent(
                                this,
                                EmailPhoneLoginActivity::class.java
                            ).putExtras(intent)
                                .putExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW", phoneNumber)
                                .putExtra("IS_POST_PAYMENT", isPostPayment)
                                .putExtra("IS_SIGN_UP", phoneOtpModel.flow == "signup")
                                .putExtra("INPUT_TYPE", inputType)
                                .putExtra("FLOW_TYPE", phoneOtpModel.flow)
                        )
                    } else if (phoneOtpModel.flow == "signup" && getSessionUtility().getResponseFlag("alternateLoginSupport")) {
                        val createAccountIntent = Intent(this, CreateNewAccountActivity::class.java)
                        startActivity(
                            createAccountIntent.putExtras(intent.extras ?: Bundle())
                                .putExtra("IS_SIGN_UP", true)
                                .putExtra("EMAIL_ID", binding.editEmailPhone.text.toString().trim())
                                .putExtra("INPUT_TYPE", inputType)
                                .putExtra("FLOW_TYPE", phoneOtpModel.flow)
                        )
                    } else if (getSessionUtility().getResponseFlag("alternateLoginSupport")) {
                        val emailLoginActivity = Intent(this, EmailPhoneLoginActivity::class.java)
                            .putExtras(intent)
                            .putExtra("IS_POST_PAYMENT", isPostPayment)
                            .putExtra("IS_SIGN_UP", false)
                            .putExtra("IS_EMAIL_LOGIN", true)
                        startActivity(
                            emailLoginActivity
                                .putExtra("EMAIL_ID", binding.editEmailPhone.text.toString().trim())
                                .putExtra("INPUT_TYPE", inputType)
                                .putExtra("FLOW_TYPE", phoneOtpModel.flow)
                        )
                    } else {
                        val emailLoginActivity = Intent(this, EmailPhoneLoginActivity::class.java)
                        startActivity(
                            emailLoginActivity.putExtra(
                                "MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW",
                                binding.countryCodePicker.selectedCountryCodeWithPlus + binding.editProfilePhone.text
                            )
                        )
                    }
                }
                is PhoneOtpState.Loading -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
                }
                is PhoneOtpState.Error -> {
                    Log.d(tag, "renderViewState: ${otpState.error}")
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    // A 408 timeout is tracked and shown as a toast. Other errors use the general
                    // error display.
                    if (otpState.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.otpRequestTimeout)
                        showShortToast(otpState.error?.message)
                        return
                    }
                    showError(
                        this,
                        otpState.error?.message
                    )
                }
            }
        }


        // When a sign-up succeeds, the Google credentials saved in userObject are sent through the
        // OTP variant of social login. Both keys must be present in userObject, because getString
        // throws JSONException otherwise.
        val signupState = viewState.signupState
        if (signupState != null) {
            when (signupState) {
                is GoogleState.Error -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.GONE
                    showShortToast(signupState.error.message?.takeIf { message -> message.isNotEmpty() }
                        ?: getApplicationLevel().getLocalizedString(
                            R.string.somethingwentwrong,
                            "somethingwentwrong"
                        ))
                }
                is GoogleState.Loading -> {
                    binding.layoutProgress.progressBarContainer.visibility = View.VISIBLE
                }
                is GoogleState.Success -> {
                    val googleIdToken = userObject.getString("googleIdToken").toString()
                    val authCode = userObject.getString("authCode").toString()
                    viewModel.dispatch(
                        LoginAction.SocialLoginOtp(
                            loginType = "google",
                            userId = null,
                            accessToken = null,
                            googleIdToken = googleIdToken,
                            authCode = authCode,
                        )
                    )
                }
            }
        }
    }

    /**
     * Switches between login and sign-up by relaunching this activity with its own intent. It
     * clears ERROR_MESSAGE so the dialog does not repeat and sets IS_SIGN_UP. It also flips
     * IS_FIRST, so the animation alternates: a first launch with isFirst true relaunches with
     * false and slides forward, and the next toggle slides in reverse.
     */
    private fun openAccountScreen(isSignUp: Boolean) {
        if (isSignUp) {
            AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.signUpClick)
        } else {
            AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.loginClick)
        }

        val intent = this.intent
        intent.putExtra("ERROR_MESSAGE", "")
        intent.putExtra("IS_SIGN_UP", isSignUp)
        intent.putExtra("IS_FIRST", !isFirst)
        // Finishing before starting replaces this screen instead of stacking a second copy.
        finish()
        startActivity(intent)

        if (isFirst) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        } else {
            overridePendingTransition(R.anim.reverse_slide_in, R.anim.reverse_slide_out)
        }
    }
}
