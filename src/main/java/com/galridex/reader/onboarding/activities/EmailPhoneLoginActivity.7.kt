package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.google.gson.Gson
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CommonUtils
import com.galridex.reader.utility.DownloadPaths
import com.galridex.reader.utility.GeneralUtility
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import onboardingmvi.AuthState
import onboardingmvi.EmailOtpSignInState
import onboardingmvi.EmailOtpState
import data.remote.EmailPhoneLoginViewModel
import onboardingmvi.EmailVerifyState
import data.remote.LoginAction
import data.remote.LoginState
import onboardingmvi.OtpInputState
import onboardingmvi.OtpRequestState
import onboardingmvi.OtpSendState
import onboardingmvi.PhoneVerifyState
import onboardingmvi.ResetPasswordState
import onboardingmvi.ResultState
import onboardingmvi.SocialSignInState
import onboardingmvi.VerifyState
import org.json.JSONObject
import resources.StringRes

class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    override fun renderState(viewState: LoginState) {
        // -------- Login Result --------
        viewState.loginResult?.let { result ->
            when (result) {
                is AuthState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is AuthState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val loginData = Gson().fromJson(result.data, UserModel::class.java)
                    if (loginData != null) {
                        sessionUtility.loginToken = loginData.loginToken
                        if (isAccountFlow) {
                            sessionUtility.email2 = loginData.email
                        }
                        sessionUtility.userJson = result.data
                        if (emailLogin) {
                            AnalyticsHelper.trackLogin("email")
                        }
                        if (isLoginFlow) {
                            AnalyticsHelper.trackLogin("phone_num")
                        }
                        finish()

                        // Segment Analytics
                        if (applicationLevel.isLoggedIn) {
                            Analytics.with(this).identify(
                                applicationLevel.userId,
                                Traits().putEmail(sessionUtility.emailWithoutOrgPrefix)
                                    .putName(sessionUtility.getUserJsonString("fname"))
                                    .putPhone(sessionUtility.getUserJsonString("phone"))
                                    .putCreatedAt(AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")),
                                null
                            )
                            Analytics.with(this).track(
                                "user_sign_in",
                                Properties().putValue("userId", applicationLevel.userId)
                                    .putValue("createdAt", AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa"))
                                    .putValue("deviceCategory", sessionUtility.getPrefString("device_category"))
                                    .putValue("deviceType", "Android")
                            )
                        }

                        // Download path handling
                        val register = sessionUtility.getDownloadPath("")
                        if (register.isEmpty()) {
                            var downloadPath = DownloadPaths.getBasePath(this)
                            if (!downloadPath.endsWith(".Download")) {
                                downloadPath = downloadPath.replace("Download", ".Download")
                            }
                            val userBooksPath = "$downloadPath/${applicationLevel.userId}"
                            val userBooksFolder = File(userBooksPath)
                            if (userBooksFolder.exists()) {
                                if (AppUtils.deleteFolder(userBooksFolder)) {
                                    sessionUtility.setDownloadedBooksBasePath(downloadPath, "")
                                    sessionUtility.setNewDownloadPath()
                                }
                            }
                        } else {
                            val bookSize = DownloadPaths.getSizeThreshold(sessionUtility)
                            var userBooksPath = sessionUtility.getDownloadPath("")
                            if (!userBooksPath.endsWith(applicationLevel.userId)) {
                                userBooksPath = sessionUtility.getDownloadPath("") + '/' + applicationLevel.userId
                            }
                            val userBooksFolder = File(userBooksPath)
                            if (userBooksFolder.exists()) {
                                if (AppUtils.folderSize(userBooksFolder) > bookSize) {
                                    AppUtils.deleteFolder(userBooksFolder)
                                }
                            }
                        }

                        // Navigation logic
                        if (isLinkFlow && !isFromLoginPage && emailLocked) {
                            val intent3 = Intent(this, HomeActivity::class.java)
                            intent3.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent3.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            if (goToTab.isNullOrEmpty().not()) {
                                intent3.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility.isStoreAvailable) {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getStoreTab(this))
                            } else if (sessionUtility.isPublisherStore) {
                                intent3.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this))
                            }
                            sessionUtility.postCheckoutUserJson = null
                            sessionUtility.postCheckoutBundle = null
                            startActivity(intent3)
                            finish()
                        } else if (isLinkFlow && !isFromLoginPage) {
                            val isOrderFlow = intent.hasExtra("ORDER_ID")
                            val intent2 = Intent(this, LiveSessionsLandingPageActivity::class.java)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent2.putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
                            if (isOrderFlow) {
                                intent2.putExtra("show_bottom_sheet", true)
                                intent2.putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                            } else {
                                intent2.putExtra("trigger_registration", true)
                            }
                            startActivity(intent2)
                            finish()
                        } else if (courseWebUrl != null) {
                            val intent6 = AppUtils.newWebIntent(this)
                            intent6.putExtra("COURSE_WEB_URL", courseWebUrl)
                            startActivity(intent6)
                        } else if (billingRedirectFlag == "true") {
                            startActivity(Intent(this, BillingDetailsActivity::class.java))
                            finish()
                        } else if (bookEntityFlag) {
                            finish()
                        } else {
                            val intent3 = Intent(this, HomeActivity::class.java)
                            intent3.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent3.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            if (goToTab == "ORDER_DETAILS") {
                                intent3.putExtras(intent.extras!!)
                            }
                            if (goToTab.isNullOrEmpty().not()) {
                                intent3.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility.isStoreAvailable) {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getStoreTab(this))
                            } else if (sessionUtility.isPublisherStore) {
                                intent3.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this))
                            }
                            sessionUtility.loggedIn = true
                            startActivity(intent3)
                            finish()
                        }
                    }
                }
                is AuthState.Error -> binding.progressLayout.progressBar.visibility = View.GONE
            }
        }

        // -------- Login Response --------
        viewState.loginResponse?.let { result ->
            when (result) {
                is ResultState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is ResultState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val responseModel = Gson().fromJson(result.data, LoginModel::class.java)
                    if(responseModel != null) {
                        applicationLevel.userId = responseModel.userId
                        applicationLevel.userName = responseModel.userName
                        applicationLevel.groupId = responseModel.groupId
                        applicationLevel.setUserPhone(responseModel.userPhone)
                        applicationLevel.setAvatarUrl(responseModel.avatarUrl)
                        AnalyticsHelper.resetSession()

                        if (isSocialLogin) {
                            sessionUtility.userRegistrationMode = "google"
                            sessionUtility.saveLoginDetailsWithGroup(responseModel.email, "google", responseModel.loginToken, "", responseModel.userName, responseModel.groupId)
                            sessionUtility.email2 = responseModel.email

                            val downloadedCourses = JSONObject(result.data)
                            if (downloadedCourses.has("downloadedCourses")) {
                                sessionUtility.downloadedCoursesIdCount = downloadedCourses.getJSONArray("downloadedCourses").toString()
                            }

                        } else {
                            if (!isPasswordMode && phoneNumber.isNullOrEmpty().not() && emailLogin) {
                                sessionUtility.email2 = responseModel.email
                                phoneNumber = responseModel.loginToken
                                sessionUtility.saveLoginDetails(
                                    responseModel.email,
                                    binding.edtPassword.text.toString(),
                                    responseModel.loginToken,
                                    "",
                                    responseModel.userName,
                                    responseModel.groupId
                                )
                            } else {
                                sessionUtility.saveLoginDetailsWithGroup(
                                    responseModel.email,
                                    "otp",
                                    responseModel.loginToken,
                                    "",
                                    responseModel.userName,
                                    responseModel.groupId
                                )
                            }
                        }

                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                        }
                        viewModel.dispatch(LoginAction.Proceed)
                    }
                }
                is ResultState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val error = result.error
                    if (error.statusCode == 403 && error.body != null && error.body?.code == 100 &&
                        (error.body?.type == "emailOtp" || error.body?.type == "google")
                    ) {
                        val loginIntent = Intent(this, LoginActivity::class.java)
                        loginIntent.putExtras(intent.extras ?: Bundle())
                        loginIntent.putExtra("is_suggest_login", true)
                        loginIntent.putExtra("suggest_type", error.body?.type)
                        startActivity(loginIntent)
                        CommonUtils.showShortToast(error.body?.message)
                        finish()
                    } else {
                        showErrorMessage(error.message.toString())
                    }
                }
            }
        }

        // -------- Sign-up Result --------
        viewState.signUpResult?.let { result ->
            when (result) {
                is AuthState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is AuthState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val userData = Gson().fromJson(result.data, UserModel::class.java)
                    if (userData != null) {
                        sessionUtility.loginToken = userData.loginToken
                        sessionUtility.userJson = result.data
                        AnalyticsHelper.resetSession()
                        sessionUtility.email2 = userData.email
                        if (userData.dummyEmail == true) {
                            sessionUtility.loggedIn = false
                            sessionUtility.setDummyEmail(true)
                            hasDummyEmail = true
                            if (userData.signUp == false) {
                                isRegistered = true
                                sessionUtility.setSignupFieldRequired(true)
                            }
                            if (userJson == null) {
                                userJson = JSONObject()
                            }
                            userJson!!.put("fname", userData.fname)
                            if (sessionUtility.userCountryCode == "IN") {
                                val newIntent = Intent(this, CreateNewAccountActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtra("PHONE_NUMBER", phoneNumber)
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            }
                            return
                        }
                        if (userData.signUp == false && !AppUtils.isCountryAllowed(this, sessionUtility.userCountryCode)) {
                            isRegistered = true
                            sessionUtility.setSignupFieldRequired(true)
                            sessionUtility.loggedIn = false
                            if (userJson == null) {
                                userJson = JSONObject()
                            }
                            userJson!!.put("fname", userData.fname)
                            if (sessionUtility.userCountryCode == "IN") {
                                val newIntent = Intent(this, CreateNewAccountActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtra("PHONE_NUMBER", phoneNumber)
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            } else {
                                val newIntent = Intent(this, CreateNewAccountActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            }
                            return
                        }
                        if (isAccountFlow && isLiveSessionFlow) {
                            sessionUtility.loggedIn = true
                            val isOrderFlow = intent.hasExtra("ORDER_ID")
                            val intent2 = Intent(this, LiveSessionsLandingPageActivity::class.java)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent2.putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
                            if (isOrderFlow) {
                                intent2.putExtra("show_bottom_sheet", true)
                                intent2.putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                            } else {
                                intent2.putExtra("trigger_registration", true)
                            }
                            startActivity(intent2)
                            finish()
                        } else {
                            val intent3 = Intent(this, HomeActivity::class.java)
                            intent3.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent3.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            sessionUtility.loggedIn = true
                            if (goToTab.isNullOrEmpty().not()) {
                                intent3.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility.isStoreAvailable) {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getStoreTab(this))
                            } else if (sessionUtility.isPublisherStore) {
                                intent3.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this))
                            }
                            sessionUtility.postCheckoutUserJson = null
                            sessionUtility.postCheckoutBundle = null
                            startActivity(intent3)
                            finish()
                        }
                    }
                }
                is AuthState.Error -> binding.progressLayout.progressBar.visibility = View.GONE
            }
        }

        // -------- Login Model State --------
        viewState.loginModelState?.let { result ->
            when (result) {
                is ResultState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is ResultState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val loginData = Gson().fromJson(result.data, LoginModel::class.java)
                    if (loginData != null) {
                        applicationLevel.userId= loginData.userId
                        applicationLevel.userName = loginData.userName
                        applicationLevel.groupId = loginData.groupId
                        applicationLevel.setUserPhone(loginData.userPhone)
                        applicationLevel.setAvatarUrl(loginData.avatarUrl)
                        AnalyticsHelper.resetSession()
                        sessionUtility.email2 = loginData.email
                        sessionUtility.saveLoginDetails(loginData.email, binding.edtPassword.text.toString(), loginData.loginToken, "", loginData.userName, loginData.groupId)

                        if (loginData.isNewUser == true && sessionUtility.userCountryCode == "IN") {
                            isOtpVerification = true
                            phoneNumber = loginData.loginToken
                            startPhoneOtpFlow()
                            emailLogin = true
                            isFirstRnFlag = true
                            sessionUtility.loggedIn = false
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Proceed)
                        }
                    }
                }
                is ResultState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val error = result.error
                    if (error.statusCode == 403 && error.body != null && error.body?.code == 100 &&
                        (error.body?.type == "emailOtp" || error.body?.type == "google")
                    ) {
                        CommonUtils.showShortToast(error.body?.message)
                    } else {
                        showErrorMessage(error.message.toString())
                    }
                }
            }
        }

        // -------- Google Login Result --------
        viewState.googleLoginResult?.let { result ->
            when (result) {
                is ResultState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is ResultState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val responseModel = Gson().fromJson(result.data, LoginModel::class.java)
                    if (responseModel != null) {
                        applicationLevel.userId = responseModel.userId
                        applicationLevel.userName = responseModel.userName
                        applicationLevel.groupId = responseModel.groupId
                        applicationLevel.setUserPhone(responseModel.userPhone)
                        applicationLevel.setAvatarUrl(responseModel.avatarUrl)
                        AnalyticsHelper.resetSession()

                        if (isAutoFillEnabled && isSocialLogin) {
                            sessionUtility.userRegistrationMode = "google"
                            sessionUtility.saveLoginDetailsWithGroup(responseModel.email, "google", responseModel.loginToken, "", responseModel.userName, responseModel.groupId)
                            sessionUtility.email2 = responseModel.email

                            val downloadedCourses = JSONObject(result.data)
                            if (downloadedCourses.has("downloadedCourses")) {
                                sessionUtility.downloadedCoursesIdCount = downloadedCourses.getJSONArray("downloadedCourses").toString()
                            }

                        } else {
                            sessionUtility.email2 = responseModel.email
                            if (isManualFlow || isLoginFlow || phoneNumber.isNullOrEmpty().not()) {
                                sessionUtility.saveLoginDetailsWithGroup(
                                    responseModel.email,
                                    "otp",
                                    responseModel.loginToken,
                                    "",
                                    responseModel.userName,
                                    responseModel.groupId
                                )
                            } else {
                                sessionUtility.saveLoginDetails(
                                    responseModel.email,
                                    binding.edtPassword.text.toString(),
                                    responseModel.loginToken,
                                    "",
                                    responseModel.userName,
                                    responseModel.groupId
                                )
                            }
                        }


                        if (responseModel.isNewUser != null && responseModel.isNewUser == true) {
                            startPhoneOtpFlow()
                            emailLogin = true
                            isFirstRnFlag = true
                            sessionUtility.loggedIn = false
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Resend)
                        }
                    }
                }
                is ResultState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val error = result.error
                    if (error.statusCode == 403 && error.body != null && error.body?.code == 100 &&
                        (error.body?.type == "emailOtp" || error.body?.type == "google")
                    ) {
                        val loginIntent = Intent(this, LoginActivity::class.java)
                        loginIntent.putExtras(intent.extras ?: Bundle())
                        loginIntent.putExtra("is_suggest_login", true)
                        loginIntent.putExtra("suggest_type", error.body?.type)
                        startActivity(loginIntent)
                        CommonUtils.showShortToast(error.body?.message)
                        finish()
                    } else {
                        showErrorMessage(error.message.toString())
                    }
                }
            }
        }

        viewState.resetPasswordState?.let { resetState ->
            when (resetState) {
                is ResetPasswordState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE

                is ResetPasswordState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    Log.d(logTag, "renderViewState: ${resetState.data}")

                    if (resetState.data?.message.isNullOrEmpty()) {
                        resetState.data?.message = applicationLevel.getFormattedString(
                            StringRes.reset_password_success_msg,
                            "reset_password_success_msg",
                            binding.edtEmail.text.toString().trim()
                        )
                    }

                    if (!this@EmailPhoneLoginActivity.isFinishing) {
                        CommonUtils.showAlertDialog(
                            this@EmailPhoneLoginActivity,
                            applicationLevel.getLocalizedString(
                                StringRes.reset_password,
                                "reset_password"
                            ),
                            resetState.data?.message
                        )
                    } else {
                        CommonUtils.showLongToast(resetState.data?.message)
                    }
                }

                is ResetPasswordState.Error -> {
                    Log.d(logTag, "renderViewState: ${resetState.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showErrorMessage(resetState.error?.message.toString())
                }
            }
        }


        // -------- Phone Verification --------
        viewState.verifyState?.let {
            when (it) {
                is VerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    sessionUtility.email2 = userJson!!.optString("email")
                    if (isAccountFlow && emailLocked && needsPermissionPrompt() && sessionUtility.userCountryCode == "IN") {
                        val intent = Intent(this, CreateNewAccountActivity::class.java)
                        startActivity(
                            intent.putExtras(this.intent.extras ?: Bundle())
                                .putExtra("PHONE_NUMBER", phoneNumber)
                        )
                    } else if (needsPermissionPrompt() && isAccountFlow && emailLocked) {
                        userJson!!.put("phone", phoneNumber)
                        val newIntent = Intent(this, CustomFieldsActivity::class.java)
                        startActivity(
                            newIntent.putExtras(intent.extras ?: Bundle())
                                .putExtras(intent)
                                .putExtra("USER_OBJ", userJson.toString())
                                .putExtra("SIGN_UP_FIELD_REQUIRED", isRegistered)
                        )
                    } else {
                        if (isRegistered && AppUtils.isCountryAllowed(this, sessionUtility.userCountryCode)) {
                            sessionUtility.setSignupFieldRequired(false)
                        }
                        if (hasDummyEmail || (isRegistered && isSocialLogin)) {
                            viewModel.dispatch(LoginAction.Proceed)
                            CommonUtils.hideKeyboard(this)
                        } else if (isAccountFlow && isSocialLogin) {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Proceed)
                            CommonUtils.hideKeyboard(this)
                        } else if (isAccountFlow && (isManualFlow || isOtpEnabled) && !emailLocked) {
                            sessionUtility.loggedIn = true
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Resend)
                            CommonUtils.hideKeyboard(this)
                        } else if ((isAutoFillEnabled && isFirstRnFlag && (!isPasswordMode || isEmailVerified || isSocialLogin)) ||
                            (isAccountFlow && emailLocked && isOtpVerification)
                        ) {
                            sessionUtility.loggedIn = true
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Proceed)
                            CommonUtils.hideKeyboard(this)
                        } else {
                            sessionUtility.putUserJsonBoolean("phoneVerified", true)
                            sessionUtility.putUserJsonString(
                                "phone",
                                binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim()
                            )
                            CommonUtils.showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.phone_verified_successfully,
                                    "phone_verified_successfully"
                                )
                            )
                            CommonUtils.hideKeyboard(this)
                            finish()
                        }
                    }
                }
                is VerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showErrorMessage(it.error?.message.toString())
                }
            }
        }

        // -------- OTP Send State --------
        viewState.otpSendState?.let {
            when (it) {
                is OtpSendState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpSendState.Success -> {
                    val phone1 = phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.data.success == true) {
                        if (isAccountFlow) {
                            navigateToEmailVerification()
                        } else {
                            binding.progressLayout.progressBar.visibility = View.GONE
                            binding.loginOptionsLayout.visibility = View.GONE
                            binding.phoneLayout.visibility = View.GONE
                            binding.emailLayout.visibility = View.GONE
                            binding.passwordLayout.visibility = View.GONE
                            binding.alternateLoginLayout.visibility = View.GONE

                            when {
                                !lastError.isNullOrEmpty() -> requestPhoneOtp(lastError!!)
                                !phone1.isNullOrEmpty() -> requestPhoneOtp(phone1)
                                else -> requestPhoneOtp(userJson!!.getString("phone").toString())
                            }
                            userJson!!.put("otp", it.data.otp)
                        }
                    } else {
                        CommonUtils.showLongToast(it.data.message)
                    }
                }
                is OtpSendState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.statusCode == 408) {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.networkError())
                        CommonUtils.showLongToast(it.error?.message)
                        return
                    } else {
                        showErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- OTP Request State --------
        viewState.otpRequestState?.let {
            when (it) {
                is OtpRequestState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpRequestState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    var phone1 = phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                    if (phoneNumber.isNullOrEmpty().not()) phone1 = phoneNumber!!
                    if (isResendFlow && it.data.success == true) {
                        CommonUtils.showLongToast(
                            "${
                                applicationLevel.getLocalizedString(
                                    StringRes.otp_sent_successfully_to,
                                    "otp_sent_successfully_to"
                                )
                            } $phone1"
                        )
                    }
                    if (it.data.success == false) {
                        if (it.data.message.isNullOrEmpty().not()) CommonUtils.showLongToast(it.data.message)
                        return
                    } else {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.otpSent())
                        startResendCountdown()
                        binding.tvOtpMessage.text = "${
                            applicationLevel.getFormattedString(
                                StringRes.otp_sent_to,
                                "otp_sent_to",
                               "\n" + phone1.trim()
                            )
                        }"
                        binding.loginOptionsLayout.visibility = View.GONE
                        if (emailLocked && isLinkFlow) {
                            binding.otpView.setText("")
                            binding.otpView.setItemCount(otpLength)
                            isOtpVerification = true
                        }
                        binding.otpView.visibility = View.VISIBLE
                        CommonUtils.hideKeyboardForView(this, binding.edtPhoneNumber)
                    }
                }
                is OtpRequestState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.statusCode == 408) {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.networkError())
                        CommonUtils.showLongToast(it.error?.message)
                        return
                    } else {
                        showErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Phone Verify State --------
        viewState.phoneVerifyState?.let {
            when (it) {
                is PhoneVerifyState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is PhoneVerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (isAccountFlow && emailLocked) {
                        handleVerifyPhone(it.data)
                    } else if (isPasswordMode && !isSocialLogin && verificationType == "phone") {
                        val intent = Intent(this, CreateNewAccountActivity::class.java)
                        startActivity(
                            intent.putExtras(this.intent.extras ?: Bundle())
                                .putExtra("PHONE_NUMBER", phoneNumber)
                        )
                    } else {
                        if (isPasswordMode) {
                            if (AppUtils.isCountryAllowed(this, sessionUtility.userCountryCode)) {
                                userJson!!.put("phone", phoneNumber)
                                viewModel.dispatch(
                                    LoginAction.LoginWithToken(
                                       GeneralUtility.addSignupParams(userJson!!, intent).toString()
                                    )
                                )
                            } else {
                                userJson!!.put("phone", phoneNumber)
                                val newIntent = Intent(this, CustomFieldsActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            }
                        } else {
                            AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.phoneVerifyShown())
                            if (isSocialLogin || isOtpVerification) {
                                userJson!!.put("phone", phoneNumber)
                                viewModel.dispatch(
                                    LoginAction.SubmitProfile(
                                        applicationLevel.userId,
                                        userJson.toString()
                                    )
                                )
                                return
                            }
                            if (it.data.multipleUsers != null && it.data.multipleUsers!!.size > 1 && !isManualFlow) {
                                showComposeList(it.data.multipleUsers!!)
                                return
                            }
                            if (it.data.unique == true) {
                                if (!isFirstRnFlag && !isManualFlow) {
                                    val phone = phoneNumber
                                        ?: (binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText())
                                    viewModel.dispatch(
                                        LoginAction.SubmitOtp(
                                            "otp",
                                            phone.trim()
                                        )
                                    )
                                } else if (!isFirstRnFlag && isManualFlow) {
                                    userJson!!.put("phone", phoneNumber)
                                    viewModel.dispatch(
                                        LoginAction.SubmitProfile(
                                            applicationLevel.userId,
                                            userJson.toString()
                                        )
                                    )
                                    return
                                } else {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                                    }
                                    viewModel.dispatch(LoginAction.Resend)
                                }
                                return
                            }
                        }
                    }
                }
                is PhoneVerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.statusCode == 408) {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.networkError())
                        CommonUtils.showLongToast(it.error?.message)
                        return
                    } else {
                        showErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Phone Verify Result --------
        viewState.phoneVerifyResult?.let {
            when (it) {
                is PhoneVerifyState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is PhoneVerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.phoneVerifyShown())
                    if (it.data.multipleUsers != null && it.data.multipleUsers!!.size > 1) {
                        showComposeList(it.data.multipleUsers!!)
                        return
                    }
                    if (it.data.unique == true) {
                        if (!isFirstRnFlag) {
                            val phone = phoneNumber
                                ?: (binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText())
                            viewModel.dispatch(
                                LoginAction.RequestOtp(
                                    "otp",
                                    phone.trim()
                                )
                            )
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Resend)
                        }
                        return
                    }
                    if (it.data?.unique == false) {
                        AnalyticsHelper.trackMultipleAccounts()
                        var phone = binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText()
                        if (phoneNumber.isNullOrEmpty().not()) phone = phoneNumber!!
                        hasPhonePrefill = true
                        binding.emailLayout.hint = applicationLevel.getLocalizedString(StringRes.enter_email, "enter_email")
                        binding.tvOtpMessage.text =
                            "${applicationLevel.getLocalizedString(StringRes.multiple_accounts_associated, "multiple_accounts_associated")} ${phone.trim()}"
                        binding.otpView.visibility = View.GONE
                        binding.phoneLayout.visibility = View.GONE
                        binding.emailLayout.visibility = View.VISIBLE
                        return
                    }
                    AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.phoneVerifyShown())
                    val phone = binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText().toString().trim()
                    viewModel.dispatch(
                        LoginAction.RequestOtp(
                            "otp",
                            phone
                        )
                    )
                }
                is PhoneVerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.statusCode == 408) {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.networkError())
                        CommonUtils.showLongToast(it.error?.message)
                        return
                    } else {
                        showErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Email Verify State --------
        viewState.emailVerifyState?.let {
            when (it) {
                is EmailVerifyState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is EmailVerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.emailVerified())
                    sessionUtility.putUserJsonBoolean("emailVerified", true)
                    sessionUtility.saveEmail(binding.edtEmail.text.toString().trim())

                    CommonUtils.hideKeyboard(this)
                    CommonUtils.showLongToast(
                        applicationLevel.getLocalizedString(
                            StringRes.email_verified_successfully,
                            "email_verified_successfully"
                        )
                    )
                    finish()
                }
                is EmailVerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.statusCode == 408) {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.networkError())
                        CommonUtils.showLongToast(it.error?.message)
                        return
                    } else {
                        showErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- OTP Input State --------
        viewState.otpInputState?.let {
            when (it) {
                is OtpInputState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpInputState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.otpInput())
                    binding.phoneLayout.visibility = View.GONE
                    binding.emailLayout.visibility = View.GONE
                    binding.otpView.visibility = View.VISIBLE
                    binding.otpView.requestFocus()
                    CommonUtils.showKeyboard(binding.otpView, this)
                    binding.tvOtpMessage.text = getOtpSentMessage(binding.edtEmail.text.toString().trim())
                }
                is OtpInputState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.statusCode == 408) {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.networkError())
                        CommonUtils.showLongToast(it.error?.message)
                        return
                    } else {
                        showErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Email OTP State --------
        viewState.emailOtpState?.let {
            when (it) {
                is EmailOtpState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is EmailOtpState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (!isFinishing) {
                        val res = JSONObject(it.data)
                        if (res.optBoolean("response")) {
                            if (emailLocked && isAccountFlow && isLinkFlow) {
                                isOtpVerification = true
                            }
                            binding.otpView.setItemCount(5)
                            binding.otpView.setItemWidth(CommonUtils.dpToPx(55))
                            binding.otpView.setItemSpacing(CommonUtils.dpToPx(12))
                            binding.otpView.visibility = View.VISIBLE
                            binding.otpView.requestFocus()
                            CommonUtils.showKeyboard(binding.otpView, this)

                            val emailText = if (!loginType.isNullOrEmpty() && loginType == "email") {
                                val email = userJson!!.getString("email").toString()
                                    .replace(sessionUtility.getOrganisationAlias() + "-", "")
                                binding.loginOptionsLayout.visibility = View.GONE
                                email
                            } else {
                                binding.emailLayout.visibility = View.GONE
                                binding.passwordLayout.visibility = View.GONE
                                binding.edtEmail.text.toString().trim()
                            }

                            binding.tvOtpMessage.text = getOtpSentMessage(emailText)
                            if (isResendFlow) {
                                CommonUtils.showLongToast("${applicationLevel.getLocalizedString(StringRes.otp_sent_successfully_to,"otp_sent_successfully_to")} $emailText")
                            }
                            startResendCountdown()
                        } else {
                            CommonUtils.showLongToast(
                                res.optString("message", applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                            )
                        }
                    }
                }
                is EmailOtpState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showErrorMessage(it.error?.message.toString())
                }
            }
        }

        // -------- Email OTP Sign-In State --------
        viewState.emailOtpSignInState?.let {
            when (it) {
                is EmailOtpSignInState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is EmailOtpSignInState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    CommonUtils.hideKeyboard(this)
                    if (!isFinishing) {
                        if (it.data?.success == true) {
                            sessionUtility.loginToken = it.data.loginToken
                            applicationLevel.userName = it.data.userName
                            applicationLevel.groupId = it.data.groupId
                            applicationLevel.setUserPhone(it.data.userPhone)
                            applicationLevel.setAvatarUrl(it.data.avatarUrl)

                            val email = if (loginType == "email") {
                                userJson!!.getString("email").toString()
                            } else {
                                sessionUtility.getOrganisationAlias() + '-' + binding.edtEmail.text.toString().trim()
                            }

                            sessionUtility.email2 = email
                            sessionUtility.userRegistrationMode = "emailOtp"
                            sessionUtility.saveLoginDetailsWithGroup(email, "email_otp", "", "", it.data.userName, it.data.groupId)

                            if (isAccountFlow && emailLocked && isLinkFlow) {
                                sessionUtility.email2 = it.data?.email
                                sessionUtility.loggedIn = false

                                if (it.data.signUp == true && sessionUtility.userCountryCode == "IN") {
                                    isFirstRnFlag = false
                                    isManualFlow = true
                                    startPhoneOtpFlow()
                                } else {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                                    }
                                    viewModel.dispatch(LoginAction.Proceed)
                                }
                            } else {
                                if (isEmailVerified) {
                                    viewModel.dispatch(
                                        LoginAction.SubmitProfile(
                                            applicationLevel.userId,
                                            userJson.toString()
                                        )
                                    )
                                } else {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                                    }
                                    viewModel.dispatch(LoginAction.Resend)
                                }
                            }
                        } else {
                            CommonUtils.showShortToast(applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                        }
                    } else {
                        CommonUtils.showShortToast(applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                    }
                }
                is EmailOtpSignInState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showErrorMessage(it.error?.message.toString())
                }
            }
        }

        // -------- Social Sign-In State --------
        viewState.socialSignInState?.let {
            when (it) {
                is SocialSignInState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is SocialSignInState.Success -> {
                    if (isSocialLogin) {
                        val googleIdToken = userJson!!.getString("googleIdToken").toString()
                        val authCode = userJson!!.getString("authCode").toString()
                        viewModel.dispatch(
                            LoginAction.GoogleSignIn(
                                "google",
                                null,
                                null,
                                googleIdToken,
                                authCode
                            )
                        )
                    } else {
                        val email = userJson!!.getString("email").toString().replace(sessionUtility.getOrganisationAlias() + "-", "")
                        if (phoneNumber != null) viewModel.dispatch(LoginAction.SubmitOtp("otp", phoneNumber!!, email))
                    }
                }
                is SocialSignInState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    CommonUtils.showLongToast(if (it.error.message.isNullOrEmpty().not()) it.error.message else applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                }
            }
        }

        // -------- Social Login State --------
        viewState.socialLoginState?.let {
            when (it) {
                is SocialSignInState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is SocialSignInState.Success -> {
                    if (isAutoFillEnabled && isSocialLogin) {
                        val googleIdToken = userJson!!.getString("googleIdToken").toString()
                        val authCode = userJson!!.getString("authCode").toString()
                        viewModel.dispatch(
                            LoginAction.GoogleSignInOtp(
                                "google",
                                null,
                                null,
                                googleIdToken,
                                authCode
                            )
                        )
                    } else if (isSocialLogin && isPasswordMode) {
                        val idToken = userJson!!.getString("id_token")
                        val authCode =userJson!!.getString("auth_code")
                        viewModel.dispatch(LoginAction.GoogleSignInOtp("google", null, null, idToken, authCode))
                    } else if (!it.data.isNullOrEmpty()) {
                        val email = userJson!!.optString("email", "").toString()
                        val password = userJson!!.optString("password", "").toString()
                        viewModel.dispatch(LoginAction.PasswordLogin(email, password))
                    }
                }
                is SocialSignInState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    CommonUtils.showLongToast(if (!it.error.message.isNullOrEmpty()) it.error.message else applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                }
            }
        }

        // -------- OTP Send Result State --------
        viewState.otpSendResult?.let {
            when (it) {
                is OtpSendState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpSendState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.data.success == false) {
                        CommonUtils.showLongToast(it.data.message)
                    } else {
                        isResendFlow = false
                        startResendCountdown()
                    }
                }
                is OtpSendState.Error -> {
                    Log.d("CreateNewAccountActivity", "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.statusCode == 408) {
                        AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.networkError())
                        CommonUtils.showLongToast(it.error?.message)
                        binding.btnResendOtp.performClick()
                    } else {
                        showErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }
    }
}
