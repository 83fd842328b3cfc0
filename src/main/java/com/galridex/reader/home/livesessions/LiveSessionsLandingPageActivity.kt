/*
 * Shows the landing page for one live session. The view model is asked for the session, and
 * renderState passes the loaded model to bindLiveSession, which fills in the cover, status chip,
 * price, description, outcomes, testimonials and hosts, and wires up the register buttons. The
 * register button's current text decides what a tap does in handleRegistration: open a live class,
 * play a recording, register for free, start checkout, or send the user to login or profile
 * completion. Flags set during binding (paid, registered, batch full, expired, has-description and
 * others) are read later by the visibility helpers and click handlers, so they mean nothing until
 * a session has been bound. The description is rendered in a WebView whose client sends every
 * tapped link outside the page and, once the page loads, schedules the final visibility pass.
 */
package com.galridex.reader.home.livesessions

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.community.activities.MessageActivity
import com.galridex.reader.activity.DyteLiveClassActivity
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.activity.NewsLinkActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.activity.WebviewActivity
import com.galridex.reader.activity.ZoomLiveClassActivity
import com.galridex.reader.customviews.ViewTooltip
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.models.ZoomMeetingResponse
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.activities.CustomFieldsActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AppConfig
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.ProgressDialogHelper
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.showLongToast
import com.galridex.reader.utility.showShortToast

import app.chat2.VisibilityViewModel

import app.membership.PaymentSheetFragment

import app.reader.people.HostPagerAdapter
import app.reader.people.LiveSessionsViewState
import app.reader.people.OutcomeAdapter
import app.reader.people.TestimonialPagerAdapter

import databinding.LiveSessionsLandingBinding

import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress

import resources.AnimRes
import resources.ColorRes
import resources.DrawableRes
import resources.RawResources
import resources.StringRes

import androidx.browser.customtabs.CustomTabsIntent

import java.text.SimpleDateFormat
import java.util.HashMap

import org.json.JSONObject

/**
 * Implements both sheet listener interfaces so the order-details and payment sheets it shows can
 * call back into it for login requests and for opening links.
 */
class LiveSessionsLandingPageActivity :
    BaseMviActivity<LiveSessionsViewState, AnalyticsTracker, LiveSessionsViewModel>(),
    OrderDetailsSheetFragment.Listener,
    PaymentSheetFragment.Listener {

    /**
     * Inflated in onCreate before any other member touches a view, so every later method can
     * assume it is set.
     */
    lateinit var binding: LiveSessionsLandingBinding
    /**
     * Read from the ITEM_ID extra and passed unchanged to the fetch, registration, recording URL,
     * class launch, login extras and checkout JSON; a missing extra leaves it null for all of
     * those.
     */
    private var itemId: String? = null
    /**
     * Session type from the model; launchForResponse compares it against one exact value to choose
     * which class activity to open.
     */
    private var sessionType: String? = null
    /**
     * Readable from outside but only written here, from the model's recordingEnabled, with null
     * treated as false.
     */
    var isRecordingEnabled = false
        private set
    private var isPaid = false
    private var userRegistered = false
    private var batchFull = false
    private var expired = false
    private var userLoggedIn = false
    private var priceLabel: String? = null
    private var sessionStatus: String? = null
    private var recordingCompleted = false
    /**
     * Stays -1 until bindLiveSession parses the model's start time; the chip and button helpers
     * receive this value.
     */
    private var startedAtMillis: Long = -1
    private var title: String? = null
    private var price: Double? = null
    private var mrp: String? = null
    private var hasDescription = false
    /**
     * Replaced by the shared icon code map when outcomes exist, and handed to OutcomeAdapter for
     * its rows.
     */
    private var iconCodeMap: HashMap<String, String> = HashMap()
    private var whiteboardPdfLink: String? = null
    /**
     * One-shot flag set only by the presence of the trigger_registration extra; bindLiveSession
     * clears it after starting registration once.
     */
    private var triggerRegistration = false
    /**
     * One-shot flag set by the show_bottom_sheet extra; bindLiveSession consumes it to mark the
     * user registered and show the order sheet for orderId.
     */
    private var showBottomSheet = false
    /**
     * Order id taken from the ORDER_ID extra, and only when show_bottom_sheet is present.
     */
    private var orderId: String? = null
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Full cover URL kept after binding so startCheckout can use it as the cart thumbnail.
     */
    private var coverUrl: String = ""
    override val viewModel: LiveSessionsViewModel by viewModels()
    /**
     * Parses start times that carry milliseconds and a numeric zone offset, as
     * AppUtils.parseDateToMillis expects.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private var isFinancialCreator = false
    /**
     * Starts as the organisation currency value, or the string resource when that is null;
     * bindLiveSession replaces it with the symbol for the session's own currency, but only for
     * paid sessions.
     */
    private var currencySymbol: String =
        SessionUtility.getInstance(this).organisationCurrencyCode ?: resources.getString(StringRes.currency_symbol)
    /**
     * The session's currency, set only for paid sessions; startCheckout compares organisation
     * currency values against it to decide whether a gateway applies.
     */
    private var currencyCode: String? = null
    private lateinit var homeViewModel: VisibilityViewModel
    /**
     * Latest discount computed from mrp and price, or null when either is missing; sent with the
     * checkout item as a string.
     */
    private var discountPercent: Double? = 0.0
    /**
     * Read once in onCreate. A non-empty value sends "claim invite" taps to the community web page
     * instead of messages, and hides the register button in some batch-full cases.
     */
    private var scenesKey: String? = null

    /**
     * Order matters: the binding must exist before setupTexts, readIntentExtras must fill itemId
     * before the fetch intent is built, and the download receiver is registered once per activity
     * instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LiveSessionsLandingBinding.inflate(layoutInflater)
        homeViewModel = ViewModelProvider(this).get(VisibilityViewModel::class.java)
        scenesKey = sessionUtility.getResponseString("scenesKey")
        setContentView(binding.root)
        setupTexts()
        readIntentExtras()
        setupClickListeners()
        // Sends the initial fetch; results come back through renderState, which the base MVI
        // activity is expected to call for each new state.
        viewModel.processIntent(
            AnalyticsTracker.FetchLiveSession(sessionUtility.isLoggedIn, itemId)
        )
        observeViewModel()
        registerDownloadReceiver(viewModel)

    }

    /**
     * Applies each view state. Loading hides the content, Success hands the model to
     * bindLiveSession, and Empty shows the section frames without data.
     */
    override fun renderState(state: LiveSessionsViewState) {
        // Stops the pull-to-refresh spinner on every state, Loading included, so a refresh only
        // shows the full-screen loading layout.
        binding.swipeRefresh.isRefreshing = false

        // A state without a session result leaves the screen exactly as it was.
        state.liveSessionResult?.let { result ->
            when (result) {
                is LiveSessionResult.Loading -> {
                    binding.loadingLayout.root.visibility = View.VISIBLE
                    binding.coverCard.visibility = View.INVISIBLE
                    binding.titleText.visibility = View.INVISIBLE
                    binding.sessionInfoLayout.visibility = View.INVISIBLE
                    binding.priceLayout.visibility = View.INVISIBLE
                    binding.aboutWebinarLabel.visibility = View.INVISIBLE
                    binding.txtDescription.visibility = View.INVISIBLE
                    binding.outcomeLabel.visibility = View.INVISIBLE
                    binding.outcomeList.visibility = View.INVISIBLE
                    binding.testimonialsLabel.visibility = View.INVISIBLE
                    binding.bottomLayout.visibility = View.INVISIBLE
                }
                is LiveSessionResult.Success -> {
                    // Success does not reveal the sections itself; updateVisibility does that
                    // later, after the description page loads or after the scheduled delay.
                    bindLiveSession(result.liveSessionModel)
                }
                is LiveSessionResult.Empty -> {
                    binding.loadingLayout.root.visibility = View.GONE
                    binding.coverCard.visibility = View.VISIBLE
                    binding.titleText.visibility = View.VISIBLE
                    binding.sessionInfoLayout.visibility = View.VISIBLE
                    // Called in place of setting bottomLayout and priceLayout directly, so the
                    // paid and purchase-blocked rule also applies on the empty screen.
                    updateJoinVisibility()
                    binding.aboutWebinarLabel.visibility = View.VISIBLE
                    binding.txtDescription.visibility = View.VISIBLE
                    binding.outcomeLabel.visibility = View.VISIBLE
                    binding.outcomeList.visibility = View.VISIBLE
                    binding.testimonialsLabel.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Final visibility pass once a session has been bound. Each optional section shows only when
     * bindLiveSession found content for it, and the cover, title and info rows are always shown.
     */
    private fun updateVisibility() {
        binding.loadingLayout.root.visibility = View.GONE
        if (hasDescription) {
            binding.txtDescription.visibility = View.VISIBLE
            binding.aboutWebinarLabel.visibility = View.VISIBLE
        } else {
            binding.txtDescription.visibility = View.GONE
            binding.aboutWebinarLabel.visibility = View.GONE
        }
        if (hasOutcomes) {
            binding.outcomeLabel.visibility = View.VISIBLE
            binding.outcomeList.visibility = View.VISIBLE
        } else {
            binding.outcomeLabel.visibility = View.GONE
            binding.outcomeList.visibility = View.GONE
        }
        if (hasTestimonials) {
            binding.testimonialsLabel.visibility = View.VISIBLE
            binding.testimonialSlider.visibility = View.VISIBLE
            binding.testimonialIndicator.visibility = View.VISIBLE
        } else {
            binding.testimonialsLabel.visibility = View.GONE
            binding.testimonialSlider.visibility = View.GONE
            binding.testimonialIndicator.visibility = View.GONE
        }
        if (hasHosts) {
            binding.hostsLabel.visibility = View.VISIBLE
            binding.hostsSlider.visibility = View.VISIBLE
            binding.hostsIndicator.visibility = View.VISIBLE
        } else {
            binding.hostsLabel.visibility = View.GONE
            binding.hostsSlider.visibility = View.GONE
            binding.hostsIndicator.visibility = View.GONE
        }
        // expired is only set on the batch-full, expired path of bindLiveSession, and this is its
        // only effect on the bottom bar.
        if (expired) {
            binding.bottomLayout.visibility = View.GONE
        } else {
            binding.bottomLayout.visibility = View.VISIBLE
        }
        binding.coverCard.visibility = View.VISIBLE
        binding.titleText.visibility = View.VISIBLE
        binding.sessionInfoLayout.visibility = View.VISIBLE
        // Runs after the expired check, so updateJoinVisibility has the final say over
        // bottomLayout and also sets priceLayout.
        updateJoinVisibility()
        binding.txtDescription.visibility = View.VISIBLE
    }

    /**
     * Runs updateVisibility on the main thread one second later. It is called directly when there
     * is no description, and from the WebView client when the description page finishes loading.
     * With a description, sections therefore appear about a second after the page has rendered.
     */
    fun scheduleVisibilityUpdate() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ updateVisibility() }, 1000)
    }


    /**
     * Copies the session model into the views and into the flags that later handlers read. Each
     * refresh rebinds the whole page, and it ends by acting on the one-shot intent flags.
     */
    private fun bindLiveSession(m: LiveSessionModel) {
        val screenWidth = AppPreferences.getScreenWidth(this)
        val margin40 = AppPreferences.dpToPx(this, 40f)
        // The cover spans the screen minus 40dp of margin. For example, a 1080 px screen at
        // density 3 gives 1080 − 120 = 960 px; the height is then derived from that width by
        // AppPreferences.scaleDown.
        val imageWidth = screenWidth - margin40
        val imageHeight = AppPreferences.scaleDown(imageWidth)

        binding.coverCard.layoutParams.width = imageWidth.toInt()
        binding.coverImage.layoutParams.height = imageHeight.toInt()

        // A model value, when present, overrides the flag stored in the session response.
        isFinancialCreator = m.isFinancialCreator ?: sessionUtility.getResponseFlagOr("isFinancialCreator", false)
        isRecordingEnabled = m.recordingEnabled ?: false
        // Comparing with true treats a missing zoom resource or a null value as not completed.
        recordingCompleted = m.zoomResource?.recordingCompleted == true
        whiteboardPdfLink = m.zoomResource?.whiteboardPDFLink

        // The second button exists only for the whiteboard PDF, so it is revealed only when a link
        // is present.
        if (!whiteboardPdfLink.isNullOrEmpty()) {
            binding.registerBtn2.visibility = View.VISIBLE
            binding.registerBtn2.setBackgroundColor(ContextCompat.getColor(applicationLevel, ColorRes.colorPrimary40))
            binding.registerBtn2.setTextColor(ContextCompat.getColor(applicationLevel, ColorRes.white))
        }

        sessionType = m.type
        isPaid = m.isPaid == true
        // For free sessions the symbol stays at its organisation default, which only shows up in
        // priceLabel.
        if(isPaid) {
            currencyCode = m.currency
            currencySymbol = AppPreferences.getCurrencySymbol(currencyCode)
        }
        userRegistered = m.userRegistered == true
        userLoggedIn = sessionUtility.isLoggedIn
        // Symbol followed directly by the price, for example "$" and 499 give "$499". The paid
        // button labels compared in handleRegistration are formatted from this same string.
        priceLabel = currencySymbol + m.price
        sessionStatus = m.sessionStatus
        startedAtMillis = AppUtils.parseDateToMillis(m.startTime, dateFormat)

        coverUrl = ImagePicker.withBaseUrl(m.coverPath)
        ImagePicker.loadCourseCover(binding.coverImage, coverUrl)

        val chip = binding.genericChip

        // Full only when a limit applies and registrations have reached the batch size. For
        // example, a limit with 50 registrations and batchSize 50 is full, and 49 is not.
        // batchSize is only read when batchLimit is true, and it must be non-null then.
        val isBatchFull = m.batchLimit == true && m.registrations >= m.batchSize!!
        if (isBatchFull) {
            batchFull = true
            if (userRegistered) {
                // In the full case, a registered user with a community key loses the register
                // button entirely; otherwise its text becomes the claim-invite action, unless a
                // whiteboard PDF link exists.
                if(!scenesKey.isNullOrEmpty()){
                    binding.registerBtn.visibility = View.GONE
                }
                if(whiteboardPdfLink.isNullOrEmpty()) {
                    binding.registerBtn.text = applicationLevel.getLocalizedString(
                        StringRes.claim_invite_to_community,
                        "claim_invite_to_community"
                    )
                }
                binding.hurryUpLabel.text = applicationLevel.getLocalizedString(
                    StringRes.start_learning_with_the_members,
                    "start_learning_with_the_members"
                )
            } else {
                // Unregistered users in a full batch get the "notify me" action, but a logged-in
                // user with a community key does not see the button.
                if(!scenesKey.isNullOrEmpty() && userLoggedIn) {
                    binding.registerBtn.visibility = View.GONE
                }
                binding.registerBtn.text = applicationLevel.getLocalizedString(
                    StringRes.get_notified_for_upcoming_session,
                    "get_notified_for_upcoming_session"
                )
                binding.hurryUpLabel.text = applicationLevel.getLocalizedString(
                    StringRes.batch_size_is_full,
                    "batch_size_is_full"
                )
            }
            // In a full batch the chip reads either "lapsed" or "registrations closed". Only the
            // lapsed case marks the page expired, and the closed chip is hidden for registered
            // users.
            val chipStatus = LiveSessionStatus.fromValue(sessionStatus)
            if (chipStatus == LiveSessionStatus.EXPIRED) {
                chip.text = applicationLevel.getLocalizedString(StringRes.webinar_lapsed, "webinar_lapsed")
                chip.setTextColor(getColor(ColorRes.textColorPrimary))
                chip.setChipBackgroundColorResource(ColorRes.white)
                chip.setChipStrokeColorResource(ColorRes.white)
                chip.setChipIconResource(DrawableRes.ic_lapsed_session)
                chip.visibility = View.VISIBLE
                expired = true
            } else {
                chip.text =
                    applicationLevel.getLocalizedString(StringRes.registrations_closed, "registrations_closed")
                chip.setTextColor(getColor(ColorRes.textColorPrimary))
                chip.setChipBackgroundColorResource(ColorRes.white)
                chip.setChipStrokeColorResource(ColorRes.white)
                chip.setChipIconResource(DrawableRes.ic_lapsed_session)
                if (userRegistered) chip.visibility = View.GONE else chip.visibility = View.VISIBLE
            }
        } else {
            // When seats remain, the chip is left to the shared factory, and only if the session
            // has a status.
            sessionStatus?.let { status ->
                LiveSessionTimerFactory.setupStatusChip(
                    isRecordingEnabled, applicationLevel, chip, recordingCompleted, status, startedAtMillis
                )
            }
        }

        // Skipped for full batches so the batch-full texts set above are not overwritten; a null
        // status also leaves the buttons as laid out.
        if (!batchFull && sessionStatus != null) {
            LiveSessionTimerFactory.setupButtons(
                isRecordingEnabled, applicationLevel,
                binding.registerBtn, binding.registerBtn2, binding.hurryUpLabel,
                recordingCompleted, whiteboardPdfLink, isPaid, userRegistered,
                priceLabel!!, sessionStatus!!, startedAtMillis
            )
        }

        // The action is chosen at tap time from the button's current text, so any later change to
        // that text also changes what the tap does.
        binding.registerBtn.setOnClickListener {
            handleRegistration(
                isLoggedIn = sessionUtility.isLoggedIn,
                recordingCompleted = recordingCompleted,
                isPaid = isPaid,
                isRegistered = userRegistered,
                priceLabel = priceLabel!!,
                sessionStatus = sessionStatus,
                startedAt = startedAtMillis,
                buttonLabel = binding.registerBtn.text.toString()
            )
        }
        binding.registerBtn2.setOnClickListener {
            // Starts the PDF download through the view model; completion arrives through the
            // receiver set up in registerDownloadReceiver.
            viewModel.downloadWhiteboardPdf("true", itemId!!)
        }

        // The "registered" label needs both a logged-in user and a model that says registered. The
        // lapsed tooltip on the chip is wired only for such users on expired sessions.
        if (!sessionUtility.isLoggedIn || m.userRegistered != true) {
            binding.registeredLabel.visibility = View.GONE
        } else {
            if (LiveSessionStatus.fromValue(sessionStatus) == LiveSessionStatus.EXPIRED) {
                binding.genericChip.setOnClickListener { showLapsedTooltip() }
            }
            binding.registeredLabel.visibility = View.VISIBLE
        }

        title = m.title
        binding.titleText.text = m.title
        binding.dateText.text = m.startTime?.let { AppUtils.formatDate(it, "dd MMMM yyyy") }
        // Start and end times use the same pattern and are joined with "to".
        binding.timeText.text = "${m.startTime?.let { AppUtils.formatDate(it, "HH:mm a") }} to ${m.endTime?.let { AppUtils.formatDate(it, "HH:mm a") }}"
        if (!m.description.isNullOrEmpty()) {
            hasDescription = true
            // Only sessions with a description load the WebView; hasDescription also decides who
            // schedules the visibility pass below.
            loadDescription(m.description)
        }else{
            hasDescription = false
        }
        // Clears the price extras and the strike-through on every bind, so a refresh that loses
        // the discount does not leave stale text.
        binding.mrpText.text = ""
        binding.discountText.text = ""
        binding.mrpText.paintFlags = binding.mrpText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        if (m.isPaid == true) {
            // Discount is null unless both mrp and price are present; both are converted to Double
            // before the percentage is calculated.
            val discount = m.mrp?.let { mrpValue ->
                m.price?.let { priceValue ->
                    AppPreferences.calculateDiscountPercent(mrpValue.toDouble(), priceValue.toDouble())
                }
            }
            discountPercent = discount

            // Any positive discount shows the struck-through mrp next to the price, while a zero
            // or null discount shows only the price.
            if (discount != null && discount > 0) {
                binding.priceText.text = currencySymbol+m.price
                binding.mrpText.text = currencySymbol+m.mrp
                binding.mrpText.paintFlags =
                    binding.mrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                // The percentage text appears only from 1 upwards and is rounded. For example,
                // 33.4 shows as 33 followed by the localized suffix, while 0.5 shows the
                // strike-through but no percentage.
                if (discountPercent!! >= 1) {
                    binding.discountText.text =
                        "${Math.round(discountPercent!!)}${
                            applicationLevel.getLocalizedString(
                                StringRes.percent_off_post,
                                "percent_off_post"
                            )
                        }"
                }
            }else{
                binding.priceText.text = currencySymbol+m.price
            }
            price = m.price?.toDouble()
            // Kept as text for the checkout entity and its JSON.
            mrp = m.mrp.toString()

        } else{
            // Free sessions show the localized "free" text in the price row.
            binding.priceLayout.visibility = View.VISIBLE
            binding.priceText.text = applicationLevel.getLocalizedString(StringRes.free, "free")

        }

        // An empty list is treated the same as a missing one, so the section stays hidden; the
        // same pattern is used for testimonials and hosts.
        m.outcomes?.takeIf { it.isNotEmpty() }?.let {
            hasOutcomes = true
            iconCodeMap = AppPreferences.getIconCodeMap()
            binding.outcomeList.layoutManager = WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false)
            binding.outcomeList.adapter = OutcomeAdapter(
                this,
                iconCodeMap,
                it
            )
        }?: run{
            hasOutcomes = false
        }

        m.testimonials?.takeIf { it.isNotEmpty() }?.let {
            hasTestimonials = true
            binding.testimonialSlider.clipToPadding = false
            // clipToPadding is turned off so neighbouring pages can show inside the slider's
            // padding; the indicator is attached after the adapter so it can see the pages.
            val adapter = TestimonialPagerAdapter(supportFragmentManager, it, false)
            binding.testimonialSlider.adapter = adapter
            binding.testimonialIndicator.setViewPager(binding.testimonialSlider)
        }?: run{
            hasTestimonials = false
        }

        m.hosts?.takeIf { it.isNotEmpty() }?.let {
            hasHosts = true
            binding.hostsSlider.clipToPadding = false
            val hostAdapter = HostPagerAdapter(supportFragmentManager, it)
            binding.hostsSlider.adapter = hostAdapter
            binding.hostsIndicator.setViewPager(binding.hostsSlider)
        }?: run{
            hasHosts = false
        }

        // Automatic registration runs at most once, on the first bind after a return from login,
        // and only when the user is neither registered nor blocked by a full batch.
        if (triggerRegistration && !userRegistered && !batchFull) {
            triggerRegistration = false
            handleRegistration(
                sessionUtility.isLoggedIn,
                recordingCompleted,
                isPaid,
                userRegistered,
                priceLabel!!,
                sessionStatus,
                startedAtMillis,
                binding.registerBtn.text.toString()
            )
        } else if (showBottomSheet) {
            // Post-purchase path: the user is treated as registered without waiting for a refetch,
            // and the button label is recomputed as if registered.
            showBottomSheet = false
            userRegistered = true
            sessionUtility.setUserRegistrationMode("loggedIn")
            // The factory returns the localized "hide" text when nothing is left to press; any
            // other value is the label to show, and the order sheet opens only when an order id
            // came with the intent.
            val hide = LiveSessionTimerFactory.getButtonLabel(
                isRecordingEnabled, applicationLevel, recordingCompleted,
                isPaid, true, priceLabel, sessionStatus, startedAtMillis
            )
            binding.registeredLabel.visibility = View.VISIBLE
            if (hide == applicationLevel.getLocalizedString(StringRes.hide, "hide")) {
                binding.registerBtn.visibility = View.GONE
                binding.hurryUpLabel.visibility = View.GONE
            } else {
                binding.registerBtn.visibility = View.VISIBLE
                binding.hurryUpLabel.visibility = View.VISIBLE
                orderId?.let { showOrderSheet(it, hide) }
            }
        }
        // Without a description there is no page load to trigger the visibility pass, so it is
        // scheduled here instead.
        if(!hasDescription){
            scheduleVisibilityUpdate()
        }
        // Reapplied last so the paid and purchase-blocked rule wins over anything set above.
        updateJoinVisibility()
    }

    /**
     * Hides the bottom bar and price row for paid sessions unless purchase is blocked; free
     * sessions, and paid sessions while purchase is blocked, keep both visible.
     */
    private fun updateJoinVisibility() {
        if(!sessionUtility.isPurchaseBlocked && isPaid){
            binding.bottomLayout.visibility = View.GONE
            binding.priceLayout.visibility = View.GONE
        }else{
            binding.bottomLayout.visibility = View.VISIBLE
            binding.priceLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the lapsed-session explanation under the anchor view; it hides itself after three
     * seconds or when tapped.
     */
    private fun showLapsedTooltip() {
        ViewTooltip.on(this@LiveSessionsLandingPageActivity, binding.tooltipAnchor)
            .autoHide(true, 3000L)
            .color(resources.getColor(ColorRes.textColorPrimary))
            .corner(30)
            .clickToHide(true)
            .position(ViewTooltip.Position.BOTTOM)
            .withShadow(false)
            .text(applicationLevel.getLocalizedString(StringRes.lapsed_session_tooltip_text, "lapsed_session_tooltip_text"))
            .show()
    }

    /**
     * Chooses the action by matching the button label against localized strings. The first
     * matching branch wins, and a label that matches none does nothing. Labels come from
     * LiveSessionTimerFactory or bindLiveSession, so the strings here must stay identical to
     * those.
     */
    private fun handleRegistration(
        isLoggedIn: Boolean,
        recordingCompleted: Boolean,
        isPaid: Boolean,
        isRegistered: Boolean,
        priceLabel: String,
        sessionStatus: String?,
        startedAt: Long,
        buttonLabel: String
    ) {
        // Binding must happen before showProgress or hideProgress are used on this button.
        bindProgressButton(binding.registerBtn)
        // These three labels enter or watch the session, so in the checkout-v2 flow they first
        // require a complete profile; redirectIfProfileIncomplete opens the missing step and the
        // tap ends there.
        val triggered = buttonLabel == applicationLevel.getLocalizedString(StringRes.join_now, "join_now") ||
                buttonLabel == applicationLevel.getLocalizedString(StringRes.watch_recording, "watch_recording") ||
                buttonLabel == applicationLevel.getLocalizedString(StringRes.join_waiting_room, "join_waiting_room")
        if (sessionUtility.isLoggedIn && sessionUtility.isCheckoutV2LoginSignupFlow) {
            if (triggered) {
                if (redirectIfProfileIncomplete()) return
            }
        }
        when {
            // Fetches meeting details first; on success the session type picks the class activity,
            // and on failure only a toast is shown.
            buttonLabel == applicationLevel.getLocalizedString(StringRes.join_now, "join_now") -> {
                CourseApi.fetchZoomMeeting(itemId, object : CourseApi.ZoomMeetingCallback {
                    override fun onSuccess(response: ZoomMeetingResponse) {
                        itemId?.let { launchForResponse(it, response) }
                    }
                    override fun onError(error: ApiError) {
                        Toast.makeText(applicationContext, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show()
                    }
                })
            }
            buttonLabel == applicationLevel.getLocalizedString(StringRes.watch_recording, "watch_recording") -> {
                // The recording stream URL carries the auth token, user id and organisation id as
                // query parameters, and is built from the configured base URL and itemId.
                val dlUrl = "${AppConfig.getApiUrl("BASE_URL")}livesession/${itemId}/index.m3u8?mobile=mobile&os=android&authToken=${applicationLevel.authToken}&userId=${applicationLevel.userId}&orgId=${applicationLevel.orgId}"
                val videoIntent = Intent(this, ExoPlayerActivity::class.java).apply {
                    data = Uri.parse(dlUrl)
                    putExtra("FORCE_VIDEO_COMPLETION", false)
                    putExtra("IS_DOWNLOADED", false)
                    putExtra("INDEX", "disable")
                    putExtra("IS_COMPLETED", false)
                    putExtra("COURSE_ID", "")
                    putExtra("COURSE_TYPE", "")
                    putExtra("SEEK_TO", 0)
                    putExtra("ITEM_TITLE", title)
                    putExtra("IS_SAMPLE", false)
                    putExtra("ALLOW_DISCUSSION", false)
                    putExtra("ITEM_DESCRIPTION", "")
                    putExtra("ALLOW_WATER_MARK", true)
                    putExtra("ITEM_ID", itemId)
                    putExtra("IS_ITEM_DOWNLOADED", false)
                    putExtra("IS_ITEM_DOWNLOADABLE", false)
                    putExtra("is_live_session", true)
                    action = "com.google.android.exoplayer.demo.action.VIEW"
                }
                startActivity(videoIntent)
            }
            // Before start the waiting-room label only explains itself; nothing is launched.
            buttonLabel == applicationLevel.getLocalizedString(StringRes.join_waiting_room, "join_waiting_room") -> {
                Toast.makeText(applicationContext, applicationLevel.getLocalizedString(StringRes.you_will_be_able_to_join_the_webinar_once_it_is_started, "you_will_be_able_to_join_the_webinar_once_it_is_started"), Toast.LENGTH_LONG).show()
            }
            buttonLabel == applicationLevel.getLocalizedString(StringRes.claim_invite_to_community, "claim_invite_to_community") -> {
                openCommunityOrMessages()
            }
            // Free registration for logged-in users. Guests go to login in the checkout-v2 flow,
            // and to the payment sheet otherwise.
            buttonLabel == applicationLevel.getLocalizedString(StringRes.claim_free_seat, "claim_free_seat") ||
                    buttonLabel == applicationLevel.getLocalizedString(StringRes.access_free_recording, "access_free_recording") -> {
                if (isLoggedIn) {
                    binding.registerBtn.isPressed = true
                    binding.registerBtn.showProgress {
                        progressColor = -1
                        gravity = 2
                    }
                    // The button stays disabled while the request runs, so repeated taps cannot
                    // send duplicate registrations; both callbacks re-enable it.
                    binding.registerBtn.isEnabled = false
                    CourseApi.registerLiveSession(itemId, sessionUtility.userRegistrationMode, object : CourseApi.OrderCallback {
                        override fun onSuccess(response: String) {
                            // Registration mode is set to "loggedIn" on any successful reply,
                            // before the body is inspected.
                            sessionUtility.setUserRegistrationMode("loggedIn")
                            val obj = JSONObject(response)
                            when {
                                // An ORDERID in the reply means registration succeeded: the user
                                // is marked registered and the label is recomputed, and either the
                                // button hides or the order sheet opens with the new label.
                                obj.has("ORDERID") -> {
                                    setRegistered(true)
                                    val hide2 = LiveSessionTimerFactory.getButtonLabel(isRecordingEnabled, applicationLevel, recordingCompleted, isPaid, true, priceLabel, sessionStatus, startedAt)
                                    binding.registeredLabel.visibility = View.VISIBLE
                                    if (hide2 == applicationLevel.getLocalizedString(StringRes.hide, "hide")) {
                                        binding.registerBtn.hideProgress("")
                                        binding.registerBtn.visibility = View.GONE
                                        binding.hurryUpLabel.visibility = View.GONE
                                    } else {
                                        binding.registerBtn.hideProgress(hide2)
                                        showOrderSheet(obj.getString("ORDERID"), hide2)
                                    }
                                }
                                // A message in the reply is shown as-is and the original label
                                // comes back; a reply with neither key only re-enables the button.
                                obj.has("message") -> {
                                    Toast.makeText(applicationContext, obj.getString("message"), Toast.LENGTH_LONG).show()
                                    binding.registerBtn.hideProgress(buttonLabel)
                                }
                            }
                            binding.registerBtn.isPressed = false
                            binding.registerBtn.isEnabled = true
                        }
                        override fun onError(error: ApiError) {
                            binding.registerBtn.hideProgress(buttonLabel)
                            binding.registerBtn.isPressed = false
                            binding.registerBtn.isEnabled = true
                            Toast.makeText(applicationContext, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show()
                        }
                    })
                } else {
                    if (sessionUtility.isCheckoutV2LoginSignupFlow) {
                        openLoginFromCart()
                    } else {
                        showPaymentSheet()
                    }
                }
            }
            // Paid labels are formatted with priceLabel, so they match only while the label text
            // and priceLabel agree, for example both built from "$499".
            buttonLabel == applicationLevel.getLocalizedString(StringRes.paid_registration_label, "paid_registration_label",  priceLabel) ||
                    buttonLabel == applicationLevel.getLocalizedString(StringRes.paid_recording_label, "paid_recording_label",  priceLabel) -> {
                startCheckout()
            }
            // The "notify me" action opens messages for logged-in users and the payment sheet for
            // guests.
            buttonLabel == applicationLevel.getLocalizedString(StringRes.get_notified_for_upcoming_session, "get_notified_for_upcoming_session") -> {
                if(isLoggedIn){
                    val msgIntent = Intent(this, MessageActivity::class.java)
                    startActivity(msgIntent)
                }else {
                    showPaymentSheet()
                }
            }
        }
    }

    /**
     * Lets the registration callback update the registered flag that later binds and clicks read.
     */
    fun setRegistered(reg: Boolean) {
        userRegistered = reg
    }

    /**
     * In the checkout-v2 flow this restarts home as a fresh task and finishes, then still falls
     * through to onBackPressed; otherwise it only goes back.
     */
    private fun onBackClicked() {
        if (sessionUtility.isCheckoutV2LoginSignupFlow) {
            val intent = Intent(this, HomeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            finish()
        }
        onBackPressed()
    }

    /**
     * A non-empty community key chooses the community web page; otherwise the messages screen
     * opens.
     */
    private fun openCommunityOrMessages() {
        if (!scenesKey.isNullOrEmpty()) {
            openCommunity()
        } else {
            openMessages()
        }
    }

    /**
     * Shows a progress dialog and asks for the community URL; the dialog is dismissed by either
     * observer in observeViewModel.
     */
    private fun openCommunity(){
        ProgressDialogHelper.showProgress(this)
        homeViewModel.loadSceneUrl()
    }

    private fun openMessages(){
        val msgIntent = Intent(this, MessageActivity::class.java)
        startActivity(msgIntent)
    }

    /**
     * Both observers dismiss the progress dialog first, so whichever of URL or error arrives ends
     * the wait. An empty URL or message closes the dialog without further action.
     */
    private fun observeViewModel() {
        homeViewModel.sceneUrl.observe(this) { url ->
            ProgressDialogHelper.dismiss()
            if (!url.isNullOrEmpty()) {
                val webIntent = Intent(this, WebviewActivity::class.java)
                webIntent.putExtra("TITLE", "")
                webIntent.putExtra("URL", url)
                webIntent.putExtra("COMMUNITY_TYPE", "scenes")
                startActivity(webIntent)
            }
        }
        homeViewModel.errorMessage.observe(this) { message ->
            ProgressDialogHelper.dismiss()
            if (!message.isNullOrEmpty()) {
                showShortToast(message)
            }
        }
    }

    /**
     * Picks a payment gateway and key, builds a single-item cart entity for this session and hands
     * it to OrderDetailsActivity, then finishes this page. A missing gateway shows a toast and
     * stops before anything is built.
     */
    private fun startCheckout() {
        val countryCode = sessionUtility.countryCode
        // This local value shadows the currencyCode field; the field, the session currency, is
        // always read as this.currencyCode below.
        var currencyCode = sessionUtility.organisationCountryCode
        val orgRespObj = sessionUtility.organisationResponse
        var gatewaykey: String? = null
        var paymentGateway: String? = null
        var isMultiCurrencySupportAvailable = false
        // Multi-currency applies only when it is enabled and the user's country has an entry; that
        // entry supplies both currency and gateway.
        if (orgRespObj.optBoolean("multiCurrencySupport", false) &&
            orgRespObj.has("multiCurrencyValues") &&
            orgRespObj.getJSONObject("multiCurrencyValues").has(countryCode)) {
            val multiCurrencyCode = orgRespObj.getJSONObject("multiCurrencyValues").getJSONObject(countryCode).getString("currencyCode")
            // The country's currency must equal the session currency. Otherwise nothing here is
            // set and the default gateway path below runs.
            if (multiCurrencyCode == this.currencyCode) {
                currencyCode = multiCurrencyCode
                paymentGateway = orgRespObj.getJSONObject("multiCurrencyValues").getJSONObject(countryCode).getString("paymentGateway")
                if (!paymentGateway.isNullOrEmpty()) {
                    isMultiCurrencySupportAvailable = true
                    // When this response flag is set, gateway keys come from the organisation
                    // root; otherwise they come from the per-country countryPG entry. A gateway
                    // name other than the two checked leaves the key null.
                    if (sessionUtility.getResponseFlag("graphyPG")) {
                        when {
                            paymentGateway.equals("stripe", ignoreCase = true) -> {
                                gatewaykey = orgRespObj.getString("stripePubKey")
                            }
                            paymentGateway.equals("razorpay", ignoreCase = true) -> {
                                gatewaykey = orgRespObj.getString("razorpayKeyId")
                            }
                        }
                    } else {
                        val paymentGateWayJSON = orgRespObj.getJSONObject("countryPG").getJSONObject(countryCode)
                        when {
                            paymentGateway.equals("stripe", ignoreCase = true) -> {
                                gatewaykey = paymentGateWayJSON.getString("stripePubKey")
                            }
                            paymentGateway.equals("razorpay", ignoreCase = true) -> {
                                gatewaykey = paymentGateWayJSON.getString("razorpayKeyId")
                            }
                        }
                    }
                }
            }
        }
        // Fall back to the organisation's default payment gateway
        if(!isMultiCurrencySupportAvailable){
            // Default path: a gateway is required, and the local currency value, taken from
            // organisationCountryCode, must equal the session currency. Otherwise a toast is shown
            // and checkout stops.
            paymentGateway = orgRespObj.optString("paymentGateway","")

            if(!paymentGateway.isNullOrEmpty() && currencyCode == this.currencyCode ){
                when{
                    paymentGateway.equals("stripe", ignoreCase = true) -> {
                        gatewaykey = orgRespObj.getString("stripePubKey")
                    }
                    paymentGateway.equals("razorpay", ignoreCase = true) -> {
                        gatewaykey = orgRespObj.getString("razorpayKeyId")
                    }
                }
            }else{
                showLongToast(applicationLevel.getLocalizedString(StringRes.pgmissing, "pgmissing"))
                return
            }
        }


            // Fills both a JSON description and the entity fields from values captured during
            // bindLiveSession, so checkout reflects the last bind.
            val entity = ShoppingCartOrderEntity()
            val json = JSONObject()

            json.put("type", "livesession")
            json.put("price", this.price)
            json.put("mrp", this.mrp)
            json.put("discount", discountPercent.toString())
            json.put("id", this.itemId)
            json.put("title", this.title)
            // The description field is filled with the title.
            json.put("description", this.title)
            json.put("isSubscription", false)
            json.put("quantity", "1")

            entity.setItemJsonObject(json.toString())
            entity.setDiscount(discountPercent.toString())
            entity.setItemName(this.title)
            entity.setMrp(this.mrp)
            entity.setSubTotal(this.price.toString())
            entity.setItemId(this.itemId)
            entity.setItemType("livesession")
            entity.setCourseType("")
            entity.setThumbnailUrl(this.coverUrl)
            entity.setPublisher("")
            entity.setTitle(this.title)
            entity.setCategory("")
            entity.setSignRequired(isFinancialCreator)
            entity.setHasPhysicalGoods(false)

            // Assigns the activity's own intent property before starting the order screen; this
            // page then finishes, so it is not kept behind checkout.
            intent = Intent(this, OrderDetailsActivity::class.java)
            intent.putExtra("ITEM", entity)
            intent.putExtra("PAYMENT_GATEWAY", paymentGateway)
            intent.putExtra("currency_code", currencyCode)
            intent.putExtra("CURRENCY_SYMBOL",  this.currencySymbol)
            intent.putExtra("payment_gateway_key", gatewaykey)
            this.startActivity(intent)
            finish()

    }

    /**
     * Sets the static section labels once, before any data arrives. The chip text here is a
     * default that bindLiveSession or the chip factory may replace.
     */
    private fun setupTexts(){
        binding.hostsLabel.text = applicationLevel.getLocalizedString(
            StringRes.more_about_the_host,
            "more_about_the_host"
        )
        binding.testimonialsLabel.text = applicationLevel.getLocalizedString(
            StringRes.testimonials,
            "testimonials"
        )
        binding.outcomeLabel.text = applicationLevel.getLocalizedString(
            StringRes.outcome_label,
            "outcome_label"
        )
        binding.aboutWebinarLabel.text = applicationLevel.getLocalizedString(
            StringRes.about_this_webinar,
            "about_this_webinar"
        )
        binding.registeredLabel.text = applicationLevel.getLocalizedString(
            StringRes.registered_label,
            "registered_label"
        )
        binding.genericChip.text = applicationLevel.getLocalizedString(
            StringRes.webinar_will_begin_soon,
            "webinar_will_begin_soon"
        )
    }

    /**
     * Checks profile steps in a fixed order: phone verification, then email verification, then
     * custom fields. It opens the first one that is missing and returns true, so the caller stops;
     * it returns false when all are done.
     */
    private fun redirectIfProfileIncomplete(): Boolean {
        val phone = sessionUtility.getUserJsonString("phone")
        // Phone verification is required only when the organisation asks for it, the user's phone
        // is unverified, and the user's country code equals "IN" ignoring case.
        if (sessionUtility.getResponseFlag("userMobileVerify") && !sessionUtility.getUserFlag("phoneVerified") && sessionUtility.userCountryCode.equals("IN", true)) {
            val isd = AppUtils.getCountryCodeFromNumber(this, phone)
            val intent = Intent(this, EmailPhoneLoginActivity::class.java)
            intent.putExtra("IS_VERIFY_PHONE", true)
            intent.putExtra("UPDATE_PROFILE", true)
            // The country prefix found for the number is stripped before the number is passed on.
            intent.putExtra("PHONE_NUMBER", phone.replace(isd, ""))
            startActivity(intent)
            return true
        } else if (sessionUtility.getResponseFlag("userEmailVerify") && !sessionUtility.getUserFlag("emailVerified")) {
            val intent = Intent(this, EmailPhoneLoginActivity::class.java)
            intent.putExtra("IS_VERIFY_EMAIL", true)
            intent.putExtra("UPDATE_PROFILE", true)
            startActivity(intent)
            return true
        } else if (!AppUtils.isCustomFieldsComplete(this)) {
            val intent = Intent(this, CustomFieldsActivity::class.java)
            intent.putExtra("IS_PART_OF_COURSES", true)
            startActivity(intent)
            return true
        }
        return false
    }

    /**
     * Only the presence of trigger_registration and show_bottom_sheet matters, not their values;
     * both flags wait for bindLiveSession to act on them.
     */
    private fun readIntentExtras() {
        itemId = intent.getStringExtra("ITEM_ID")
        intent?.takeIf { it.hasExtra("trigger_registration") }?.let { triggerRegistration = true }
        intent?.takeIf { it.hasExtra("show_bottom_sheet") }?.let {
            showBottomSheet = true
            orderId = intent.getStringExtra("ORDER_ID")
        }
    }

    private fun setupClickListeners() {
        binding.backButton.setOnClickListener {
            onBackClicked()
        }
        // Pull-to-refresh sends the same fetch as onCreate, with the login state read again at
        // that moment.
        binding.swipeRefresh.setOnRefreshListener {
            refreshLiveSession()
        }
    }

    private fun refreshLiveSession() {
        viewModel.processIntent(
            AnalyticsTracker.FetchLiveSession(sessionUtility.isLoggedIn, itemId)
        )

    }

    /**
     * A null or empty type, or any value other than "webinarV2", opens the Zoom class activity;
     * only "webinarV2" opens the Dyte class activity.
     */
    private fun launchForResponse(itemId: String, response: ZoomMeetingResponse) {
        if (sessionType.isNullOrEmpty() || sessionType!="webinarV2") {
            launchZoomClass(itemId, response)
        } else {
            launchDyteClass(itemId, response)
        }
    }

    /**
     * Passes the meeting URL, id, password, token and SDK values from the response, and fixed
     * defaults for the course fields this page does not have.
     */
    private fun launchZoomClass(itemId: String, response: ZoomMeetingResponse) {
        val intent = Intent(this, ZoomLiveClassActivity::class.java).apply {
            putExtra("URL", response.url)
            putExtra("COURSE_ID", "")
            putExtra("COURSE_TYPE", "")
            putExtra("ITEM_TITLE", "")
            putExtra("TITLE", "")
            putExtra("TIME_TO_LIVE", 0)
            putExtra("IS_STREAM_ENDED", false)
            putExtra("PRE_LIVE_MESSAGE", "")
            putExtra("POST_LIVE_MESSAGE", "")
            putExtra("START_DATE", "")
            putExtra("ZOOM_MEETING_ID", response.meetingId)
            putExtra("ZOOM_PASSWORD", response.meetingPassword)
            putExtra("IS_ZOOM_NATIVE", true)
            putExtra("IS_LIVE", true)
            putExtra("ZOOM_JWT_TOKEN", response.jwtToken)
            putExtra("KEY", response.sdkkey)
            putExtra("SECRET", response.sdksecret)
            putExtra("ITEM_ID", itemId)
        }
        startActivity(intent)
    }

    /**
     * Passes the meeting URL and the participant auth token from the response, with the same fixed
     * course defaults as the Zoom launch.
     */
    private fun launchDyteClass(itemId: String, response: ZoomMeetingResponse) {
        val intent = Intent(this, DyteLiveClassActivity::class.java).apply {
            putExtra("URL", response.url)
            putExtra("COURSE_ID", "")
            putExtra("COURSE_TYPE", "")
            putExtra("ITEM_TITLE", "")
            putExtra("TITLE", "")
            putExtra("TIME_TO_LIVE", 0)
            putExtra("IS_STREAM_ENDED", false)
            putExtra("PRE_LIVE_MESSAGE", "")
            putExtra("POST_LIVE_MESSAGE", "")
            putExtra("START_DATE", "")
            putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", response.dyteAuthToken)
            putExtra("IS_LIVE", true)
            putExtra("ITEM_ID", itemId)
        }
        startActivity(intent)
    }

    /**
     * Sends the trigger_registration extra that readIntentExtras looks for, plus this item as the
     * source, then finishes this page.
     */
    private fun openLoginFromCart(){
        val loginIntent = Intent(this,LoginActivity::class.java)
        loginIntent.putExtra("IS_CART_READY","false")
        loginIntent.putExtra("sourceId", itemId)
        loginIntent.putExtra("trigger_registration",true)
        startActivity(loginIntent)
        finish()
    }

    /**
     * The receiver reacts to every download-complete broadcast, not just the PDF this page
     * started, and forwards each one to the view model.
     */
    private fun registerDownloadReceiver(viewModel: LiveSessionsViewModel) {
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                viewModel.onDownloadComplete()
            }
        }
        AppUtils.registerReceiverCompat(
            this, downloadReceiver!!,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            true
        )
    }

    /**
     * Unregisters the receiver that registerDownloadReceiver stored; a receiver that was never
     * created is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        downloadReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * Payment sheet callback: opens login with this session as the source and the live-sessions
     * tab as the destination, then finishes.
     */
    override fun onLoginRequested() {
        val loginIntent = Intent(this,LoginActivity::class.java)
        loginIntent.putExtra("IS_CART_READY", "false")
        loginIntent.putExtra("source", "livesession")
        loginIntent.putExtra("sourceId", itemId)
        loginIntent.putExtra("GO_TO_TAB", "LIVE_SESSIONS")
        startActivity(loginIntent)
        finish()
    }

    /**
     * Same as onLoginRequested but for email OTP login; in the checkout-v2 flow it also asks for
     * registration to be triggered after sign-up.
     */
    override fun onEmailLoginRequested() {
        val loginIntent = Intent(this, EmailPhoneLoginActivity::class.java)
        loginIntent.putExtra("IS_CART_READY", "false")
        loginIntent.putExtra("source", "livesession")
        loginIntent.putExtra("sourceId", itemId)
        loginIntent.putExtra("GO_TO_TAB", "LIVE_SESSIONS")
        loginIntent.putExtra("is_login_with_email_otp", true)
        if (sessionUtility.isCheckoutV2LoginSignupFlow) {
            loginIntent.putExtra("IS_POST_PAYMENT", true)
            loginIntent.putExtra("trigger_registration", true)
            loginIntent.putExtra("SIGN_UP_FIELD_REQUIRED", true)
        }
        startActivity(loginIntent)
        finish()
    }

    /**
     * With no itemId no sheet is created, so the call does nothing.
     */
    private fun showPaymentSheet() {
        val sheet = itemId?.let {
            PaymentSheetFragment.newInstance(it, false)
        }
        sheet?.setListener(this)
        sheet?.show(supportFragmentManager, sheet.tag)
    }

    /**
     * Opens the link in a custom tab when one is available, and in the in-app web view otherwise.
     */
    override fun onOpenUrl(url: String, title: String) {
        val launcher: CustomTabsIntent? = AppUtils.getCustomTabsIntent(this)
        if (launcher != null) {
            launcher.launchUrl(this, Uri.parse(url))
        } else {
            val i = Intent(this, WebviewActivity::class.java).apply {
                putExtra("TITLE", title)
                putExtra("URL", url)
            }
            startActivity(i)
        }
    }

    /**
     * Shows the order id with a message chosen from the new button label, and registers this
     * activity as the sheet's listener.
     */
    private fun showOrderSheet(orderId: String, buttonLabel: String) {
        val text = LiveSessionTimerFactory.getOrderSheetMessage(applicationLevel, buttonLabel)
        val msg = getString(StringRes.order_id, orderId)
        val sheet = OrderDetailsSheetFragment.newInstance(msg, buttonLabel, text)
        sheet.setListener(this)
        sheet.show(supportFragmentManager, sheet.tag)
    }

    /**
     * Handles links tapped in the description page and reports when it has loaded. It always
     * returns true, so the WebView never navigates away from the description itself.
     */
    class LinkWebViewClient(
        private val activity: LiveSessionsLandingPageActivity
    ) : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String
        ): Boolean {
            var linkToOpen = url
            // Links with a scheme other than http or https, such as mailto, go to the system as
            // ACTION_VIEW; if no app handles them, the tap is ignored.
            val scheme = Uri.parse(linkToOpen).scheme?.lowercase()
            if (scheme != null && scheme != "https" && scheme != "http") {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkToOpen)))
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }
            if (!(linkToOpen.startsWith("https://")
                        || linkToOpen.startsWith("http://"))) {
                linkToOpen = "http://$linkToOpen"
            }
            // Any link containing "zoom" anywhere is sent to the browser package set below,
            // falling back to any handler when that package is missing.
            if (linkToOpen.contains("zoom")) {
                val chooseBrowser = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(linkToOpen)
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    setPackage("com.android.chrome")
                }
                try {
                    activity.startActivity(chooseBrowser)
                } catch (e: ActivityNotFoundException) {
                    chooseBrowser.setPackage(null)
                    activity.startActivity(chooseBrowser)
                }
            } else {
                // Other web links open in a custom tab when available, and otherwise in
                // NewsLinkActivity with a slide transition.
                val headless: CustomTabsIntent? = AppUtils.getCustomTabsIntent(activity)
                if (headless != null) {
                    headless.launchUrl(activity, Uri.parse(linkToOpen))
                } else {
                    val newsIntent = Intent(
                        activity,
                        NewsLinkActivity::class.java
                    ).apply {
                        putExtra("TITLE", "")
                        data = Uri.parse(linkToOpen)
                    }
                    activity.startActivity(newsIntent)
                    activity.overridePendingTransition(AnimRes.slide_in, AnimRes.slide_out)
                }
            }
            return true
        }

        /**
         * Each finished page load schedules the delayed visibility pass, so sections appear about
         * a second after the description renders.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            activity.scheduleVisibilityUpdate()
        }
    }

    /**
     * Builds an HTML page from the raw stylesheet, the theme colours and the description body, and
     * loads it against the organisation domain so relative links and images resolve there.
     */
    private fun loadDescription(body: String?) {
        // Masking with 0x00FFFFFF drops the alpha byte so the colour fits CSS hex; for example
        // 0xFF336699 becomes "#336699".
        val baseColor = "#" + Integer.toHexString(ContextCompat.getColor(this, ColorRes.colorPrimary99) and 0x00_FF_FF_FF)

        val fontColor: String = "#" + Integer.toHexString(ContextCompat.getColor(this, ColorRes.colorNeutral30) and 0x00_FF_FF_FF)
        val webView = binding.txtDescription
        val settings = webView.settings
        settings.pluginState = WebSettings.PluginState.ON_DEMAND
        @Suppress("DEPRECATION")
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        settings.setAllowFileAccess(true)
        settings.setSupportZoom(false)

        @Suppress("SetJavaScriptEnabled")
        settings.setJavaScriptEnabled(true)

        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.loadsImagesAutomatically = true
        webView.setLongClickable(false)
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = LinkWebViewClient(this)
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        var courseActivityCSS: String? = null
        try {
            val inputStream = this.resources.openRawResource(RawResources.course_activity_css)
            // The whole raw resource is read in one call, sized by available().
            val css = ByteArray(inputStream.available())
            inputStream.read(css)
            // The appended rules come after the stylesheet, so they override its background, font
            // and text colour.
            val style = "html, body{\n" +
                    "background-color : $baseColor;\n" +
                    "}\n" +
                    "@font-face {\n" +
                    "    font-family: MyFont;\n" +
                    "    src: url(\"file:///android_asset/fonts/manrope_medium.ttf\")\n" +
                    "}\n" +
                    "body {\n" +
                    "    font-family: MyFont;\n" +
                    "    font-size: 14px;\n" +
                    "    text-align: justify;" +
                    "    color: $fontColor;\n" +
                    "}"
            val cssHead = "<style type=\"text/css\">" +
                    String(css, Charsets.UTF_8) + style +
                    "</style>"
            courseActivityCSS = cssHead.trimIndent()
            // Escaped quotes in the stylesheet become HTML entities
            courseActivityCSS = courseActivityCSS.replace("\\\\\"".toRegex(), "&quot;")
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
        val stringBuilder = ("<html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/"
                + " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">"
                + courseActivityCSS +
                "</head><body>") + body + "</body></html>"

        var domain = applicationLevel.domain
        if (!domain.contains("http")) {
            domain = "https://" + domain
        }

        webView.loadDataWithBaseURL(domain, stringBuilder, "text/html", "UTF-8", null)
    }

    /**
     * These three flags are set by each bindLiveSession and read only by updateVisibility; they
     * stay false until the first bind.
     */
    private var hasHosts = false
    private var hasOutcomes = false
    private var hasTestimonials = false

}
