/*
 * Robolectric tests that run the community chat against a local ApiServer. Before each test they
 * seed two users, a "Physics" group and its "#general" channel, then log Ann in. Each test opens
 * the channel through the real home tab and list rows, drives the chat's views, then checks the
 * messages the server stored or the screen, toast or player the app started. Helpers walk the view
 * tree for shown text, climb to the RecyclerView row that holds it, and advance the paused main
 * looper by fixed amounts. The open MessageActivity is kept so that teardown can destroy it before
 * the server stops.
 */
package com.galridex.reader

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.community.adapters.MessagesAdapter
import com.community.activities.ChannelDetailsActivity
import com.community.activities.ImagesActivity
import com.community.activities.MessageActivity
import com.community.activities.ResourceWebViewActivity
import com.community.activities.VideoActivity
import com.rajat.pdfviewer.PdfViewerActivity
import com.galridex.applicationlevel.ApplicationLevel
import community.blocked.UploadStatus
import community.ui.AttachmentChooserDialog
import community.ui.MemberBottomSheet
import community.ui.MembersFragment
import community.ui.MessageFragment
import community.ui.MessageSuggestionsSheet
import community.ui.PlayAudioDialogFragment
import community.ui.RecentFilesFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** A channel's tools beyond plain messages: files, voice notes, opening attachments, mentions, link previews, suggestions, details, web resources. */
@RunWith(RobolectricTestRunner::class)
class ChannelToolsTest {
    private lateinit var server: apiserver.ApiServer
    /**
     * channel, ann, bob and physics hold the ids the server returned while seeding, used later to
     * match stored messages and mentions.
     */
    private lateinit var channel: String
    private lateinit var ann: String
    private lateinit var bob: String
    private lateinit var physics: String
    private lateinit var toHome: Intent
    /**
     * Set by openCommunity and read in stop(); it stays null when a test never opens the
     * community.
     */
    private var community: ActivityController<MessageActivity>? = null

    /**
     * The order matters: the session must point at the server before the users exist and before
     * logIn, whose home intent openCommunity reuses.
     */
    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        bob = server.createUser("bob@example.com", "s3cret!", "Bob")
        physics = server.community().addEntity("Physics")
        channel = server.community().addChannel(physics, "general", "Questions and notes")
        toHome = AppTestSupport.logIn("ann@example.com", "s3cret!")
    }

    @After fun stop() {
        // a chat left open would go on hearing the chat socket in the next test
        community?.pause()?.stop()?.destroy()
        // Stopped after the chat, so the chat closes while its server is still up.
        server.stop()
    }

    /** The community screen that the community tab opens on home, as [toHome] (a login's answer) opens it. */
    private fun openCommunity(toHome: Intent = this.toHome): MessageActivity {
        // The assertion fails early if the tab opened anything other than the community screen.
        val tab = AppTestSupport.communityTab(server, toHome)
        assertEquals(MessageActivity::class.java.name, tab.component?.className)
        // The controller is kept so stop() or a test can tear this screen down later.
        return Robolectric.buildActivity(MessageActivity::class.java, tab).setup().also { community = it }.get()
    }

    /** The shown text view that reads [text]. */
    private fun View.findText(text: String): TextView? = when {
        // isShown rejects views that are hidden themselves or sit under a hidden parent, so an
        // off-screen copy of the same text is not matched.
        this is TextView && this.text.toString() == text && isShown -> this
        // Depth-first search; the first match in child order wins.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** The list row that holds [view]. */
    private fun rowOf(view: View): View = if (view.parent is RecyclerView) view else rowOf(view.parent as View)

    /**
     * Moves the paused main looper's clock ahead by ms and runs every task that falls due in that
     * time, such as delayed posts and animations.
     */
    private fun frames(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Opens the community and its channel "#[name]" of the group "Physics"; waits for its first page. */
    private fun openChannel(name: String = "general"): MessageFragment {
        val activity = openCommunity()
        val root = activity.window.decorView
        // The group list comes from the server, so its row is awaited before it is tapped.
        AppTestSupport.idleUntil { root.findText("Physics") != null }
        // The click goes to the whole list row that holds the label.
        AppTestSupport.tap(rowOf(root.findText("Physics")!!))
        AppTestSupport.idleUntil { root.findText("#$name") != null }
        AppTestSupport.tap(rowOf(root.findText("#$name")!!))
        // The chat fragment is added some time after the channel tap.
        AppTestSupport.idleUntil { activity.supportFragmentManager.fragments.any { it is MessageFragment } }
        val chat = activity.supportFragmentManager.fragments.first { it is MessageFragment } as MessageFragment
        // Ready once the mentions fragment is attached and the loading shimmer is gone, meaning
        // the first page arrived.
        AppTestSupport.idleUntil { chat.mentionsFragment?.isAdded == true && chat.binding.layoutShimmer.root.visibility == View.GONE }
        // Another half second lets the list lay out its rows.
        frames()
        return chat
    }

    /**
     * Starting value for DATE_ADDED; galleryFile increments it before each use, so every file gets
     * a larger value and the last one created sorts as newest.
     */
    private var added = 1_700_000_000L

    /** A picture or video the device's gallery holds (Robolectric's media store), each newer than the last. */
    private fun galleryFile(name: String, video: Boolean): File {
        val resolver = ApplicationLevel.getInstance().contentResolver
        // The insert records only the name and MIME type; the media store assigns the path where
        // the bytes must go.
        val uri = resolver.insert(if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/png")
        })!!
        // as a device's media provider does, it knows the kind of media and when it came
        resolver.update(uri, ContentValues().apply {
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, if (video) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            put(MediaStore.MediaColumns.DATE_ADDED, ++added)
        }, null, null)
        // Reading the DATA column back tells where the file has to be written.
        val file = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)) }
        // The directory may not exist yet in Robolectric's file system.
        file.parentFile!!.mkdirs()
        // A real 64x48 PNG, so anything that decodes the file finds a valid image.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The attachment sheet that the attach button opens. */
    private fun openSheet(chat: MessageFragment): AttachmentChooserDialog {
        // The attach button is tapped with the one-second gap respected.
        AppTestSupport.tap(chat.binding.btnAttach)
        // The sheet is found by its tag; waiting until it is resumed means its views are bound.
        AppTestSupport.idleUntil { chat.childFragmentManager.findFragmentByTag("tag_sheet_transaction_fragment")?.isResumed == true }
        return chat.childFragmentManager.findFragmentByTag("tag_sheet_transaction_fragment") as AttachmentChooserDialog
    }

    @Test
    fun picksUploadWithTheirProgressAndGoWithTheMessage() {
        (1..6).forEach { galleryFile("photo$it.png", false) }
        // a two-second video, whose middle frame the device's decoder gives
        val clip = galleryFile("clip.mp4", true).path
        // The shadow retriever returns only what is registered for this path: a 2000 ms, 64x48
        // video.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        // The frame sits at 1,000,000 µs, half of the 2000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(clip, 1_000_000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        val chat = openChannel()
        // the gallery's recent pictures and videos: five at most
        var sheet = openSheet(chat)
        val tiles = sheet.binding.recentRecycler
        // Scrolls the tile into view and lets it bind before clicking its image, since only bound
        // positions have a view holder.
        val tap = { i: Int -> tiles.scrollToPosition(i); frames(50); tiles.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.iv_image).performClick() }
        // Seven tiles: the six photos plus the clip.
        assertEquals(7, tiles.adapter!!.itemCount)
        (1..6).forEach { tap(it) }
        assertEquals("Maxmimum 5 images can be selected at a time.", ShadowToast.getTextOfLatestToast())
        // the newest, a video, and one picture go
        (2..5).forEach { tap(it) }
        tap(0)
        // Sending from the sheet puts both picks in the chat's upload list, where they start
        // uploading.
        sheet.binding.sendButton.performClick()
        // a document from the files
        shadowOf(ApplicationLevel.getInstance()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        sheet = openSheet(chat)
        sheet.binding.fileButton.performClick()
        // nextStartedActivityForResult keeps the request, so the result below can be delivered
        // against it.
        val pick = shadowOf(chat.requireActivity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // 3000 bytes, the size the server is later expected to record.
        val pdf = File(ApplicationLevel.getInstance().filesDir, "notes.pdf").apply { writeBytes(ByteArray(3000) { 7 }) }
        // The activity receives this file URI as if the picker had returned it.
        shadowOf(chat.requireActivity()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        // nothing is sent while an upload runs
        val uploads = chat.uploadAdapter!!
        // Three uploads: the picture, the video and the PDF.
        assertEquals(3, uploads.itemCount)
        chat.binding.edtChat.setText("Today's notes")
        // Sent while the uploads are still running, so the app refuses with a toast instead of
        // posting.
        chat.binding.btnSend.performClick()
        assertEquals("Uploading under process. Please wait...", ShadowToast.getTextOfLatestToast())
        // The uploads finish on network threads, so the test waits for each to reach FINISHED.
        AppTestSupport.idleUntil { uploads.getItems().all { it.status == UploadStatus.FINISHED } }
        assertTrue(uploads.getItems().all { it.progress == 100 })
        // tap moves the looper clock past the one-second gap after the refused send click.
        AppTestSupport.tap(chat.binding.btnSend)
        AppTestSupport.idleUntil { server.community().messages(channel).isNotEmpty() }
        // The single stored message carries all three uploads as assets in its metadata.
        val assets = server.community().messages(channel).single().getAsJsonObject("metadata").getAsJsonArray("assets").map { it.asJsonObject }
        assertEquals(setOf("image", "video", "pdf"), assets.map { it.get("type").asString }.toSet())
        assertTrue(assets.any { it.get("name").asString == "notes.pdf" && it.get("size").asInt == 3000 })
    }

    /** The device's microphone: a stopped recorder has written what it heard to its output file. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Recording does not really happen here, so stop writes 8000 bytes to the output path; the
         * values cycle through 0 to 49.
         */
        @Implementation
        override fun stop() {
            super.stop()
            File(outputPath).writeBytes(ByteArray(8000) { (it % 50).toByte() })
        }
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun aVoiceNoteIsRecordedOnlyWithThePermissionAndGoesAsAudio() {
        val chat = openChannel()
        val activity = chat.requireActivity()
        // not allowed: the platform is asked, and a refusal says what is missing
        AppTestSupport.tap(chat.binding.btnRecord)
        // lastRequestedPermission holds the request code and names from requestPermissions, which
        // are replayed below with a denial.
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
        // The denial is delivered by calling the activity's own callback with the request's code.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        frames()
        assertEquals("Kindly provide audio permission", ShadowToast.getTextOfLatestToast())
        // The recording bar never opened.
        assertEquals(View.GONE, chat.binding.layoutRecording.visibility)

        // allowed: the timer runs while recording, and stop uploads the recording
        shadowOf(ApplicationLevel.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AppTestSupport.tap(chat.binding.btnRecord)
        assertEquals(View.VISIBLE, chat.binding.layoutRecording.visibility)
        // Three seconds of looper time move the timer to 00:03.
        frames(3000)
        assertEquals("00:03", chat.binding.recordingTimer.text.toString())
        // Stopping runs Microphone.stop, which writes the file that is then uploaded.
        AppTestSupport.tap(chat.binding.btnStopRecording)
        assertEquals(View.GONE, chat.binding.layoutRecording.visibility)
        // singleOrNull requires exactly one upload, the recording.
        AppTestSupport.idleUntil { chat.uploadAdapter!!.getItems().singleOrNull()?.status == UploadStatus.FINISHED }
        AppTestSupport.tap(chat.binding.btnSend)
        AppTestSupport.idleUntil { server.community().messages(channel).isNotEmpty() }
        val asset = server.community().messages(channel).single().getAsJsonObject("metadata").getAsJsonArray("assets").single().asJsonObject
        assertEquals("audio", asset.get("type").asString)
        // The same 8000 bytes that Microphone wrote.
        assertEquals(8000, asset.get("size").asInt)
    }

    @Test
    fun eachKindOfAttachmentOpensInItsViewer() {
        val bytes = ByteArray(100) { 1 }
        // Five messages from Bob, one per kind of file; Photos holds two pictures so the viewer
        // has a second page.
        val posts = listOf("Photos" to mapOf("a.png" to bytes, "b.png" to bytes), "Talk" to mapOf("talk.mp4" to bytes),
            "Recording" to mapOf("note.mp3" to bytes), "Slides" to mapOf("slides.pdf" to bytes), "Marks" to mapOf("marks.csv" to bytes))
        posts.forEach { (text, files) -> server.community().postFiles(channel, bob, "Bob", text, files) }
        // Maps each message text to its asset URLs in order, to compare with what each viewer
        // receives.
        val urls = server.community().messages(channel).associate { m ->
            m.get("text").asString to m.getAsJsonObject("metadata").getAsJsonArray("assets").map { it.asJsonObject.get("url").asString }
        }
        val chat = openChannel()
        val activity = chat.requireActivity()
        /** Taps the [index]th attachment of the message that reads [text]. */
        val open = { text: String, index: Int ->
            val list = chat.binding.rvMessages
            list.scrollToPosition((list.adapter as adapter.MessageAdapter).messages.indexOfFirst { it.text == text })
            frames()
            val assets = rowOf(list.findText(text)!!).findViewById<RecyclerView>(R.id.rv_assets)
            AppTestSupport.tap(assets.getChildAt(index))
        }
        // a picture: the viewer pages through the message's pictures
        open("Photos", 1)
        // The picture viewer is built from the started intent; page 1 means it opened at the
        // second picture.
        val viewer = Robolectric.buildActivity(ImagesActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(1, viewer.binding.viewPager.currentItem)
        assertEquals("Bob", viewer.binding.nameText.text.toString())
        // previousButton goes back one page, to index 0.
        AppTestSupport.tap(viewer.binding.previousButton)
        assertEquals(0, viewer.binding.viewPager.currentItem)
        // a video plays in the video screen
        open("Talk", 0)
        // Only the intent is checked; the video screen itself is not started.
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component?.className)
        assertEquals(urls["Talk"]!![0], video.getStringExtra("RESOURCE_LINK"))
        // a recording plays in the audio player, from its URL
        open("Recording", 0)
        // The audio player is a dialog fragment on the same activity, not a new screen.
        AppTestSupport.idleUntil { activity.supportFragmentManager.fragments.any { it is PlayAudioDialogFragment } }
        val player = (activity.supportFragmentManager.fragments.first { it is PlayAudioDialogFragment } as PlayAudioDialogFragment).player!!
        // The player was given the recording's URL, not a local copy.
        assertEquals(Uri.parse(urls["Recording"]!![0]), player.currentMediaItem!!.localConfiguration!!.uri)
        // playWhenReady means playback starts as soon as the media is ready.
        assertTrue(player.playWhenReady)
        // a PDF opens in the PDF viewer
        open("Slides", 0)
        val pdf = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, pdf.component?.className)
        assertEquals(urls["Slides"]!![0], pdf.getStringExtra(PdfViewerActivity.FILE_URL))
        // a CSV is downloaded
        open("Marks", 0)
        // A CSV is not shown in a viewer but goes to the DownloadManager.
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // requestCount - 1 is the newest download request.
        assertEquals(Uri.parse(urls["Marks"]!![0]), shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri)
    }

    /** Types [text] into the composer one key at a time. */
    private fun type(chat: MessageFragment, text: String) = text.forEach {
        // Appending one character at a time fires the composer's text watcher once per key, as
        // typing does.
        chat.binding.edtChat.text!!.append(it.toString())
        // Keeps the cursor after the newest character.
        chat.binding.edtChat.setSelection(chat.binding.edtChat.length())
        // 200 ms of looper time between keys lets any delayed work react to each one.
        frames(200)
    }

    @Test
    fun mentionsListMatchingMembersAndReachTheMentioned() {
        val chat = openChannel()
        val suggestions = chat.binding.recyclerViewMentionSearch
        // "@" lists the members; "@c" offers @channel
        type(chat, "@")
        // Ann, the logged-in user, is in the unfiltered list.
        AppTestSupport.idleUntil { suggestions.isShown && suggestions.findText("Ann") != null }
        type(chat, "c")
        // Ann disappearing shows the list is now filtered by the typed letter.
        AppTestSupport.idleUntil { suggestions.findText("Ann") == null && suggestions.findText("@channel") != null }
        AppTestSupport.tap(rowOf(suggestions.findText("@channel")!!))
        // Picking a suggestion closes the list.
        assertEquals(View.GONE, suggestions.visibility)
        // "@B" finds Bob alone
        frames()
        type(chat, "@")
        AppTestSupport.idleUntil { suggestions.isShown && suggestions.findText("Ann") != null }
        type(chat, "B")
        AppTestSupport.idleUntil { suggestions.findText("Ann") == null && suggestions.findText("Bob") != null }
        AppTestSupport.tap(rowOf(suggestions.findText("Bob")!!))
        frames()
        // The picked names replace the typed @ fragments, in the order they were chosen.
        assertTrue(chat.binding.edtChat.text.toString().startsWith("@channel @Bob"))
        type(chat, "see you")
        AppTestSupport.tap(chat.binding.btnSend)
        AppTestSupport.idleUntil { server.community().messages(channel).isNotEmpty() }
        val sent = server.community().messages(channel).single().get("text").asString
        // The member pick is sent as <@id> with Bob's id, while @channel stays as plain text.
        assertTrue(sent, sent.startsWith("@channel <@$bob>") && sent.endsWith("see you"))

        // Bob sees that he was mentioned
        frames()
        // Ann's community screen is closed before Bob's opens, so only one chat is left listening.
        community!!.pause().stop().destroy()
        // Logging in as Bob on the same app makes him the session's user.
        val bobs = openCommunity(AppTestSupport.logIn("bob@example.com", "s3cret!"))
        // Bob's mention count shows as the text "1 @".
        AppTestSupport.idleUntil { bobs.window.decorView.findText("1 @") != null }
    }

    @Test
    fun aTypedLinkGetsThePreviewOfItsPageAndOpensOnATap() {
        // The page's og: meta tags hold what the preview card is expected to show.
        val url = server.community().addPage("notes", "<html><head><title>Notes</title>" +
            "<meta property=\"og:title\" content=\"Week 1 notes\"><meta property=\"og:site_name\" content=\"Physics club\">" +
            "<meta property=\"og:description\" content=\"Forces and motion\"><meta property=\"og:image\" content=\"https://example.org/cover.png\">" +
            "</head><body>Notes</body></html>")
        val chat = openChannel()
        val activity = chat.requireActivity()
        // Setting the text is enough; the preview is fetched from the local page.
        chat.binding.edtChat.setText("Read $url")
        AppTestSupport.idleUntil { chat.binding.cardLinkPreview.isShown }
        assertEquals("Week 1 notes", chat.binding.txtLinkTitle.text.toString())
        assertEquals("Physics club", chat.binding.txtLinkSite.text.toString())
        assertEquals("Forces and motion", chat.binding.txtLinkDescription.text.toString())
        AppTestSupport.tap(chat.binding.cardLinkPreview)
        // A tap on the card opens the page's URL.
        assertEquals(Uri.parse(url), shadowOf(activity).nextStartedActivity.data)

        AppTestSupport.tap(chat.binding.btnSend)
        AppTestSupport.idleUntil { server.community().messages(channel).isNotEmpty() }
        // The preview goes with the message as a link entry in its metadata.
        val link = server.community().messages(channel).single().getAsJsonObject("metadata").getAsJsonArray("links").single().asJsonObject
        assertEquals(url, link.get("url").asString)
        assertEquals("Week 1 notes", link.get("title").asString)
        // in the channel, the link in the message opens on a tap
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("Read $url") != null }
        val text = chat.binding.rvMessages.findText("Read $url")!!
        (text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).single().onClick(text)
        // The message's URLSpan click above starts an ACTION_VIEW for the URL.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(url), opened.data)
    }

    @Test
    fun theChannelsMostPostedTextsAreSuggested() {
        // Counts: "Thanks!" 3, "See you tomorrow" 2, "Hello" 1; the message with a mention does
        // not appear among the suggestions at all.
        listOf("Hello", "Thanks!", "See you tomorrow", "Thanks!", "<@$bob> thanks!", "See you tomorrow", "Thanks!")
            .forEach { server.community().postMessage(channel, bob, "Bob", it) }
        val chat = openChannel()
        AppTestSupport.idleUntil { chat.binding.layoutSuggestion.isShown }
        // The chip shows the single most posted text.
        assertEquals("Thanks!", chat.binding.txtSuggestion.text.toString())
        // "more" lists them all, the most posted first
        AppTestSupport.tap(chat.binding.btnMoreSuggestions)
        AppTestSupport.idleUntil { chat.childFragmentManager.fragments.any { it is MessageSuggestionsSheet && it.isResumed } }
        val sheet = chat.childFragmentManager.fragments.first { it is MessageSuggestionsSheet } as MessageSuggestionsSheet
        val rows = sheet.binding.suggestionsRecycler
        // Rows run in falling count order: 3, 2, 1.
        assertEquals(listOf("Thanks!", "See you tomorrow", "Hello"), (0 until rows.childCount).map { (rows.getChildAt(it).findViewById<TextView>(R.id.txt_title)).text.toString() })
        sheet.dismiss()
        // a tap on the chip fills the input
        AppTestSupport.tap(chat.binding.txtSuggestion)
        assertEquals("Thanks!", chat.binding.edtChat.text.toString())
        // Using the chip hides the suggestion bar.
        assertEquals(View.GONE, chat.binding.layoutSuggestion.visibility)
    }

    /** Drags [list] up with a finger until it can go no further (the last rows come into view). */
    private fun scrollToEnd(list: RecyclerView) {
        // Jumping to the last item first leaves only a short drag to reach the end.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        frames()
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        val y = list.height / 2f
        // Down at the centre, then ten moves of a tenth of the half height each; with a 1000 px
        // list, y goes 450, 400 and so on down to 0.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        (1..10).forEach { list.dispatchTouchEvent(MotionEvent.obtain(t, t + it * 10, MotionEvent.ACTION_MOVE, x, y - y * it / 10, 0)) }
        // The finger lifts at y 0, 110 ms after touching down, which ends the gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 0f, 0))
        // Waits until any fling has settled.
        AppTestSupport.idleUntil { frames(50); list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
    }

    /** The details of [chat]'s channel, from the header above it. */
    private fun details(chat: MessageFragment): ChannelDetailsActivity {
        // The header shows "#name"; tapping it starts the details screen, which is built below
        // from that intent.
        AppTestSupport.tap(chat.requireActivity().window.decorView.findText("#${chat.channel!!.name}")!!)
        return Robolectric.buildActivity(ChannelDetailsActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
    }

    @Test
    fun channelDetailsPageTheMembersAndListTheFiles() {
        // setRole gives Ann the role under which a tap on a member opens the member sheet below.
        server.community().setRole(ann, 1)
        (1..21).forEach { server.createUser("member$it@example.com", "s3cret!", "Member %02d".format(it)) }
        server.community().postFiles(channel, bob, "Bob", "Slides", mapOf("slides.pdf" to ByteArray(2048)))
        // "quiet" gets no files and is used for the empty view at the end.
        server.community().addChannel(physics, "quiet", "")
        // the open channel's header opens its details (the community's admin is a teacher there)
        val details = details(openChannel())
        assertEquals("#general", details.binding.channelNameText.text.toString())
        assertEquals("Questions and notes", details.binding.channelDescriptionText.text.toString())
        // members by name, 20 a page; the end of the list brings the next page
        val members = details.supportFragmentManager.fragments.first { it is MembersFragment } as MembersFragment
        val list = members.binding.recyclerView
        // Reads first names from the adapter, skipping rows that hold no member.
        val names = { (list.adapter as MessagesAdapter).let { a -> (0 until a.itemCount).mapNotNull { a.getMemberAt(it)?.member?.firstName } } }
        AppTestSupport.idleUntil { names().size == 20 }
        // Sorted by name: Ann, Bob, then Member 01 to 18, which makes 20.
        assertEquals(listOf("Ann", "Bob") + (1..18).map { "Member %02d".format(it) }, names())
        scrollToEnd(list)
        // 2 + 21 = 23 in all; the second page adds the last 3, ending at Member 21.
        AppTestSupport.idleUntil { names().size == 23 }
        assertEquals("Member 21", names().last())
        // a teacher's tap on a member shows the member
        list.scrollToPosition(1)
        frames()
        AppTestSupport.tap(rowOf(list.findText("Bob")!!))
        AppTestSupport.idleUntil { details.supportFragmentManager.fragments.any { it is MemberBottomSheet && it.isResumed } }
        val sheet = details.supportFragmentManager.fragments.first { it is MemberBottomSheet } as MemberBottomSheet
        assertEquals("Bob", sheet.binding.nameText.text.toString())
        sheet.dismiss()
        // the Files tab: the channel's files
        details.binding.viewPager.currentItem = 1
        val files = details.supportFragmentManager.fragments.first { it is RecentFilesFragment } as RecentFilesFragment
        // The PDF Bob posted is listed.
        AppTestSupport.idleUntil { files.binding.recyclerView.findText("slides.pdf") != null }
        assertEquals(View.GONE, files.binding.emptyView.visibility)

        // a channel without files shows the empty view
        community!!.pause().stop().destroy()
        val none = details(openChannel("quiet")).supportFragmentManager.fragments.first { it is RecentFilesFragment } as RecentFilesFragment
        AppTestSupport.idleUntil { none.binding.emptyView.visibility == View.VISIBLE }
    }

    @Test
    fun aWebResourceShowsInTheWebViewAndAPdfThroughTheViewer() {
        val page = server.community().addPage("reading", "<html><body>Reading list</body></html>")
        // Builds the resource screen for a link and returns what its web view loaded.
        val open = { link: String ->
            val screen = Robolectric.buildActivity(ResourceWebViewActivity::class.java,
                Intent(ApplicationLevel.getInstance(), ResourceWebViewActivity::class.java).putExtra("RESOURCE_LINK", link)).setup().get()
            shadowOf(screen.binding.webView).lastLoadedUrl
        }
        // An ordinary page loads unchanged.
        assertEquals(page, open(page))
        // A .pdf link is loaded through the Google Docs viewer URL, with the space percent-encoded
        // as %20.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://example.org/week%201.pdf", open("https://example.org/week 1.pdf"))
    }
}
