/*
 * Builds the settings screen: fills each row with a localized label and wires it to a browser tab
 * or web view, another screen, or an account-deletion dialog. A language picker is shown when the
 * session response allows it. onCreate inflates the binding first and then runs setupViews,
 * setupLanguageSpinner and hideSsoOptions, all of which read that binding. Choosing a different
 * language stores its code, applies the locale and restarts the app one second later.
 * deleteAccount sends the deletion request and shows the deletion dialog only when the server
 * answers successfully.
 */
package com.galridex.reader.home.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.compose.runtime.mutableStateOf
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ChangePasswordActivity
import com.galridex.reader.activity.WebviewActivity
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.utility.AppUtils as AppUtility
import com.galridex.reader.utility.LocaleUtils
import com.galridex.reader.utility.ProgressDialogHelper
import com.galridex.reader.utility.SessionUtility
import databinding.SettingsBinding
import dialogs.DeleteAccountDialog
import dialogs.DeleteTagDialog
import net.brimeza.RetrofitProvider
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : BaseActivity() {
    /**
     * These labels are both what the spinner shows and what its listener compares against to map a
     * choice back to a language code, so editing one label changes both the display and the
     * mapping.
     */
    private val englishLabel = "English"
    val hindiLabel = "हिंदी"
    val tamilLabel = "தமிழ்"
    val germanLabel = "Deutsche"
    val spanishLabel = "Español"
    val frenchLabel = "français"
    val portugueseLabel = "português"
    val koreanLabel = "한국인"
    val polishLabel = "Polskie"
    val kannadaLabel = "ಕನ್ನಡ"

    /**
     * Assigned in onCreate before any setup method runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: SettingsBinding

    /**
     * Hides the change-password row and its divider when either the ssoEnabled flag or the
     * UIConfig websiteV2 option is true; both default to false when absent. It only ever hides
     * these views and never makes them visible again.
     */
    private fun hideSsoOptions() {
        if (sessionUtility.getResponseFlagOr("ssoEnabled", false) || sessionUtility.getResponseOption(
                "UIConfig",
                "websiteV2",
                false
            )
        ) {
            binding.changePasswordText.visibility = View.GONE
            binding.changePasswordDivider.divider.visibility = View.GONE
        }
    }

    private fun setupViews() {
        // The version string is filled in with applicationLevel.version through the localized
        // version_label format.
        binding.versionText.text = applicationLevel.getLocalizedString(
            StringRes.version_label,
            "version_label",
            applicationLevel.version
        )
        AppUtility.setupToolbar(
            this,
            ApplicationLevel.getInstance().getLocalizedString(StringRes.settings, "settings"),
            DrawableRes.ic_settings_big_new
        )

        binding.blockedAccountsText.text = applicationLevel.getLocalizedString(StringRes.blocked_accounts, "blocked_accounts")
        binding.changePasswordText.text = applicationLevel.getLocalizedString(StringRes.changepassword, "changepassword")
        binding.privacyPolicyText.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.privacypolicy, "privacypolicy")
        binding.deleteAccountText.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.delete_account_text, "delete_account_text")
        binding.termsOfUseText.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.termsofuse, "termsofuse")

        val url = SessionUtility.getInstance(this).domainName.let { if (it.startsWith("http")) it else "https://" + SessionUtility.getInstance(this).domainName }
        val termsOfUseUrl = "$url/termsofuse?mobile"
        val privacyPolicyUrl = "$url/privacypolicy?mobile"

        // If getCustomTabsIntent returns null, the elvis branch opens WebviewActivity with TITLE
        // and URL extras; otherwise the custom tab is launched and no activity intent is started.
        binding.termsOfUseText.setOnClickListener {
            AppUtility.getCustomTabsIntent(this@SettingsActivity)?.apply {
                launchUrl(this@SettingsActivity, Uri.parse(termsOfUseUrl))
            } ?: (Intent(
                this@SettingsActivity,
                WebviewActivity::class.java
            ).also {
                it.putExtra("TITLE", getString(StringRes.termsofuse))
                it.putExtra("URL", termsOfUseUrl)
            }).also(::startActivity)
        }

        binding.privacyPolicyText.setOnClickListener {
            AppUtility.getCustomTabsIntent(this@SettingsActivity)?.apply {
                launchUrl(this@SettingsActivity, Uri.parse(privacyPolicyUrl))
            } ?: (Intent(
                this@SettingsActivity,
                WebviewActivity::class.java
            ).also {
                it.putExtra("TITLE", getString(StringRes.privacypolicy))
                it.putExtra("URL", privacyPolicyUrl)
            }).also(::startActivity)
        }

        binding.blockedAccountsText.setOnClickListener {
            startActivity(Intent(this, BlockedUsersActivity::class.java))
        }

        binding.changePasswordText.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }

        // Chooses the dialog from isDeletionRequestValid: DeleteAccountDialog when it is true,
        // DeleteTagDialog when it is false. Each dialog is shown under its own fragment tag.
        binding.deleteAccountText.setOnClickListener {
            if (ApplicationLevel.getInstance().sessionUtility.isDeletionRequestValid)
                DeleteAccountDialog().show(supportFragmentManager, "account_delete")
            else
                DeleteTagDialog().show(supportFragmentManager, "delete_tag")
        }
        // The delete-account row, its text and its divider are shown only to a logged-in user and
        // hidden together otherwise.
        if (sessionUtility.isLoggedIn) {
            binding.deleteAccountLayout.visibility = View.VISIBLE
            binding.deleteAccountText.visibility = View.VISIBLE
            binding.deleteAccountDivider.divider.visibility = View.VISIBLE
        } else {
            binding.deleteAccountLayout.visibility = View.GONE
            binding.deleteAccountText.visibility = View.GONE
            binding.deleteAccountDivider.divider.visibility = View.GONE
        }
    }

    /**
     * The picker appears only when multilanguageSupport (default true) and canChooseLang (default
     * false) are both true. In every other case the else branch stores an empty language code and
     * hides the picker.
     */
    private fun setupLanguageSpinner() {
        if (sessionUtility.getResponseFlagOr("multilanguageSupport", true) && sessionUtility.getResponseFlagOr(
                "canChooseLang",
                false
            )
        ) {
            var selected = englishLabel
            // The list order fixes the spinner positions: 0 is the prompt, 1 is English, 2 is
            // Korean and so on up to 10 for Tamil. The when block below hard-codes these same
            // positions, so reordering the list means updating both.
            val languages = mutableListOf<String>()
            // First entry is a prompt, not a selectable language
            languages.add(
                ApplicationLevel.getInstance().getLocalizedString(
                    StringRes.change_language_label,
                    "change_language_label"
                )
            )
            languages.add(englishLabel)
            languages.add(koreanLabel)
            languages.add(frenchLabel)
            languages.add(germanLabel)
            languages.add(hindiLabel)
            languages.add(kannadaLabel)
            languages.add(polishLabel)
            languages.add(portugueseLabel)
            languages.add(spanishLabel)
            languages.add(tamilLabel)
            val adapter = ArrayAdapter(this, LayoutRes.item_language, IdRes.autoCompleteItem, languages)
            binding.languageSpinner.setAdapter(adapter)


            // A null or empty code leaves pos at 1 and selected at English, and any code missing
            // from the when block also falls back to English at position 1.
            val shortCode =
                LocaleUtils.getAppLanguage(this)
            var pos = 1
            if (!shortCode.isNullOrEmpty()) {
                when (shortCode) {
                    "ko" -> {
                        selected = koreanLabel
                        pos = 2
                    }
                    "fr" -> {
                        selected = frenchLabel
                        pos = 3
                    }
                    "de" -> {
                        selected = germanLabel
                        pos = 4
                    }
                    "hi" -> {
                        selected = hindiLabel
                        pos = 5
                    }
                    "kn" -> {
                        selected = kannadaLabel
                        pos = 6
                    }
                    "pl" -> {
                        selected = polishLabel
                        pos = 7
                    }
                    "pt" -> {
                        selected = portugueseLabel
                        pos = 8
                    }
                    "es" -> {
                        selected = spanishLabel
                        pos = 9
                    }
                    "ta" -> {
                        selected = tamilLabel
                        pos = 10
                    }
                    else -> {
                        selected = englishLabel
                        pos = 1
                    }
                }


            }
            // selected already matches the preselected label, so if the listener is called for
            // this position it sees no change and does not restart the app.
            binding.languageSpinner.setSelection(pos)
            binding.languageLayout.visibility = View.VISIBLE
            binding.languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the prompt and is ignored. The comparison ignores case.
                    // Example: with Korean current, picking French at position 3 yields code fr,
                    // which is saved, applied, and followed by a restart.
                    if (position > 0) {
                        val chose = languages[position]
                        if (!chose.equals(selected, true)) {
                            selected = chose
                            // Any label not matched here, including English, maps to en.
                            val code = if (chose == koreanLabel)
                                "ko"
                            else if (chose == frenchLabel)
                                "fr"
                            else if (chose == germanLabel)
                                "de"
                            else if (chose == hindiLabel)
                                "hi"
                            else if (chose == kannadaLabel)
                                "kn"
                            else if (chose == polishLabel)
                                "pl"
                            else if (chose == portugueseLabel)
                                "pt"
                            else if (chose == spanishLabel)
                                "es"
                            else if (chose == tamilLabel)
                                "ta"
                            else
                                "en"
                            sessionUtility.setUserDefaultLang(code)
                            LocaleUtils.setLocale(this@SettingsActivity, code)
                            // selected was updated before this point, so further callbacks for the
                            // same label during the one-second wait do not queue another restart.
                            Handler(Looper.getMainLooper()).postDelayed({
                                restartApp()
                            }, 1000)

                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            }
        } else {
            sessionUtility.setUserDefaultLang("")
            binding.languageLayout.visibility = View.GONE
        }
    }

    // Relaunches the home screen and kills the process so the new locale is applied everywhere
    private fun restartApp() {
        // NEW_TASK with CLEAR_TASK discards the current task stack, so HomeActivity starts as its
        // only activity. exit(0) then ends the process, and nothing after it in this method runs.
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
        Runtime.getRuntime().exit(0)
    }

    /**
     * Sets the loading state to false and hides loadingView; onRetry points to this method.
     */
    private fun dismissProgress() {
        setLoading(false)
        binding.loadingView.visibility = View.GONE
    }

    /**
     * The loading state starts as true and is only changed through setLoading.
     */
    private val loadingState = mutableStateOf(true)
    private fun setLoading(isLoading: Boolean) {
        loadingState.value = isLoading
    }

    private val onRetry: () -> Unit = ::dismissProgress

    private val pendingTextState = mutableStateOf("")

    private val onSessionSaved: (String) -> Unit = ::saveUserAccount

    /**
     * The alias is the text before the first dot of the URL; for example, alpha.beta gives alpha,
     * and a URL with no dot is used whole. Afterwards the loading state is cleared and loadingView
     * is hidden, as in dismissProgress.
     */
    private fun saveUserAccount(url: String) {
        sessionUtility.run {
            setCustomBaseUrl(url)
            setCustomAlias(url.substringBefore(".", missingDelimiterValue = url))
        }
        setLoading(false)
        binding.loadingView.visibility = View.GONE
    }

    /**
     * Shows the progress dialog, builds an ApiInterface from the shared Retrofit instance and
     * enqueues the deletion for the current userId. On failure the progress dialog is only
     * dismissed and no message is shown.
     */
    fun deleteAccount() {
        ProgressDialogHelper.showProgress(this@SettingsActivity)
        val apiInterface = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

        apiInterface.deleteUserAccount(ApplicationLevel.getInstance().userId).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                ProgressDialogHelper.dismiss()
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // Only a successful HTTP response opens the deletion dialog; error codes and network
                // failure skip it, and in all cases the progress dialog is dismissed.
                if (response.isSuccessful)
                    DeleteAccountDialog().show(supportFragmentManager, "account_delete")
                ProgressDialogHelper.dismiss()
            }
        })
    }

    /**
     * The binding must be inflated and set as the content view before the setup calls, because
     * each of them reads views from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
        setupLanguageSpinner()
        hideSsoOptions()
    }
}
