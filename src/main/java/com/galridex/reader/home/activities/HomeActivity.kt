/*
 * Hosts the app's main screen: a bottom navigation bar whose items (home, library, graphyai,
 * community, account) switch what is shown in frame_container, plus a cart bar and a drawer in
 * frame_drawer. A tap goes through onNavItemSelected, which moves currentTab into previousTab,
 * sets the new tab and its index, and calls a loader; native loaders hide every fragment and then
 * show a cached fragment or add a new one, while web tabs first ask VisibilityViewModel and only
 * build a WebViewFragment when its LiveData observers fire. tabHistory records visited tabs so
 * onBackPressed can walk back through them. Tabs that need login call AppPreferences.requireLogin
 * and, when it returns true, re-select the earlier tab after a short delay. onCreate must assign
 * binding, homeViewModel and sceneKey before the listeners, observers and loadStartupTab that read
 * them, and onResume refreshes the cart bar and resumes any in-progress in-app update.
 */
package com.galridex.reader.home.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.community.activities.AudioRoomsActivity
import com.community.activities.MessageActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.CommunityActivity
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.activity.LoginLogoutWebViewActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.fragments.AccountFragment
import com.galridex.reader.fragments.ReferNEarnActivity
import com.galridex.reader.fragments.TermsOfUseDialog
import com.galridex.reader.fragments.WebViewFragment
import com.galridex.reader.models.BotDetail
import com.galridex.reader.onboarding.activities.CustomFieldsActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppConfig as ApiUrls
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CartUtility
import com.galridex.reader.utility.CheckoutHelper
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.IntentKeys
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.ChatLinkHelper
import com.galridex.reader.utility.ProgressDialogHelper
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.showShortToast
import com.galridex.reader.utility.subscription
import app.chat2.VisibilityViewModel
import app.community.media.AppConfig
import app.community.media.Analytics2
import app.membership.BaseAppFragment
import app.membership.CommunityFragment
import app.membership.DrawerFragment
import homescreen.HomeStoreFragment
import app.membership.LibraryFragment
import app.membership.MarketingConsentDialog
import app.membership.MembershipPlanDialog
import app.membership.StoreFragment
import app.status.ChannelRepository
import databinding.HomeBinding
import imageloading.ImageOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tabs.LibraryTab
import resources.AnimRes
import resources.ColorRes
import resources.DrawableRes
import resources.IdRes
import resources.StringRes
import formatting.CurrencyFormatter
import listeners.RefreshListener
import appstate.AppForegroundState
import java.util.Date

class HomeActivity : BaseActivity(), RefreshListener {

    /**
     * Inflated in onCreate before any other setup; every view access in this class goes through
     * it.
     */
    lateinit var binding: HomeBinding
    /**
     * Supplies scene URLs, bot details and error messages as LiveData, and stores the last bot URL
     * between openBotChat and openAiAfterLoad.
     */
    private lateinit var homeViewModel: VisibilityViewModel
    private var drawerFragment: DrawerFragment? = null
    /**
     * Readable from outside but set only by handleSignUpIntent, and only to true; nothing in this
     * class sets it back to false.
     */
    var isSignUp: Boolean = false
        private set
    /**
     * The home tab fragment, either HomeStoreFragment or StoreFragment depending on
     * isHomeScreenV2; it is kept so later visits show the same instance instead of adding another.
     */
    private var currentFragment: BaseAppFragment? = null
    private var libraryFragment: LibraryFragment? = null
    private var communityFragment: CommunityFragment? = null
    /**
     * Held so onDestroy can remove the same listener instance that registerConnectivityListener
     * registered.
     */
    private var unreadListener: ChannelRepository.UnreadMessageStatusListener? = null
    private var accountFragment: AccountFragment? = null
    /**
     * Set by handleUpdateAvailability only when the update check passes; onActivityResult reads
     * its staleness days, which become null if it was never set.
     */
    private var appUpdateInfo: AppUpdateInfo? = null

    private val TAG = "HomeActivity"

    /**
     * These strings are the values of currentTab, previousTab and tabHistory, and also the
     * back-stack names used by the loaders.
     */
    private val homeTab = "home"
    private val libraryTab = "library"
    private val graphyAiTab = "graphyai"
    private val communityTab = "community"
    private val accountTab = "account"
    /**
     * Holds at most four tab keys, the latest last; pushTabHistory adds to it and onBackPressed
     * removes from the end.
     */
    private val tabHistory = ArrayList<String>()
    /**
     * Turned false when a startup intent routes to COMMUNITY; from then on every later
     * loadStartupTab run, for example from onNewIntent, replaces the requested tab with "STORE".
     */
    private var storeEnabled = true

    private var previousTab = homeTab
    private var currentTab = homeTab
    /**
     * Positions 1 to 5 follow home, library, graphyai, community and account, and are passed with
     * the old index to AnalyticsHelper.trackTabChange.
     */
    private var currentTabIndex = 1
    /**
     * Despite its name it ends up holding availableVersionCode from the update info, and
     * isGreaterThanFour is asked about that number.
     */
    private var updateAvailability = 1
    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult to tell update results
     * apart from other results.
     */
    private val updateRequestCode = 119

    /**
     * Read from the "scenesKey" response string in onCreate; when it is non-empty, the community
     * tab opens a web scene through the view model, and when it is empty, native community screens
     * are used and initializeSession runs.
     */
    private var sceneKey: String? = null
    /**
     * A redirect target taken from the "link" extra and appended to the next scene URL; an empty
     * or null value means no redirect, and handleLoginUrl sets it to null after one use.
     */
    private var pendingLink: String? = ""

    /**
     * True only when the "primaryFieldPhone" response string equals "true", ignoring case.
     */
    private var isPhonePrimary = false
    /**
     * Set by onRefreshRequested and never cleared here; once true, resetCommunityTabIfNeeded
     * leaves the community tab selected on resume.
     */
    private var communityVisited = false

    /**
     * While false, checkout-V2 organisations go through checkPhoneVerification instead of the
     * general checks.
     */
    private var skipVerification = false
    /**
     * Marks a first back press at the root; it is cleared 2000 ms later, so a second press exits
     * only inside that window.
     */
    private var backPressedOnce = false

    private fun showWebFragment(url: String?) {
        // The URL reaches the fragment as the "URL" argument; the same key is used for the
        // community scene page.
        val webViewFragment = WebViewFragment()
        val bundle = Bundle().apply {
            putString("URL", url)
        }
        webViewFragment.arguments = bundle
        // replace removes every fragment currently in frame_container, so the cached tab fragments
        // report isAdded false afterwards and their loaders add fresh instances on the next visit.
        supportFragmentManager.beginTransaction().addToBackStack(graphyAiTab)
            .replace(IdRes.frame_container, webViewFragment)
            .commit()
    }

    private fun loadHomeFragment() {
        // Hides the other tabs first, so the home fragment is the only visible child of the
        // container.
        hideFragments()
        pushTabHistory(homeTab)
        // A cached home fragment that is still attached is shown again; StoreFragment also reloads
        // its banners each time it comes back.
        currentFragment?.takeIf { it.isAdded }?.let { fragment ->
            supportFragmentManager.beginTransaction().show(fragment).commit()
            if (fragment is StoreFragment) {
                fragment.loadBanners()
            }
            return
        }

        Log.d(TAG, "loadHomeFragment: ")
        // The home layout is chosen once, when the fragment is first created; a change of
        // isHomeScreenV2 later takes effect only after currentFragment is no longer added.
        currentFragment = if (sessionUtility.isHomeScreenV2()) {
            HomeStoreFragment.newInstance()
        } else {
            StoreFragment.newInstance()
        }
        supportFragmentManager.beginTransaction().addToBackStack(homeTab)
            .add(IdRes.frame_container, currentFragment!!)
            .commit()

    }

    private fun loadLibraryFragment() {
        // requireLogin returns true when the user must sign in first, and in that case nothing is
        // loaded here.
        val needsLogin = AppPreferences.requireLogin(
            this,
            "LIBRARY",
            applicationLevel.getLocalizedString(StringRes.login_my_library_alert, "login_my_library_alert")
        )

        if (!needsLogin) {
            pushTabHistory(libraryTab)
            hideFragments()
            // Shows the attached LibraryFragment if there is one; otherwise the run block creates
            // and adds a new one under the back-stack name libraryTab.
            libraryFragment?.takeIf { it.isAdded }?.let { fragment ->
                supportFragmentManager.beginTransaction().show(fragment).commit()
            } ?: run {
                Log.d(TAG, "loadLibraryFragment: ")
                libraryFragment = LibraryFragment.newInstance()
                supportFragmentManager.beginTransaction().addToBackStack(libraryTab)
                    .add(IdRes.frame_container, libraryFragment!!).commit()
            }

            // Runs on every library visit, so a pending phone, email or custom-field step is
            // prompted again each time the library opens.
            checkUserVerification()
        } else {
            // Deferred 100 ms so the selection is reverted after the current item-selected
            // callback has returned and the library item has been checked.
            Handler(Looper.getMainLooper()).postDelayed({ restoreTabAfterLoginDenied() }, 100)
        }
    }

    // Login is needed before the library opens, so go back to the previous tab
    private fun restoreTabAfterLoginDenied() {
        // Re-selecting fires onNavItemSelected again; for example, after home → library with login
        // refused, previousTab is home, so home is selected and reloaded, and both tab fields end
        // as home.
        currentTab = previousTab
        selectMenuItemForTab()
    }

    private fun loadAccountFragment() {
        pushTabHistory(accountTab)
        hideFragments()
        // Same reuse pattern as the other native tabs: show the attached instance, or add a new
        // one with the back-stack name accountTab.
        accountFragment?.takeIf { it.isAdded }?.let { fragment ->
            supportFragmentManager.beginTransaction().show(fragment).commit()
            return
        }
        accountFragment = AccountFragment.newInstance()
        supportFragmentManager.beginTransaction().addToBackStack(accountTab)
            .add(IdRes.frame_container, accountFragment!!).commit()
    }

    private fun openCommunity() {
        // The extra "community" argument is passed only by the community login checks; when login
        // is not needed, the scene URL is fetched asynchronously.
        if (!AppPreferences.requireLogin(
                this,
                "COMMUNITY",
                applicationLevel.getLocalizedString(
                    StringRes.login_discussion_alert,
                    "login_discussion_alert"
                ),
                "community"
            )
        ) {
            // The progress dialog stays up until one of the view model observers dismisses it,
            // starting with handleLoginUrl.
            ProgressDialogHelper.showProgress(this)
            homeViewModel.loadSceneUrl()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({ restoreTabAfterCommunityDenied() }, 100)
        }
    }

    // Login is needed before the community opens, so go back to the previous tab
    private fun restoreTabAfterCommunityDenied() {
        currentTab = previousTab
        selectMenuItemForTab()
    }

    private fun loadCommunityWebFragment(sceneUrl: String?) {
        // Called only from handleLoginUrl once a non-empty scene URL has arrived, so the tab
        // changes only after the request succeeds.
        pushTabHistory(communityTab)
        hideFragments()
        val webViewFragment = WebViewFragment()
        val bundle = Bundle().apply {
            putString("URL", sceneUrl)
        }
        webViewFragment.arguments = bundle
        // Like showWebFragment this replaces the container content, so cached native tab fragments
        // must be added again on their next visit.
        supportFragmentManager.beginTransaction().addToBackStack(communityTab)
            .replace(IdRes.frame_container, webViewFragment)
            .commit()
    }

    private fun observeViewModel() {
        // Each observer is bound to this activity's lifecycle and first dismisses the progress
        // dialog shown by openCommunity or trackLoginState.
        homeViewModel.sceneUrl.observe(this) { handleLoginUrl(it) }
        homeViewModel.loggedInDetail.observe(this) { openBotChat(it) }
        homeViewModel.loggedOutDetail.observe(this) { openAiAfterLoad(it != null) }
        homeViewModel.errorMessage.observe(this) { handleIncomingMessage(it) }
    }

    // === Event Handlers ===

    private fun handleLoginUrl(sceneUrl: String?) {
        // Dismisses first so a null or empty URL still clears the progress dialog; in that case
        // nothing else happens and currentTab stays communityTab.
        ProgressDialogHelper.dismiss()
        if (!sceneUrl.isNullOrEmpty()) {
            val finalUrl = if (!pendingLink.isNullOrEmpty()) {
                sceneUrl + "&redirect_uri=" + pendingLink
            } else {
                sceneUrl
            }
            loadCommunityWebFragment(finalUrl)
            // Cleared so the redirect applies to one scene load only.
            pendingLink = null
        }
    }

    private fun openBotChat(botDetail: BotDetail?) {
        ProgressDialogHelper.dismiss()
        // Results that arrive after the user has left graphyAiTab are dropped, so a late response
        // does not take over another tab.
        if (botDetail != null && currentTab == graphyAiTab) {
            val talkUrl = "https://${applicationLevel.getDomain()}/talk/${botDetail.slug.orEmpty()}"
            val botUrl = talkUrl.replace(":", "%3A")
            // Only spaces are escaped, so "My Bot" becomes "My%20Bot"; a null name is written into
            // the templates as the text "null".
            val botName = botDetail.name?.replace(" ", "%20")
            val baseUrl = ApiUrls.getApiUrl("BASE_URL")
            val authToken = applicationLevel.getAuthToken()
            val userId = applicationLevel.getUserId()
            val orgId = applicationLevel.getOrgId()

            // Logged-in users get the bot page on the API base URL with org, user and token in the
            // query; guests get the public talk page with only the name and OS.
            val url = if (sessionUtility.isLoggedIn()) {
                baseUrl + "ai/bot?orgId=$orgId&mobile=mobile&os=android&authToken=$authToken&userId=$userId&botUrl=$botUrl&botName=$botName"
            } else {
                "$talkUrl?botName=$botName&os=android"
            }

            // Saved in the view model so openAiAfterLoad can show the same page when the
            // logged-out detail arrives.
            homeViewModel.setPendingUrl(url)
            showWebFragment(url)
        }
    }

    private fun openAiAfterLoad(isLoaded: Boolean?) {
        ProgressDialogHelper.dismiss()
        // A non-null logged-out detail counts as loaded; the page is shown only if the AI tab is
        // still current and uses the URL saved by openBotChat.
        if (isLoaded == true && currentTab == graphyAiTab) {
            showWebFragment(homeViewModel.getPendingUrl())
        }
    }

    private fun handleIncomingMessage(message: String?) {
        ProgressDialogHelper.dismiss()
        if (!message.isNullOrEmpty()) {
            // When the failed request belongs to the AI tab, selection moves to home; currentTab
            // is set first, so the listener then records previousTab as home as well.
            if (currentTab == graphyAiTab) {
                currentTab = homeTab
                binding.bottomNavigation.selectedItemId = IdRes.home
            }
            showShortToast(message)
        }
    }

    private fun clearBackPressed() {
        backPressedOnce = false
    }

    private fun showCommunityOrSignIn()
    {
        //With a scene key the community web tab is loaded, else the native community is opened
        if (!sceneKey.isNullOrEmpty()) {
            openCommunity()
        } else {
            openCommunityTab()
        }
    }

    private fun handleUpdateState(appUpdateManager: AppUpdateManager, appUpdateInfo: AppUpdateInfo) {
        // Used from onResume to resume an immediate update that was already started, so leaving
        // and returning to the app shows the update screen again.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                AppUpdateType.IMMEDIATE,
                this@HomeActivity,
                updateRequestCode
            )
        }
    }

    // Keeps at most four recent tabs, the latest one last
    private fun pushTabHistory(tab: String) {
        // Example: with [home, library, account, community], pushing library drops home because
        // the size is 4, then removes the old library, leaving [account, community, library];
        // pushing the tab that is already last changes nothing.
        val size = tabHistory.size
        if (size > 0 && tabHistory[size - 1] == tab) return
        if (size == 4) {
            tabHistory.removeFirst()
        }
        tabHistory.remove(tab)
        tabHistory.add(tab)
    }

    private fun setupListeners() {
        // The listener is attached before loadStartupTab selects an item, so programmatic
        // selections there load tabs through the same path as taps.
        binding.bottomNavigation.setOnItemSelectedListener(::onNavItemSelected)
        binding.cartLayout.setOnClickListener { view: View -> onEmptyClick(view) }
        binding.checkoutButton.setOnClickListener { view: View -> openDrawer(view) }

        // The community item stays only if at least one of discussion, member chat or org
        // community is enabled.
        if (!sessionUtility.getResponseFlag("discussion") &&
            !sessionUtility.isMemberChatEnabled() &&
            !sessionUtility.isOrgCommunityEnabled()
        ) {
            binding.bottomNavigation.menu.removeItem(IdRes.community)
        }

        // The graphyai item has a separate publish option for logged-in and logged-out users, and
        // the login state at creation decides which one applies.
        if (sessionUtility.isLoggedIn()) {
            if (!sessionUtility.getAndroidOption("avatarLogInPublish", false)) {
                binding.bottomNavigation.menu.removeItem(IdRes.graphyai)
            }
        } else {
            if (!sessionUtility.getAndroidOption("avatarLogOutPublish", false)) {
                binding.bottomNavigation.menu.removeItem(IdRes.graphyai)
            }
        }
    }

    private fun onNavItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Each branch records the old tab for analytics and for login rollback before calling its
        // loader; returning true lets the bar mark the item as selected.
        return when {
            itemId == IdRes.home -> {
                AnalyticsHelper.trackTabChange(homeTab, currentTab, 1, currentTabIndex)
                previousTab = currentTab
                currentTab = homeTab
                currentTabIndex = 1
                loadHomeFragment()
                true
            }

            itemId == IdRes.library -> {
                AnalyticsHelper.trackTabChange(libraryTab, currentTab, 2, currentTabIndex)
                previousTab = currentTab
                currentTab = libraryTab
                currentTabIndex = 2
                loadLibraryFragment()
                true
            }

            itemId == IdRes.graphyai -> {
                AnalyticsHelper.trackTabChange(graphyAiTab, currentTab, 3, currentTabIndex)
                previousTab = currentTab
                currentTab = graphyAiTab
                currentTabIndex = 3
                // The AI tab shows nothing at once; the page appears only when the visibility
                // request answers through the observers.
                trackLoginState()
                true
            }

            itemId == IdRes.community -> {
                // With a scene key the state is updated immediately and the web community opens;
                // without one, the switch waits 250 ms and happens in showCommunityAfterDelay,
                // which also sends the analytics event.
                if (!sceneKey.isNullOrEmpty()) {
                    previousTab = currentTab
                    currentTab = communityTab
                    currentTabIndex = 4
                    openCommunity()
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({ showCommunityAfterDelay() }, 250)
                }
                true
            }

            itemId == IdRes.account -> {
                AnalyticsHelper.trackTabChange(accountTab, currentTab, 5, currentTabIndex)
                previousTab = currentTab
                currentTab = accountTab
                currentTabIndex = 5
                loadAccountFragment()
                true
            }

            else -> false
        }
    }

    private fun showCommunityAfterDelay() {
        // Unlike the other tabs, this event also carries whether member chat is enabled.
        AnalyticsHelper.trackTabChange(
            communityTab,
            currentTab,
            4,
            currentTabIndex,
            sessionUtility.isMemberChatEnabled()
        )
        previousTab = currentTab
        currentTab = communityTab
        currentTabIndex = 4

        // Native path: may start a separate community activity or embed CommunityFragment,
        // depending on membership.
        openCommunityTab()
    }

    private fun showTermsDialog() {
        // Only logged-in users are asked; course-admin users are compared on
        // graphyTermsOfUseVersion and everyone else on termsOfUseVersion.
        if (!sessionUtility.isLoggedIn()) return
        val key =
            if (sessionUtility.getUserJsonString("role") == "course-admin") "graphyTermsOfUseVersion" else "termsOfUseVersion"
        val org = sessionUtility.getResponseInt(key, 0)
        val user = sessionUtility.getUserInt(key, 0)
        // Example: an org version of 3 with a user version of 2 shows the dialog; 2 and 2, or 0
        // and 0, show nothing.
        if (org == 0 && user == 0) return
        if (org > user) TermsOfUseDialog().show(supportFragmentManager, "")
    }

    private fun onEmptyClick(view: View) {
    }

    private fun openDrawer(view: View) {
        // Wired to the checkout button and shows the cart order dialog; it does not touch the
        // drawer.
        CartUtility.showOrderDialog(this)
    }

    private fun showCommunityBadge(show: Boolean) {
        if (show) {
            // getOrCreateBadge adds the badge on first use; hiding it later keeps the same badge
            // and only toggles its visibility.
            binding.bottomNavigation.getOrCreateBadge(IdRes.community)
                .setBackgroundColor(resources.getColor(ColorRes.red))
            binding.bottomNavigation.getOrCreateBadge(IdRes.community).isVisible = true
        } else {
            binding.bottomNavigation.getOrCreateBadge(IdRes.community).isVisible = false
        }
    }

    private fun showLoginMessage() {
        // The "msgAfterLogin" response string is handed to the web view activity as its "URL"
        // extra.
        val message = sessionUtility.getResponseString("msgAfterLogin")
        openLoginWebView(message)
    }

    private fun openLoginWebView(message: String) {
        // Runs 1500 ms after showPostLoginMessage scheduled it, so it skips the launch if the
        // activity is already finishing.
        if (!isFinishing) {
            val intent = Intent(this, LoginLogoutWebViewActivity::class.java)
            intent.putExtra("URL", message)
            intent.putExtra("is_login", true)
            startActivity(intent)
        }
    }

    private fun handleSignUpIntent() {
        // isSignUp is set for any sign-up, while the tracking below applies only to social
        // sign-ups when the session does not require marketing consent.
        if (intent.getBooleanExtra("IS_SIGN_UP", false)) {
            isSignUp = true
        }
        if (intent.getBooleanExtra(
                "IS_SIGN_UP",
                false
            ) && (intent.getBooleanExtra("IS_SOCIAL_LOGIN", false)) && !sessionUtility.isMarketingConsentRequired
        ) {
            sessionUtility.markFirstLoggedIn()
            val group: String? = intent.getStringExtra("group")
            var socialProvider: String? = null
            // String?.equals accepts null, so a missing "group" extra matches no branch and the
            // provider stays null.
            if (group.equals("google")) {
                socialProvider = AnalyticsHelper.googleMethod
            } else if (group.equals("fb")) {
                socialProvider = "facebook"
            } else if (group.equals("kakao")) {
                socialProvider = "kakao"
            }
            // When the response asks for marketing consent, the dialog receives the provider and
            // referral code; otherwise the sign-up is reported directly with consent false.
            if (sessionUtility.getResponseFlag("marketingConsentRequired")) {
                val dialog =
                    MarketingConsentDialog(socialProvider, intent.getStringExtra("REFERRAL_CODE"))
                dialog.show(supportFragmentManager, dialog.tag)
            } else {
                AnalyticsHelper.trackSignup(
                    socialProvider,
                    intent.getStringExtra("REFERRAL_CODE"),
                    false
                )
            }
        }
    }

    private fun openExternalUrl(url: String) {
        // Any failure, such as no app able to open the URL or a malformed page value, is printed
        // and ignored, so a tapped link may simply do nothing.
        try {
            // A custom tab is used when AppUtils provides one; otherwise the URL goes to any app
            // that handles ACTION_VIEW.
            val launcher = AppUtils.getCustomTabsIntent(this)
            if (launcher != null) {
                launcher.launchUrl(this, Uri.parse(url))
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadStartupTab() {
        // Launched on the main dispatcher, so the body runs after the current callback returns,
        // once onCreate or onNewIntent has finished its setup.
        CoroutineScope(Dispatchers.Main).launch {
            delay(0)

            // With no GO_TO_TAB extra the store is assumed, and when the store is unavailable the
            // library replaces whatever was asked for.
            var goToTab = intent.getStringExtra("GO_TO_TAB") ?: "STORE"

            if (!sessionUtility.isStoreAvailable()) {
                goToTab = "LIBRARY"
            }

            fun selectMenuItem(menuItemId: Int) {
                binding.bottomNavigation.selectedItemId = menuItemId
            }

            // Handle the case when only community tab is required (communityOnlyApp option is true)
            if (sessionUtility.getAndroidOption("communityOnlyApp", false)) {
                val extras = intent.extras
                if (extras != null) {
                    if (!sceneKey.isNullOrEmpty()) {
                        pendingLink = extras.getString("link", null)
                    }
                }
                binding.bottomNavigation.menu.findItem(IdRes.home).isVisible = false
                binding.bottomNavigation.menu.findItem(IdRes.library).isVisible = false
                binding.bottomNavigation.menu.findItem(IdRes.graphyai)?.isVisible = false

                // LibraryTab.valueOf throws for any name that is not exactly an enum constant, so
                // GO_TO_TAB must carry a constant name such as "COMMUNITY".
                if (LibraryTab.valueOf(goToTab) == LibraryTab.COMMUNITY || LibraryTab.valueOf(goToTab) == LibraryTab.COMMUNITY_CHAT) {
                    if (!sceneKey.isNullOrEmpty()) {
                        selectMenuItem(IdRes.community)
                    } else {
                        selectMenuItem(IdRes.account)
                    }

                    // The community item is selected only with a scene key; without one, account
                    // is selected and the native community is opened through its own login check.
                    showCommunityOrSignIn()
                } else {
                    selectMenuItem(IdRes.account)
                    loadAccountFragment()
                }

                return@launch
            } else {
                // Selecting home here loads the home tab through the listener, so it lies beneath
                // any screen a later branch opens.
                selectMenuItem(IdRes.home)
            }


            if (!storeEnabled) {
                goToTab = "STORE"
            }

            when (LibraryTab.valueOf(goToTab)) {
                LibraryTab.STORE -> {
                    // Nothing to do here
                }

                LibraryTab.LIBRARY -> {
                    selectMenuItem(IdRes.library)
                }

                // With a scene key the "link" extra is kept for handleLoginUrl and the web
                // community opens; without one, ChatLinkHelper builds a chat screen from the
                // extras unless it asks to skip them.
                LibraryTab.COMMUNITY_CHAT -> {
                    val extras = intent.extras
                    if (extras != null) {
                        if (!sceneKey.isNullOrEmpty()) {
                            pendingLink = extras.getString("link", null)
                            selectMenuItem(IdRes.community)
                        } else {
                            if (!ChatLinkHelper.shouldSkipNotification(extras)) {
                                val intentContent =
                                    ChatLinkHelper.buildContentIntent(this@HomeActivity, extras)
                                startActivity(intentContent)
                            }
                        }
                    }
                }

                LibraryTab.BLOGS -> {
                    openBlog()
                }

                LibraryTab.HELP -> {
                    openContactUs()
                }

                LibraryTab.ABOUT -> {
                    openAboutUs()
                }

                LibraryTab.FACEBOOK -> {
                    openFacebook()
                }

                LibraryTab.INSTAGRAM -> {
                    openInstagram()
                }

                LibraryTab.TWITTER -> {
                    openTwitter()
                }

                LibraryTab.ORDER_DETAILS -> {
                    val intent = Intent(this@HomeActivity, OrderDetailsActivity::class.java)
                        .putExtra("is_login", true)
                    // Reaching ORDER_DETAILS means a GO_TO_TAB extra was present, so the extras
                    // bundle exists here; all of it is forwarded to the order screen.
                    startActivity(intent.putExtras(getIntent().extras!!))
                }

                LibraryTab.AFFILIATE -> {
                    val intent = Intent(this@HomeActivity, AffiliateActivity::class.java)
                    startActivity(intent)
                }

                LibraryTab.REFERRERS -> {
                    val intent = Intent(this@HomeActivity, ReferNEarnActivity::class.java)
                    startActivity(intent)
                }

                LibraryTab.COMMUNITY -> {
                    // If scene key is present, open the community web tab, else the native community
                    storeEnabled = false
                    if (!sceneKey.isNullOrEmpty()) {
                        openCommunity()
                        selectMenuItem(IdRes.community)
                    } else {
                        // Member chat opens MessageActivity directly; otherwise selecting the item
                        // goes through the delayed native community path.
                        if (sessionUtility.isMemberChatEnabled()) {
                            val intent = Intent(this@HomeActivity, MessageActivity::class.java)
                            startActivity(intent)
                        } else {
                            selectMenuItem(IdRes.community)
                        }
                    }
                }

                LibraryTab.LOGOUT -> {
                    sessionUtility.logout("")
                }

                else -> {}
            }
        }
    }

    private fun checkUserVerification() {

        // Checkout-V2 organisations use the narrower checkPhoneVerification; the checks below run
        // in order and start at most one screen.
        if (sessionUtility.isCheckoutV2LoginSignupFlow() && !skipVerification) {
            checkPhoneVerification()
            return
        }

        var phone = sessionUtility.getUserJsonString("phone")
        // Phone verification comes before email, and email comes before custom fields; each step
        // runs only when the organisation requires it and the user flag is still false.
        if (sessionUtility.getResponseFlag("userMobileVerify") && !sessionUtility.getUserFlag("phoneVerified")) {
            if (isPhonePrimary) {
                // When phone is the primary field, only numbers starting with "+91" are sent to
                // verification; other numbers skip this step and also skip the email and
                // custom-field checks.
                if (phone.startsWith("+91")) {
                    val dialCode = AppUtils.getCountryCodeFromNumber(this, phone)
                    val emailPhoneLoginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
                        .putExtra("IS_VERIFY_PHONE", true)
                    startActivity(
                        emailPhoneLoginIntent.putExtra(
                            "PHONE_NUMBER",
                            phone.replace(dialCode, "")
                        ).putExtra("UPDATE_PROFILE", true)
                    )
                }
            } else {
                val dialCode = AppUtils.getCountryCodeFromNumber(this, phone)
                val emailPhoneLoginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
                    .putExtra("IS_VERIFY_PHONE", true)
                startActivity(
                    emailPhoneLoginIntent.putExtra(
                        "PHONE_NUMBER",
                        phone.replace(dialCode, "")
                    ).putExtra("UPDATE_PROFILE", true)
                )
            }
        } else if (sessionUtility.getResponseFlag("userEmailVerify") && !sessionUtility.getUserFlag(
                "emailVerified"
            )
        ) {
            val emailLoginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
                .putExtra("IS_VERIFY_EMAIL", true).putExtra("UPDATE_PROFILE", true)
            startActivity(emailLoginIntent)
        } else if (!AppUtils.isCustomFieldsComplete(this)) {
            val customFieldsIntent = Intent(this, CustomFieldsActivity::class.java)
                .putExtra("IS_PART_OF_COURSES", true)
            startActivity(customFieldsIntent)
        }
    }

    private fun checkPhoneVerification() {
        var phone = sessionUtility.getUserJsonString("phone")
        // This phone step applies only to users whose country code is "IN"; everyone else falls
        // through to the email and custom-field checks.
        if (sessionUtility.getResponseFlag("userMobileVerify") && !sessionUtility.getUserFlag("phoneVerified") && sessionUtility.getUserCountryCode() == "IN") {
            val dialCode = AppUtils.getCountryCodeFromNumber(this, phone)
            val emailPhoneLoginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
                .putExtra("IS_VERIFY_PHONE", true)
            startActivity(
                emailPhoneLoginIntent.putExtra("PHONE_NUMBER", phone.replace(
                    dialCode, ""
                )
                ).putExtra("UPDATE_PROFILE", true)
            )
        } else if (sessionUtility.getResponseFlag("userEmailVerify") && !sessionUtility.getUserFlag(
                "emailVerified"
            )
        ) {
            val emailLoginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
                .putExtra("IS_VERIFY_EMAIL", true).putExtra("UPDATE_PROFILE", true)
            startActivity(emailLoginIntent)
        } else if (!AppUtils.isCustomFieldsComplete(this)) {
            val customFieldsIntent = Intent(this, CustomFieldsActivity::class.java)
                .putExtra("IS_PART_OF_COURSES", true)
            startActivity(customFieldsIntent)
        }
    }

    private fun handleUpdateAvailability(appUpdateManager: AppUpdateManager, appUpdateInfo: AppUpdateInfo) {

        // The available version code is stored before the check so that onActivityResult can later
        // ask isGreaterThanFour about the same number.
        updateAvailability = appUpdateInfo.availableVersionCode()

        if (sessionUtility.isGreaterThanFour(updateAvailability) || sessionUtility.shouldShowInAppUpdate()) {

            this@HomeActivity.appUpdateInfo = appUpdateInfo
            // The immediate flow starts only when the Play update state is UPDATE_AVAILABLE; other
            // states keep the info but show nothing.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo, AppUpdateType.IMMEDIATE, this@HomeActivity, updateRequestCode
                )

                // The launch time is saved in epoch milliseconds through setLastInAppUpdateShowAt.
                val now = Date().time
                sessionUtility.setLastInAppUpdateShowAt(now)
            }
        }
    }

    private fun syncMembership() {
        // subscription is a shared top-level value; an active membership discards it, otherwise
        // membership details are fetched so checkout can be prepared for it.
        if (subscription != null) {

            if (sessionUtility.isMembershipActive()) {
                subscription = null
                return
            }

            CourseApi.getMembership(object : CourseApi.MembershipCallback {
                override fun onSuccess(membershipModel: MembershipModel) {
                    CheckoutHelper.prepareCheckout(
                        this@HomeActivity, sessionUtility,
                        subscription,
                        membershipModel, null
                    )
                    // Both callbacks clear it, so each pending subscription is processed at most
                    // once whatever the result.
                    subscription = null
                }

                override fun onError(error: ApiError?) {
                    subscription = null
                }
            })
        }
    }

    private fun registerConnectivityListener() {
        // The listener is kept in unreadListener before registering, and each status change shows
        // or hides the red community badge.
        AppConfig.registerUnreadListener(object: ChannelRepository.UnreadMessageStatusListener {
            override fun onUnreadChanged(memberExists: Boolean) {
                showCommunityBadge(memberExists)
            }
        }.also { unreadListener = it })
    }

    private fun isCommunityMember(): Boolean {
        // Every call hides the community badge, including the call from onResume, until the unread
        // listener shows it again.
        showCommunityBadge(false)
        // && binds tighter than ||, so org community alone is enough; otherwise member chat must
        // be on together with membership or community chat access.
        val isMember =
            sessionUtility.isOrgCommunityEnabled() || sessionUtility.isMemberChatEnabled() && (sessionUtility.isMembershipEnabled() || sessionUtility.hasCommunityChatAccess())
        return isMember
    }

    private fun openCommunityTab() {
        val needsLogin = AppPreferences.requireLogin(
            this,
            "COMMUNITY",
            applicationLevel.getLocalizedString(
                StringRes.login_discussion_alert,
                "login_discussion_alert"
            ),
            "community"
        )

        if (!needsLogin) {
            // Members get a full-screen community activity; non-members get CommunityFragment
            // embedded in the container.
            if (isCommunityMember()) {
                // When AppForegroundState reports foreground, AudioRoomsActivity opens; otherwise
                // org community opens MessageActivity with a quick bottom-in animation and an
                // analytics event, and anything else opens CommunityActivity.
                if (AppForegroundState.isForeground()) {
                    val intent = Intent(this, AudioRoomsActivity::class.java)
                    startActivity(intent)
                } else {
                    if (sessionUtility.isOrgCommunityEnabled()) {
                        val intent = Intent(this, MessageActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(AnimRes.bottom_in_quick, AnimRes.nothing)
                        Analytics2.trackEvent("bottom_bar", "Open club")
                    } else {
                        startActivity(Intent(this, CommunityActivity::class.java))
                    }
                }
            } else {

                pushTabHistory(communityTab)
                hideFragments()
                // Reuses an attached CommunityFragment, or adds one under the back-stack name
                // communityTab.
                communityFragment?.takeIf { it.isAdded }?.let { fragment ->
                    supportFragmentManager.beginTransaction().show(fragment).commit()
                    return
                }
                Log.d(TAG, "loadCommunityFragment: ")
                communityFragment = CommunityFragment.newInstance()
                supportFragmentManager.beginTransaction().addToBackStack(communityTab)
                    .add(IdRes.frame_container, communityFragment!!).commit()

            }
        } else {
            Handler(Looper.getMainLooper()).postDelayed({ restoreTabAfterDenied() }, 100)
        }

    }

    // Login is needed before the community tab opens, so go back to the previous tab
    private fun restoreTabAfterDenied() {
        currentTab = previousTab
        selectMenuItemForTab()
    }

    private fun setupDrawer() {
        drawerFragment = DrawerFragment.newInstance()
        // The drawer lives in frame_drawer, which hideFragments leaves alone when switching tabs.
        supportFragmentManager.beginTransaction()
            .replace(IdRes.frame_drawer, DrawerFragment.newInstance()).commit()
    }

    private fun trackLoginState() {
        // The status string is sent with the login flag; the reply arrives through loggedInDetail,
        // loggedOutDetail or errorMessage.
        val status =
            if (sessionUtility.isLoggedIn()) "android_logged_in" else "android_logged_out"
        ProgressDialogHelper.showProgress(this)
        homeViewModel.loadVisibility(status, sessionUtility.isLoggedIn)
    }

    fun selectCommunityTab() {
        // Setting selectedItemId fires onNavItemSelected, so callers get the full tab switch, not
        // just the highlight.
        binding.bottomNavigation.selectedItemId = IdRes.community
    }

    fun selectHomeTab() {
        binding.bottomNavigation.selectedItemId = IdRes.home
    }

    fun openKakaoChannel(kakaoChannelId: String) {
        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://pf.kakao.com/" + kakaoChannelId + "/chat"))
        // NEW_TASK opens the channel chat outside this app's task.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun openWhatsApp() {

        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://api.whatsapp.com/send?phone=" + sessionUtility.getResponseString("whatsappMobileNumber") + "&text=" + sessionUtility.getResponseString("whatsappDefaultMessage")))
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onRefreshRequested() {
        // Called through RefreshListener; afterwards resetCommunityTabIfNeeded stops moving the
        // selection away from community.
        communityVisited = true
    }

    fun showCartSummary() {
        val carts: List<ShoppingCartOrderEntity>? = SessionUtility.getInstance(this).shoppingCartList
        // A null or empty cart hides the bar and removes the bottom padding; otherwise the content
        // gets 70 dp of padding so it stays above the bar.
        if (carts != null && !carts.isEmpty()) {
            binding.cartLayout.visibility = View.VISIBLE
            binding.cartImageSecond.visibility = View.GONE
            binding.contentContainer.setPadding(0, 0, 0, AppPreferences.dpToPx(this, 70f).toInt())
            Glide.with(this).load(carts[0].getThumbnailUrl()).placeholder(DrawableRes.bg_course_cover)
                .error(DrawableRes.bg_course_cover).apply(ImageOptions.defaultOptions()).into(binding.cartImageFirst)
            binding.cartTitleText.text = carts[0].getItemName()

            if (carts.size >= 2) {
                binding.cartImageSecond.visibility = View.VISIBLE
                Glide.with(this).load(carts[1].getThumbnailUrl()).placeholder(DrawableRes.bg_course_cover)
                    .error(DrawableRes.bg_course_cover).apply(ImageOptions.defaultOptions()).into(binding.cartImageSecond)
                // With two or more items the title becomes a localized item count; only the first
                // two thumbnails are shown.
                binding.cartTitleText.text = applicationLevel.getLocalizedString(StringRes.items_count, "items_count", carts.size)
            }

            // Example: subtotals 199.0 and 50.5 add up to 249.5, and with the org code "INR" the
            // text reads "INR" followed by formatAmount(249.5).
            var cartTotal = 0f
            for (cart in carts) {
                cartTotal += cart.getSubTotal().toFloat()
            }
            var currencyCode: String = SessionUtility.getInstance(this).organisationCurrencyCode
            // An empty organisation currency falls back to the currency_symbol string resource.
            if (currencyCode.isEmpty()) {
                currencyCode = resources.getString(StringRes.currency_symbol)
            }
            binding.cartTotalText.text = currencyCode + CurrencyFormatter.formatAmount(cartTotal)
        } else {
            binding.contentContainer.setPadding(0, 0, 0, 0)
            binding.cartLayout.visibility = View.GONE
        }
    }

    fun showPostLoginMessage() {
        // Shown only right after a login or registration screen, when the organisation enables it,
        // with a 1500 ms delay.
        if (sessionUtility.isLoggedIn() && intent.getBooleanExtra(
                "IS_FROM_LOGIN_REGISTER",
                false
            ) && sessionUtility.getResponseFlag("showMsgAfterLogin")
        ) {
            Handler(Looper.getMainLooper()).postDelayed({ showLoginMessage() }, 1500)
        }
    }

    fun showNotificationPrompt() {
        // Acts only when the intent came from a membership notification and purchases are blocked,
        // and then offers the plan dialog.
        if (!intent.getBooleanExtra(IntentKeys.instance.isMembershipNotificationKey, false)) return
        if (sessionUtility.isPurchaseBlocked()) {
            val dialog =
                MembershipPlanDialog.newInstance("notification")
            dialog.show(supportFragmentManager, dialog.tag)
        }
    }


    fun openAboutUs() {
        val intent = Intent(this, AboutUsActivity::class.java)
        startActivity(intent)
    }

    fun openBlog() {
        val intent = Intent(this, BlogActivity::class.java)
        startActivity(intent)
    }


    fun checkForAppUpdate() {

        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()

        // Only success is handled; if the Play update query fails, no update prompt appears.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            handleUpdateAvailability(appUpdateManager, appUpdateInfo)
        }
    }

    fun openContactUs() {
        val intent = Intent(this, ContactUsActivity::class.java)
        startActivity(intent)

    }

    fun openFacebook() {
        // Each footer link reads one key under "footerOptions" and opens it through
        // openExternalUrl, which ignores any failure.
        val pageName = sessionUtility.getResponseStringFrom("footerOptions", "fbPage")
        openExternalUrl(pageName)
    }

    fun openInstagram() {
        val pageName = sessionUtility.getResponseStringFrom("footerOptions", "instaPage")
        openExternalUrl(pageName)
    }

    fun openLinkedIn() {
        val pageName = sessionUtility.getResponseStringFrom("footerOptions", "linkedinPage")
        openExternalUrl(pageName)
    }

    fun openTwitter() {
        val pageName = sessionUtility.getResponseStringFrom("footerOptions", "twitterPage")
        openExternalUrl(pageName)
    }

    fun openYoutube() {
        val pageName = sessionUtility.getResponseStringFrom("footerOptions", "yPage")
        openExternalUrl(pageName)
    }

    /**
     * Hides every fragment in the container except the drawer and dialogs, so only the tab shown
     * next is visible.
     */
    fun hideFragments() {
        val fragmentTransaction =
            supportFragmentManager.beginTransaction()
        for (fragment in supportFragmentManager.fragments) {
            // The drawer fragment lives in its own frame and must survive tab changes, and a dialog
            // (such as the login prompt a tab shows) stays over them.
            if (fragment !is DrawerFragment && fragment !is DialogFragment) {
                fragmentTransaction.hide(fragment)
            }
        }
        fragmentTransaction.commit()
    }

    fun openPlayStore() {
        // The market URI opens the Play Store app; when no app handles it, the same listing opens
        // as a web page.
        binding.drawerLayout.closeDrawer(Gravity.START)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying updateRequestCode are treated as update results; every result is
        // still passed on below.
        if (requestCode == updateRequestCode) {
            val isForceUpdate = sessionUtility.isGreaterThanFour(updateAvailability)
            val inAppUpdateDays = appUpdateInfo?.clientVersionStalenessDays()
            when (resultCode) {
                RESULT_OK -> {
                    AnalyticsHelper.trackUpdateStarted(isForceUpdate, inAppUpdateDays)
                    Toast.makeText(
                        this, applicationLevel.getLocalizedString(
                            StringRes.app_update_starts, "app_update_starts"
                        ), Toast.LENGTH_LONG
                    ).show()
                }

                RESULT_CANCELED -> {
                    AnalyticsHelper.trackUpdateCanceled(isForceUpdate, inAppUpdateDays)
                    // A cancelled update is checked again only when isGreaterThanFour holds, and
                    // that check starts the immediate flow again while UPDATE_AVAILABLE.
                    if (sessionUtility.isGreaterThanFour(updateAvailability)) {
                        Toast.makeText(
                            this,
                            applicationLevel.getLocalizedString(
                                StringRes.app_update_alert,
                                "app_update_alert"
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                        checkForAppUpdate()
                    }
                }

                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    Toast.makeText(
                        this, applicationLevel.getLocalizedString(
                            StringRes.app_update_failed, "app_update_failed"
                        ), Toast.LENGTH_LONG
                    ).show()
                    // A failed install retries under the same isGreaterThanFour condition; other
                    // failures only show the toast.
                    if (sessionUtility.isGreaterThanFour(updateAvailability)) {
                        checkForAppUpdate()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to the fragment that findFragmentById returns for frame_container.
        val fragment = supportFragmentManager.findFragmentById(IdRes.frame_container)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(Gravity.START)) {
            binding.drawerLayout.closeDrawer(Gravity.START)
            return
        }

        // Drops the current tab, then selects the one before it. Example: [home, library, account]
        // becomes [home, library] and library is selected; its loader's pushTabHistory sees
        // library already last and changes nothing.
        if (tabHistory.size > 0) tabHistory.removeLast()

        if (tabHistory.size > 0) {
            // This local previousTab shadows the field of the same name and is used only to pick
            // the menu item.
            val previousTab = tabHistory[tabHistory.size - 1]
            when (previousTab) {
                homeTab -> binding.bottomNavigation.selectedItemId = IdRes.home
                libraryTab -> binding.bottomNavigation.selectedItemId = IdRes.library
                graphyAiTab -> binding.bottomNavigation.selectedItemId = IdRes.graphyai
                communityTab -> binding.bottomNavigation.selectedItemId = IdRes.community
                accountTab -> binding.bottomNavigation.selectedItemId = IdRes.account
            }
            return
        }

        // With no history left, a non-home tab returns to home first, except in community-only
        // apps where home is hidden.
        if (currentTab != homeTab && !sessionUtility.getAndroidOption("communityOnlyApp", false)) {
            binding.bottomNavigation.selectedItemId = IdRes.home
            return
        }

        // At the root, the first press shows a toast and the second press within 2000 ms finishes
        // the activity.
        if (backPressedOnce) {
            finish()
            return
        }
        backPressedOnce = true
        Toast.makeText(
            this, applicationLevel.getLocalizedString(
                StringRes.press_back_to_exit_msg, "press_back_to_exit_msg"
            ), Toast.LENGTH_SHORT
        ).show()

        Handler(Looper.getMainLooper()).postDelayed({ clearBackPressed() }, 2000)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only StoreFragment reloads banners, in either orientation; HomeStoreFragment is left as
        // is.
        if (currentFragment is StoreFragment) {
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> (currentFragment as StoreFragment).loadBanners()
                Configuration.ORIENTATION_PORTRAIT -> (currentFragment as StoreFragment).loadBanners()
                else -> {}
            }
        }
    }

    private fun selectMenuItemForTab() {
        // Setting the item fires onNavItemSelected, so the restored tab is loaded again and
        // previousTab becomes the current value.
        when (currentTab) {
            homeTab -> binding.bottomNavigation.selectedItemId = IdRes.home
            libraryTab -> binding.bottomNavigation.selectedItemId = IdRes.library
            graphyAiTab -> binding.bottomNavigation.selectedItemId = IdRes.graphyai
            communityTab -> binding.bottomNavigation.selectedItemId = IdRes.community
            accountTab -> binding.bottomNavigation.selectedItemId = IdRes.account
        }
    }

    private fun updateMenuTitles() {
        try {
            // Items removed by setupListeners return null and are skipped; account is assumed
            // present, and any failure leaves the remaining titles unchanged.
            val homeItem = binding.bottomNavigation.menu.findItem(IdRes.home)
            if (homeItem != null) {
                homeItem.title = applicationLevel.getLocalizedString(StringRes.home, "home")
            }
            val libraryItem = binding.bottomNavigation.menu.findItem(IdRes.library)
            if (libraryItem != null) {
                libraryItem.title = applicationLevel.getLocalizedString(StringRes.library, "library")
            }

            val graphyAiItem = binding.bottomNavigation.menu.findItem(IdRes.graphyai)
            if (graphyAiItem != null) {
                graphyAiItem.title = applicationLevel.getLocalizedString(StringRes.graphy_ai, "graphy_ai")
            }

            val communityItem = binding.bottomNavigation.menu.findItem(IdRes.community)
            if (communityItem != null) {
                communityItem.title = applicationLevel.getLocalizedString(StringRes.community, "community")
            }

            binding.bottomNavigation.menu.findItem(IdRes.account).title =
                applicationLevel.getLocalizedString(StringRes.account, "account")
        } catch (ex: Exception) {
            // NO-OP
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HomeBinding.inflate(layoutInflater)
        // Initialize ViewModel using ViewModelProvider
        homeViewModel = ViewModelProvider(this).get(VisibilityViewModel::class.java)
        // sceneKey and isPhonePrimary are read before the listeners, observers and startup routing
        // that depend on them.
        sceneKey = sessionUtility.getResponseString("scenesKey")
        isPhonePrimary = sessionUtility.getResponseString("primaryFieldPhone").equals("true", true)
        setContentView(binding.root)
        Log.d(TAG, "onCreate FCM Token: " + sessionUtility.getFcmPushToken())

        applyScreenSecurity()

        // Update menu titles with translations
        updateMenuTitles()

        setupDrawer()
        setupListeners()
        showPostLoginMessage()
        showTermsDialog()

        checkForAppUpdate()

        //Check for signup via social login
        handleSignUpIntent()

        // Session initialization runs only for organisations without a scene key.
        if (sceneKey.isNullOrEmpty()) {
            ApplicationLevel.getInstance().initializeSession()
        }

        registerConnectivityListener()

        syncMembership()
        // Observers are attached before loadStartupTab, whose posted body can trigger view model
        // requests.
        observeViewModel()
        loadStartupTab()

        val courseId = sessionUtility.getOpenCourseId()
        // A course item is opened directly only when both a course id and an item id are stored
        // and the user is logged in.
        if (!courseId.isNullOrEmpty()) {
            val itemId = sessionUtility.getOpenItemId()
            if (!itemId.isNullOrEmpty() && sessionUtility.isLoggedIn) {
                openCourseToc()
            }
        }


    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes loadStartupTab read the new extras, such as GO_TO_TAB and
        // link.
        setIntent(intent)

        setIntent(intent)
        loadStartupTab()
    }

    override fun onDestroy() {
        // Removes the listener stored by registerConnectivityListener so badge updates stop once
        // the activity is gone.
        unreadListener?.let { ChannelRepository.removeUnreadMessageStatusListener(it) }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the cart bar reflects changes made in other screens and an
        // in-progress update is resumed.
        showNotificationPrompt()
        showCartSummary()
        resetCommunityTabIfNeeded()
        checkAppUpdate()
    }

    private fun resetCommunityTabIfNeeded() {
        // Acts only when community is selected, the user is a member (whose community opens as a
        // separate activity) and onRefreshRequested has not been called.
        if (currentTab != communityTab || !isCommunityMember() || communityVisited) {
            return
        }

        // On the native path the selection goes back to the previous tab; web community tabs stay
        // selected.
        if (sceneKey.isNullOrEmpty()) {
            currentTab = previousTab
            selectMenuItemForTab()
        }
    }

    private fun checkAppUpdate() {
        // Unlike checkForAppUpdate, this only resumes an update that is already in progress.
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            handleUpdateState(appUpdateManager, appUpdateInfo)
        }
    }

    private fun openCourseToc() {
        val courseTocIntent = Intent(this, CourseTocActivity2::class.java)
        // The same stored item id is sent as both ITEM_ID and OPEN_ITEM, with fixed
        // non-downloaded, non-sample flags and an empty title.
        courseTocIntent.putExtra("IS_DOWNLOADED", false)
        courseTocIntent.putExtra("IS_ITEM_DOWNLOADABLE", false)
        courseTocIntent.putExtra("TITLE", "")
        courseTocIntent.putExtra("COURSE_TYPE", "normal")
        courseTocIntent.putExtra("IS_SAMPLE", false)
        courseTocIntent.putExtra("COURSE_ID", sessionUtility.getOpenCourseId())
        courseTocIntent.putExtra("ITEM_ID", sessionUtility.getOpenItemId())
        courseTocIntent.putExtra("OPEN_ITEM", sessionUtility.getOpenItemId())
        startActivity(courseTocIntent)
    }

    companion object {
        /** Set when the user uploads a new profile picture, so that the home screen reloads the profile. */
        @JvmField
        var shouldRefreshProfile = false
    }
}
