/*
 * Binds a list of live sessions to a RecyclerView, choosing between two card holders and a loading
 * footer, and turns taps into navigation. onCreateViewHolder and onBindViewHolder apply the same
 * isCompact/useCardLayout test, so every session row of one adapter uses the same holder class,
 * and onViewRecycled repeats that test to cancel the row's countdown timer. Holders read items,
 * currencySymbol, sessionUtility and dateFormat from the adapter. A join tap first passes the
 * profile-setup gate. Then fetchZoomMeeting hands an async result to LiveSessionActionCallback,
 * which calls back into openZoomLiveClass or openDyteLiveClass; completed recordings go to
 * playRecording instead.
 */
package livesession.adapter

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.community.activities.MessageActivity
import com.galridex.reader.activity.DyteLiveClassActivity
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.activity.ZoomLiveClassActivity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.livesessions.LiveSessionStatus
import com.galridex.reader.home.livesessions.LiveSessionTimerFactory
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.models.ZoomMeetingResponse
import com.galridex.reader.onboarding.activities.CustomFieldsActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.AppConfig
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.SessionUtility
import app.chat2.LiveNotesViewModel
import app.community.adapters.LoadingViewHolder
import databinding.CompactSessionItemBinding
import databinding.ItemLoadingBinding
import databinding.SessionItemBinding
import java.text.SimpleDateFormat
import resources.ColorRes
import resources.DrawableRes
import resources.StringRes

/**
 * Adapter for displaying live session items.
 * Supports compact and wide layouts.
 */
class LiveSessionItemAdapter(
    val activity: BaseActivity,
    list: ArrayList<LiveSessionModel>,
    private val isCompact: Boolean = false,
    private val isHorizontal: Boolean = false,
    val showDetails: Boolean = false,
    private val actionListener: LiveNotesViewModel? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the constructor's list by reference, so addItems also grows the caller's list.
     * clearItems swaps in a fresh list and breaks that link.
     */
    var items: ArrayList<LiveSessionModel> = list
        private set

    private val logTag = "AnyFeedLiveSessionItemAdapter"

    /**
     * View type returned for the last row while showLoadingFooter is set; defaultViewType covers
     * every other row.
     */
    private var loadingViewType = 0
    private val defaultViewType = 1
    /**
     * Only getItemViewType reads this flag, and removeLoadingFooter clears it.
     */
    private var showLoadingFooter: Boolean = false
    /**
     * Both holders read this for the purchase-blocked flag, and SessionViewHolder also reads the
     * scenesKey string.
     */
    var sessionUtility: SessionUtility = SessionUtility.getInstance(activity)
        private set
    /**
     * Falls back to the currency_symbol string when the organisation has no currency code. Paid
     * items replace it per row with the symbol for their own currency.
     */
    var currencySymbol: String = SessionUtility.getInstance(activity).organisationCurrencyCode
        ?: activity.resources.getString(StringRes.currency_symbol)
        private set
    /**
     * Parses each item's startTime into milliseconds for the countdown chip, so startTime must
     * match this pattern, with milliseconds and a numeric zone offset.
     */
    var dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        private set
    /**
     * True only for a non-compact adapter that shows details. Together with isCompact, it decides
     * which holder class every row uses.
     */
    private val useCardLayout: Boolean = !isCompact && showDetails

    /**
     * Returns the screen width minus a 40dp margin, in pixels. If 40dp converts to 120px, a 1080px
     * screen gives 960.
     */
    fun getItemWidth(): Float {
        return AppPreferences.getScreenWidth(activity) - AppPreferences.dpToPx(activity, 40f)
    }

    companion object {
        /**
         * Returns true when a setup screen was launched, and onJoinClick then stops handling the
         * tap.
         */
        fun checkProfileSetup(adapter: LiveSessionItemAdapter): Boolean {
            return adapter.redirectToProfileSetup()
        }

        /**
         * Lets LiveSessionActionCallback, which lives outside this class, reach the private
         * openDyteLiveClass.
         */
        fun launchDyteLiveClass(
            adapter: LiveSessionItemAdapter,
            liveSessionId: String,
            liveSessionTitle: String,
            response: ZoomMeetingResponse
        ) {
            adapter.openDyteLiveClass(liveSessionId, liveSessionTitle, response)
        }
    }


    /**
     * Checks phone, then email, then custom fields, and launches the screen for the first one that
     * applies before returning true. It returns false when nothing is pending, so at most one
     * screen opens per call. It reads the activity's sessionUtility, not the adapter's field.
     */
    private fun redirectToProfileSetup(): Boolean {
        val phone = activity.sessionUtility.getUserJsonString("phone")
        // Phone verification applies only when the server response requires it, the user's phone
        // is unverified and the country code equals IN, ignoring case.
        val setupRequiredPhone = activity.sessionUtility.getResponseFlag("userMobileVerify") &&
                !activity.sessionUtility.getUserFlag("phoneVerified") &&
                activity.sessionUtility.userCountryCode.equals("IN", true)
        if (setupRequiredPhone) {
            val formattedPhone = AppUtils.getCountryCodeFromNumber(activity, phone)
            val intent = Intent(activity, EmailPhoneLoginActivity::class.java).apply {
                putExtra("IS_VERIFY_PHONE", true)
                putExtra("UPDATE_PROFILE", true)
                // The formatted part is stripped from the raw phone value before it is passed on.
                // The !! requires getCountryCodeFromNumber to return non-null here.
                putExtra("PHONE_NUMBER", phone.replace(formattedPhone!!, ""))
            }
            activity.startActivity(intent)
            return true
        }

        // Email verification follows the same rule as phone, without a country check.
        if (activity.sessionUtility.getResponseFlag("userEmailVerify") &&
            !activity.sessionUtility.getUserFlag("emailVerified")
        ) {
            val intent = Intent(activity, EmailPhoneLoginActivity::class.java).apply {
                putExtra("IS_VERIFY_EMAIL", true)
                putExtra("UPDATE_PROFILE", true)
            }
            activity.startActivity(intent)
            return true
        }

        // Custom fields are checked only after both verification checks have passed.
        if (!AppUtils.isCustomFieldsComplete(activity)) {
            val intent = Intent(activity, CustomFieldsActivity::class.java).apply {
                putExtra("IS_PART_OF_COURSES", true)
            }
            activity.startActivity(intent)
            return true
        }

        return false
    }

    private fun openDyteLiveClass(liveSessionId: String, liveSessionTitle: String, response: ZoomMeetingResponse) {
        // Only the URL, the Dyte auth token, the title and the id carry data. The other extras are
        // blank or zero defaults, and IS_LIVE marks the class as in progress.
        val dyteIntent = Intent(activity, DyteLiveClassActivity::class.java).apply {
            putExtra("URL", response.url)
            putExtra("COURSE_ID", "")
            putExtra("COURSE_TYPE", "")
            putExtra("ITEM_TITLE", liveSessionTitle)
            putExtra("TITLE", "")
            putExtra("TIME_TO_LIVE", 0)
            putExtra("IS_STREAM_ENDED", false)
            putExtra("PRE_LIVE_MESSAGE", "")
            putExtra("POST_LIVE_MESSAGE", "")
            putExtra("START_DATE", "")
            putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", response.dyteAuthToken)
            putExtra("IS_LIVE", true)
            putExtra("ITEM_ID", liveSessionId)
        }
        activity.startActivity(dyteIntent)
    }

    /**
     * Starts an async lookup whose result arrives in LiveSessionActionCallback. That callback
     * picks Dyte or Zoom by liveSessionType, or shows a toast on error.
     */
    fun fetchZoomMeeting(liveSessionId: String, liveSessionTitle: String, liveSessionType: String?) {
        CourseApi.fetchZoomMeeting(
            liveSessionId,
            LiveSessionActionCallback(
                liveSessionType = liveSessionType,
                adapter = this,
                liveSessionId = liveSessionId,
                liveSessionTitle = liveSessionTitle
            )
        )
    }

    fun playRecording(liveSessionId: String, liveSessionTitle: String) {
        val playerIntent = Intent(activity, ExoPlayerActivity::class.java)
        // Builds an HLS playlist URL from the base URL, the session id, and the user's auth token,
        // user id and org id as query values. For id 42 the path part is
        // livesession/42/index.m3u8, followed by mobile=mobile&os=android and the three identity
        // values.
        playerIntent.setData(
            Uri.parse(
                AppConfig.getApiUrl("BASE_URL")
                        + "livesession/" + liveSessionId
                        + "/index.m3u8?mobile=mobile"
                        + "&os=android"
                        + "&authToken=" + activity.applicationLevel.authToken
                        + "&userId=" + activity.applicationLevel.userId
                        + "&orgId=" + activity.applicationLevel.orgId
            )
        )
        // Player flags for a live-session recording outside any course: no forced completion,
        // nothing downloaded, no discussion, playback from position zero, and the watermark on.
        playerIntent.putExtra("FORCE_VIDEO_COMPLETION", false)
        playerIntent.putExtra("IS_DOWNLOADED", false)
        playerIntent.putExtra("INDEX", "disable")
        playerIntent.putExtra("IS_COMPLETED", false)
        playerIntent.putExtra("COURSE_ID", "")
        playerIntent.putExtra("COURSE_TYPE", "")
        playerIntent.putExtra("SEEK_TO", 0)
        playerIntent.putExtra("ITEM_TITLE", liveSessionTitle)
        playerIntent.putExtra("IS_SAMPLE", false)
        playerIntent.putExtra("ALLOW_DISCUSSION", false)
        playerIntent.putExtra("ITEM_DESCRIPTION", "")
        playerIntent.putExtra("ALLOW_WATER_MARK", true)
        playerIntent.putExtra("ITEM_ID", liveSessionId)
        playerIntent.putExtra("IS_ITEM_DOWNLOADED", false)
        playerIntent.putExtra("IS_ITEM_DOWNLOADABLE", false)
        playerIntent.putExtra("is_live_session", true)
        // The intent names both ExoPlayerActivity and this action string.
        playerIntent.setAction("com.google.android.exoplayer.demo.action.VIEW")
        activity.startActivity(playerIntent)
    }

    /**
     * Removes the loading footer from the adapter.
     */
    fun removeLoadingFooter() {
        // Treats the last slot as the footer and removes whatever item is there. On an empty list
        // the position is -1, the exception is caught, and only the flag changes.
        showLoadingFooter = false
        val position = items.size - 1
        try {
            val result = items[position]
            items.removeAt(position)
            notifyItemRemoved(position)
        } catch (e: Exception) {
        }
    }

    fun clearItems() {
        // Replaces the list rather than emptying it, so the caller's original list keeps its
        // contents.
        items = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Public so that LiveSessionActionCallback can call it for any non-Dyte result. The meeting id
     * and password, JWT token, and SDK key and secret all come from the response. IS_ZOOM_NATIVE
     * is true and the remaining extras are blank or zero.
     */
    fun openZoomLiveClass(liveSessionId: String, liveSessionTitle: String, response: ZoomMeetingResponse) {
        val zoomIntent = Intent(activity, ZoomLiveClassActivity::class.java)
        zoomIntent.putExtra("URL", response.url)
        zoomIntent.putExtra("COURSE_ID", "")
        zoomIntent.putExtra("COURSE_TYPE", "")
        zoomIntent.putExtra("ITEM_TITLE", liveSessionTitle)
        zoomIntent.putExtra("TITLE", "")
        zoomIntent.putExtra("TIME_TO_LIVE", 0)
        zoomIntent.putExtra("IS_STREAM_ENDED", false)
        zoomIntent.putExtra("PRE_LIVE_MESSAGE", "")
        zoomIntent.putExtra("POST_LIVE_MESSAGE", "")
        zoomIntent.putExtra("START_DATE", "")
        zoomIntent.putExtra("ZOOM_MEETING_ID", response.meetingId)
        zoomIntent.putExtra("ZOOM_PASSWORD", response.meetingPassword)
        zoomIntent.putExtra("IS_ZOOM_NATIVE", true)
        zoomIntent.putExtra("IS_LIVE", true)
        zoomIntent.putExtra("ZOOM_JWT_TOKEN", response.jwtToken)
        zoomIntent.putExtra("KEY", response.sdkkey)
        zoomIntent.putExtra("SECRET", response.sdksecret)
        zoomIntent.putExtra("ITEM_ID", liveSessionId)
        activity.startActivity(zoomIntent)
    }

    /**
     * Adds new items to the adapter.
     */
    fun addItems(itemList: ArrayList<LiveSessionModel>) {
        items.addAll(itemList)
        // The inserted range starts at the old size. With 5 items and 3 added, the size becomes 8
        // and positions 5 to 7 are announced.
        notifyItemRangeInserted(items.size - itemList.size, itemList.size)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Only the last position can be the loading row, and only while showLoadingFooter is true.
        return if (position == items.size - 1 && showLoadingFooter) loadingViewType else defaultViewType
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows are only reset and never reach the session holders.
        if (holder.itemViewType == loadingViewType) {
            (holder as LoadingViewHolder).reset()
            return
        }

        // This test is the negation of the one in onCreateViewHolder, so each cast matches the
        // holder created for that row.
        if (isCompact || useCardLayout) {
            (holder as SessionViewHolder).bindSession(position, actionListener)
        } else {
            (holder as CompactSessionViewHolder).bind(position)
        }

    }

    /**
     * The holder choice depends only on the view type and the adapter's fixed flags.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(activity)

        return if (viewType == loadingViewType) {
            val binding = ItemLoadingBinding.inflate(layoutInflater, parent, false)
            LoadingViewHolder(activity, binding)
        } else {
            // Without isCompact or showDetails the compact-binding holder is used. Otherwise the
            // session holder is used, and it receives showDetails as its isCompact and
            // useCardLayout as its isWide.
            if (!isCompact && !useCardLayout) {
                val binding = CompactSessionItemBinding.inflate(layoutInflater, parent, false)
                CompactSessionViewHolder(activity, this@LiveSessionItemAdapter, binding)
            } else {
                val binding = SessionItemBinding.inflate(layoutInflater, parent, false)
                SessionViewHolder(activity, this@LiveSessionItemAdapter, binding, showDetails, useCardLayout)
            }
        }

    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Cancels the row's countdown so a recycled view stops updating a chip that may now be
        // bound to another item.
        if (holder.itemViewType != loadingViewType) {
            if (isCompact || useCardLayout) {
                (holder as SessionViewHolder).countDownTimer?.cancel()
            } else {
                (holder as CompactSessionViewHolder).countDownTimer?.cancel()
            }
        }
    }

    /**
     * Binds one row in the detail or card layout. Its isCompact comes from showDetails and its
     * isWide from useCardLayout, so isWide true here always means isCompact true as well.
     */
    class SessionViewHolder(
        private val activity: BaseActivity,
        private val adapter: LiveSessionItemAdapter,
        private val binding: SessionItemBinding,
        private val isCompact: Boolean,
        private val isWide: Boolean
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Assigned by bindSession only when the countdown chip branch runs, and cancelled by the
         * adapter when the row is recycled.
         */
        var countDownTimer: CountDownTimer? = null
            private set

        fun bindSession(position: Int, actionListener: LiveNotesViewModel?) {
            // Reads the item straight from adapter.items, so the position must be valid for the
            // current list.
            val listItem = adapter.items[position]
            var itemCurrencySymbol = adapter.currencySymbol
            // Paid items use the symbol for their own currency; free ones keep the adapter's
            // default.
            if (listItem.isPaid == true) {
                itemCurrencySymbol = AppPreferences.getCurrencySymbol(listItem.currency)
            }

            val rvWidth: Float
            val rvHeight: Float


            // The card layout uses a fixed 242dp width with a height from scaleDown, and replaces
            // the card's layout params to add a 25dp top margin and a 20dp end margin. The other
            // layout takes the adapter's screen-based width.
            if (isWide) {
                rvWidth = AppPreferences.dipToPixels(242f).toFloat()
                rvHeight = AppPreferences.scaleDown(rvWidth).toFloat()
                binding.imageContainer.layoutParams.height = rvHeight.toInt()

                val linearLayoutParams = LinearLayout.LayoutParams(rvWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                linearLayoutParams.setMargins(
                    0,
                    AppPreferences.dpToPx(activity, 25f).toInt(),
                    AppPreferences.dpToPx(activity, 20f).toInt(),
                    0
                )
                binding.sessionCard.layoutParams = linearLayoutParams
            } else {
                rvWidth = adapter.getItemWidth()
                rvHeight = AppPreferences.scaleDown(rvWidth).toFloat()
                binding.sessionCard.layoutParams.width = rvWidth.toInt()
                binding.imageContainer.layoutParams.height = rvHeight.toInt()
            }

            binding.imageContainer.layoutParams.height = rvHeight.toInt()
            binding.titleText.text = listItem.title
            binding.dateText.text = listItem.startTime?.let { AppUtils.formatDate(it, "dd MMMM yyyy") }
            // When startTime or endTime is null, the string template prints the word null on that
            // side of the range.
            binding.timeText.text = "${listItem.startTime?.let { AppUtils.formatDate(it, "HH:mm a") }} to ${listItem.endTime?.let { AppUtils.formatDate(it, "HH:mm a") }}"
            ImagePicker.loadCourseCover(binding.coverImage, ImagePicker.withBaseUrl(listItem.coverPath))

            // Default visibility values
            binding.genericChip.visibility = View.GONE


            // Stays true only while the registrations-closed chip is shown
            var hasChipText = true
            // Chip precedence is recording available, then registrations closed, then the status
            // countdown, and only the first match applies. Recording available needs a Zoom
            // resource with a completed recording and recordingEnabled set to true.
            if (listItem.zoomResource != null && listItem.zoomResource?.recordingCompleted == true && listItem.recordingEnabled == true) {
                binding.genericChip.text = activity.applicationLevel.getLocalizedString(
                    StringRes.recording_available,
                    "recording_available"
                )
                binding.genericChip.apply {
                    setTextColor(activity.getColor(ColorRes.textColorPrimary))
                    setChipBackgroundColorResource(ColorRes.white)
                    setChipStrokeColorResource(ColorRes.white)
                    setChipIconResource(DrawableRes.ic_video_recording)
                    visibility = View.VISIBLE
                }
                hasChipText = false
            } else if (listItem.batchLimit == true && listItem.registrations >= listItem.batchSize!!) {
                // Reached when batchLimit is true and registrations meet or exceed batchSize,
                // which must then be non-null; 50 registrations against a batchSize of 50 counts
                // as closed. Compact and card layouts leave the chip hidden.
                if (isCompact || isWide) {
                    hasChipText = false
                } else {
                    binding.genericChip.text = activity.applicationLevel.getLocalizedString(
                        StringRes.registrations_closed,
                        "registrations_closed"
                    )
                    binding.genericChip.apply {
                        setTextColor(activity.getColor(ColorRes.textColorPrimary))
                        setChipBackgroundColorResource(ColorRes.white)
                        setChipStrokeColorResource(ColorRes.white)
                        setChipIconResource(DrawableRes.ic_lapsed_session)
                        visibility = View.VISIBLE
                    }
                }
            } else if (listItem.sessionStatus != null && listItem.startTime != null) {
                // The factory drives the chip from the status, the recording flags and the start
                // time parsed with the adapter's dateFormat. The returned timer is kept so that
                // onViewRecycled can cancel it.
                countDownTimer = LiveSessionTimerFactory.createTimer(
                    listItem.recordingEnabled,
                    activity.applicationLevel,
                    binding.genericChip,
                    listItem.zoomResource?.recordingCompleted ?: false,
                    listItem.sessionStatus!!,
                    AppUtils.parseDateToMillis(listItem.startTime!!, adapter.dateFormat)
                )
                hasChipText = false
            } else {
                hasChipText = false
            }

            // The registered label appears only in the plain detail layout. There it replaces the
            // registrations-closed chip but leaves a recording or countdown chip visible.
            if (listItem.userRegistered == true && !isWide && !isCompact) {
                binding.registeredLabel.visibility = View.VISIBLE
                if (hasChipText) {
                    binding.genericChip.visibility = View.GONE
                }
            } else {
                binding.registeredLabel.visibility = View.GONE
            }


            // Detail and card layouts show the action buttons and hide the price. The other layout
            // shows the price block instead.
            if (isCompact) {
                if (isWide) {
                    // In the card layout Join is always visible, but it is enabled and given the
                    // primary background only while the session is LIVE. Secondary actions are
                    // hidden.
                    if (LiveSessionStatus.fromValue(listItem.sessionStatus) == LiveSessionStatus.LIVE) {
                        binding.joinButton.background = activity.getDrawable(ColorRes.colorPrimary)
                        binding.joinButton.isEnabled = true
                    } else {
                        binding.joinButton.isEnabled = false
                        binding.joinButton.background = activity.getDrawable(ColorRes.text_color_normal)
                    }
                    binding.joinButton.text = activity.applicationLevel.getLocalizedString(StringRes.join_now, "join_now")
                    binding.joinButton.icon = null
                    binding.joinButton.visibility = View.VISIBLE
                    binding.joinDiscussionText.text = ""
                    binding.secondaryActionsLayout.visibility = View.GONE
                } else {
                    // The detail layout picks one primary action: View recording when a recording
                    // is complete (hidden again unless recordingEnabled), Join while LIVE, and
                    // otherwise a discussion link.
                    if (listItem.zoomResource != null && listItem.zoomResource?.recordingCompleted == true) {
                        binding.joinButton.text = activity.applicationLevel.getLocalizedString(StringRes.view_recording, "view_recording")
                        binding.joinButton.visibility = View.VISIBLE
                        binding.joinDiscussionText.text = ""
                        if (listItem.recordingEnabled != true) {
                            binding.joinButton.visibility = View.GONE
                        }
                    } else if (LiveSessionStatus.fromValue(listItem.sessionStatus) == LiveSessionStatus.LIVE) {
                        binding.joinButton.text = activity.applicationLevel.getLocalizedString(StringRes.join_now, "join_now")
                        binding.joinButton.visibility = View.VISIBLE
                        binding.joinDiscussionText.text = ""
                    } else {
                        binding.joinButton.visibility = View.GONE
                        binding.joinDiscussionText.text = activity.applicationLevel.getLocalizedString(StringRes.join_discussion, "join_discussion")
                        binding.joinDiscussionText.visibility = View.VISIBLE
                        // The discussion link is hidden whenever the scenesKey response string is
                        // non-empty.
                        if (adapter.sessionUtility.getResponseString("scenesKey")?.isNotEmpty() == true) {
                            binding.joinDiscussionText.visibility = View.GONE
                        }
                    }

                    // A whiteboard PDF link shows the notes button and hides the discussion link.
                    // Without one, the notes button is gone.
                    if (listItem.zoomResource?.whiteboardPDFLink.isNullOrEmpty()) {
                        binding.notesButton.visibility = View.GONE
                    } else {
                        binding.notesButton.visibility = View.VISIBLE
                        binding.joinDiscussionText.visibility = View.GONE
                    }
                    binding.secondaryActionsLayout.visibility = View.VISIBLE
                }

                binding.priceLayout.visibility = View.GONE
                binding.detailsContainer.visibility = View.VISIBLE
                binding.detailsFooter.visibility = View.VISIBLE
                // Click handlers for these three buttons are attached only in this branch.
                binding.joinButton.setOnClickListener { onJoinClick(listItem, this, it) }
                binding.notesButton.setOnClickListener { onViewRecordingClick(actionListener, listItem, it) }
                binding.joinDiscussionText.setOnClickListener { onMessageClick(this, it) }
            } else {
                binding.detailsContainer.visibility = View.GONE
                binding.detailsFooter.visibility = View.GONE
                // The price texts and the strike-through flag are reset first, because the view
                // may be recycled from a discounted row.
                binding.originalPriceText.text = ""
                binding.discountText.text = ""
                // Clears only the strike-through bit and keeps any other paint flags.
                binding.originalPriceText.paintFlags = binding.originalPriceText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

                if (listItem.isPaid == true) {
                    // For paid items the price block is visible only when purchases are blocked.
                    if (adapter.sessionUtility.isPurchaseBlocked()) {
                        binding.priceLayout.visibility = View.VISIBLE
                    } else {
                        binding.priceLayout.visibility = View.GONE
                    }

                    // The percentage is computed only when both mrp and price are present.
                    // Otherwise it is null and the mrp alone is shown.
                    val discountPercentage = if (listItem.mrp != null && listItem.price != null) {
                        AppPreferences.calculateDiscountPercent(
                            listItem.mrp!!.toDouble(),
                            listItem.price!!.toDouble()
                        )
                    } else null

                    // A positive discount shows the price and a struck-through mrp. The percent
                    // label needs at least 1, so 0.4 strikes the mrp without a label, and 25.4
                    // rounds to 25 before percent_off_post is appended.
                    if (discountPercentage != null && discountPercentage > 0) {
                        binding.priceText.text = itemCurrencySymbol + listItem.price
                        binding.originalPriceText.text = itemCurrencySymbol + listItem.mrp
                        binding.originalPriceText.paintFlags = binding.originalPriceText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                        if (discountPercentage >= 1) {
                            binding.discountText.text = Math.round(discountPercentage)
                                .toString() + activity.applicationLevel.getLocalizedString(
                                StringRes.percent_off_post,
                                "percent_off_post"
                            )
                        }
                    } else {
                        binding.priceText.text = itemCurrencySymbol + listItem.mrp
                    }
                } else {
                    // Free items always show the price block with the localized free text.
                    binding.priceLayout.visibility = View.VISIBLE
                    binding.priceText.text = activity.applicationLevel.getLocalizedString(StringRes.free, "free")
                }
            }

            // Attached in every layout; the handler itself ignores taps when showDetails is true.
            binding.sessionCard.setOnClickListener { onSessionCardClick(this, listItem, it) }
        }

        // Event handlers
        companion object {
            /**
             * With showDetails the card does nothing; otherwise it opens the landing page for this
             * item's id.
             */
            private fun onSessionCardClick(holder: SessionViewHolder, listItem: LiveSessionModel, v: View) {
                if (holder.adapter.showDetails) {
                    return
                }
                holder.activity.startActivity(
                    Intent(holder.activity, LiveSessionsLandingPageActivity::class.java).apply {
                        putExtra("ITEM_ID", listItem.id)
                    }
                )
            }

            /**
             * Bound to the notes button. It does nothing without a listener, and the item id must
             * be non-null.
             */
            private fun onViewRecordingClick(liveNotesViewModel: LiveNotesViewModel?, listItem: LiveSessionModel, v: View) {
                liveNotesViewModel?.downloadLiveNotes("true", listItem.id!!)
            }

            /**
             * Opens MessageActivity with no extras.
             */
            private fun onMessageClick(holder: SessionViewHolder, v: View) {
                holder.activity.startActivity(Intent(holder.activity, MessageActivity::class.java))
            }

            private fun onJoinClick(listItem: LiveSessionModel, holder: SessionViewHolder, v: View) {
                // When the session is LIVE or has a completed recording and the checkout V2 login
                // flag is set, a pending profile step opens its screen and the tap ends there.
                if ((LiveSessionStatus.fromValue(listItem.sessionStatus) == LiveSessionStatus.LIVE
                            || (listItem.zoomResource?.recordingCompleted == true))
                    && holder.activity.sessionUtility.isCheckoutV2LoginSignupFlow
                ) {
                    if (checkProfileSetup(holder.adapter)) return
                }

                // LIVE takes precedence over a completed recording. Both paths need a non-null id
                // and title; if either is null, the tap does nothing.
                if (LiveSessionStatus.fromValue(listItem.sessionStatus) == LiveSessionStatus.LIVE) {
                    listItem.id?.let { itemId ->
                        listItem.title?.let { itemTitle ->
                            holder.adapter.fetchZoomMeeting(itemId, itemTitle, listItem.type)
                        }
                    }
                } else if (listItem.zoomResource?.recordingCompleted == true) {
                    listItem.id?.let { itemId ->
                        listItem.title?.let { itemTitle ->
                            holder.adapter.playRecording(itemId, itemTitle)
                        }
                    }
                }
            }
        }
    }

    /**
     * Row holder used when the adapter is neither compact nor showing details. Unlike
     * SessionViewHolder, it has no recording-available chip and no action buttons, and it always
     * runs the price logic.
     */
    class CompactSessionViewHolder(
        private val activity: BaseActivity,
        private val adapter: LiveSessionItemAdapter,
        private val binding: CompactSessionItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        var countDownTimer: CountDownTimer? = null
            private set

        fun bind(position: Int) {
            val listItem = adapter.items[position]
            var itemCurrencySymbol = adapter.currencySymbol
            if (listItem.isPaid == true) {
                itemCurrencySymbol = AppPreferences.getCurrencySymbol(listItem.currency)
            }

            val rvWidth: Float
            val rvHeight: Float

            // With more than one item, each card gets a fixed 242dp width. A single item takes the
            // adapter's screen-based width instead.
            if (adapter.items.size > 1) {
                rvWidth = AppPreferences.dipToPixels(242f).toFloat()
                rvHeight = AppPreferences.scaleDown(rvWidth).toFloat()
                binding.sessionCard.layoutParams.width = rvWidth.toInt()
                binding.imageContainer.layoutParams.height = rvHeight.toInt()
            } else {
                rvWidth = adapter.getItemWidth()
                rvHeight = AppPreferences.scaleDown(rvWidth).toFloat()
                binding.sessionCard.layoutParams.width = rvWidth.toInt()
                binding.imageContainer.layoutParams.height = rvHeight.toInt()
            }

            // Replaces the card's params with the same width and a 24dp end margin, which drops
            // any other params set above.
            val params = LinearLayout.LayoutParams(rvWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, AppPreferences.dpToPx(activity, 24f).toInt(), AppPreferences.dpToPx(activity, 0f).toInt())
            binding.sessionCard.layoutParams = params

            binding.titleText.text = listItem.title
            binding.dateText.text = listItem.startTime?.let { AppUtils.formatDate(it, "dd MMMM yyyy") }
            binding.timeText.text = "${listItem.startTime?.let { AppUtils.formatDate(it, "HH:mm a") }} to ${listItem.endTime?.let { AppUtils.formatDate(it, "HH:mm a") }}"
            ImagePicker.loadCourseCover(binding.coverImage, ImagePicker.withBaseUrl(listItem.coverPath))

            // Default visibility values
            // hasChipText stays true only while the registrations-closed chip is shown
            var hasChipText = true
            val chip = binding.genericChip
            // The chip text and visibility are cleared first, so a recycled row does not show the
            // previous item's chip.
            chip.text = ""
            chip.visibility = View.GONE

            // Registrations closed takes precedence over the countdown. batchSize must be non-null
            // when batchLimit is true, and 50 registrations against a batchSize of 50 counts as
            // closed.
            if (listItem.batchLimit == true && listItem.registrations >= listItem.batchSize!!) {
                chip.text = activity.applicationLevel.getLocalizedString(
                    StringRes.registrations_closed,
                    "registrations_closed"
                )
                chip.apply {
                    setTextColor(activity.getColor(ColorRes.textColorPrimary))
                    setChipBackgroundColorResource(ColorRes.white)
                    setChipStrokeColorResource(ColorRes.white)
                    setChipIconResource(DrawableRes.ic_lapsed_session)
                    visibility = View.VISIBLE
                }
            } else if (listItem.sessionStatus != null && listItem.startTime != null) {
                // The timer is kept so onViewRecycled can cancel it; the start time is parsed with
                // the adapter's dateFormat.
                countDownTimer = LiveSessionTimerFactory.createTimer(
                    listItem.recordingEnabled,
                    activity.applicationLevel,
                    chip,
                    listItem.zoomResource?.recordingCompleted ?: false,
                    listItem.sessionStatus!!,
                    AppUtils.parseDateToMillis(listItem.startTime!!, adapter.dateFormat)
                )
                hasChipText = false
            } else {
                hasChipText = false
            }

            // Here the label shows whenever the user is registered, and it hides the
            // registrations-closed chip.
            if (listItem.userRegistered == true) {
                binding.registeredLabel.visibility = View.VISIBLE
                if (hasChipText) {
                    chip.visibility = View.GONE
                }
            } else {
                binding.registeredLabel.visibility = View.GONE
            }

            // Date and time are forced visible, and the price texts are reset because the view may
            // be recycled.
            binding.dateText.visibility = View.VISIBLE
            binding.timeText.visibility = View.VISIBLE
            binding.originalPriceText.text = ""
            binding.discountText.text = ""
            binding.originalPriceText.paintFlags = binding.originalPriceText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            if (listItem.isPaid == true) {
                // Paid items show the price block only when purchases are blocked. The discount
                // handling below matches SessionViewHolder's.
                if (adapter.sessionUtility.isPurchaseBlocked()) {
                    binding.priceLayout.visibility = View.VISIBLE
                } else {
                    binding.priceLayout.visibility = View.GONE
                }

                val discountPercentage = if (listItem.mrp != null && listItem.price != null) {
                    AppPreferences.calculateDiscountPercent(
                        listItem.mrp!!.toDouble(),
                        listItem.price!!.toDouble()
                    )
                } else null

                if (discountPercentage != null && discountPercentage > 0) {
                    binding.priceText.text = itemCurrencySymbol + listItem.price
                    binding.originalPriceText.text = itemCurrencySymbol + listItem.mrp
                    binding.originalPriceText.paintFlags = binding.originalPriceText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                    if (discountPercentage >= 1) {
                        binding.discountText.text = Math.round(discountPercentage)
                            .toString() + activity.applicationLevel.getLocalizedString(
                            StringRes.percent_off_post,
                            "percent_off_post"
                        )
                    }
                } else {
                    binding.priceText.text = itemCurrencySymbol + listItem.mrp
                }
            } else {
                // Free items always show the price block with the localized free text.
                binding.priceLayout.visibility = View.VISIBLE
                binding.priceText.text = activity.applicationLevel.getLocalizedString(StringRes.free, "free")
            }

            binding.sessionCard.setOnClickListener { onCardClick(this, listItem, it) }
        }

        // Event handlers
        companion object {
            /**
             * Ignored when showDetails is true; otherwise opens the landing page with this item's
             * id.
             */
            private fun onCardClick(holder: CompactSessionViewHolder, listItem: LiveSessionModel, v: View) {
                if (holder.adapter.showDetails) {
                    return
                }
                holder.activity.startActivity(
                    Intent(holder.activity, LiveSessionsLandingPageActivity::class.java).apply {
                        putExtra("ITEM_ID", listItem.id)
                    }
                )
            }
        }
    }

}
