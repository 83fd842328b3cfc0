package com.galridex.reader

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.community.activities.MessageActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import community.ui.MessageFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The community chat: open a channel, send a message, react to one (REST and the chat socket of the API server). */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private lateinit var server: apiserver.ApiServer
    private lateinit var channel: String
    private lateinit var bob: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser("ann@example.com", "s3cret!", "Ann")
        bob = server.createUser("bob@example.com", "s3cret!", "Bob")
        val physics = server.community().addEntity("Physics")
        channel = server.community().addChannel(physics, "general", "Questions and notes")
        logIn()
    }

    private var community: org.robolectric.android.controller.ActivityController<MessageActivity>? = null

    @After fun stop() {
        // a chat left open would go on hearing the chat socket in the next test
        community?.pause()?.stop()?.destroy()
        server.stop()
    }

    private fun logIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        screen.binding.edtEmail.setText("ann@example.com")
        screen.binding.edtPassword.setText("s3cret!")
        AppTestSupport.tap(screen.binding.btnSubmit)
        AppTestSupport.idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
    }

    private fun View.findText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** The list row that holds [view]. */
    private fun rowOf(view: View): View = if (view.parent is RecyclerView) view else rowOf(view.parent as View)

    /** Opens the community as the home screen does, and the channel "#general" of the group "Physics". */
    private fun openChannel(): MessageFragment {
        val community = Robolectric.buildActivity(MessageActivity::class.java).setup().also { this.community = it }.get()
        val root = community.window.decorView
        AppTestSupport.idleUntil { root.findText("Physics") != null }
        AppTestSupport.tap(rowOf(root.findText("Physics")!!))
        AppTestSupport.idleUntil { root.findText("#general") != null }
        AppTestSupport.tap(rowOf(root.findText("#general")!!))
        AppTestSupport.idleUntil { community.supportFragmentManager.fragments.any { it is MessageFragment } }
        return community.supportFragmentManager.fragments.first { it is MessageFragment } as MessageFragment
    }

    @Test
    fun openingAChannelShowsItsMessages() {
        server.community().postMessage(channel, bob, "Bob", "Hello class")
        val chat = openChannel()
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("Hello class") != null }
        assertNotNull(chat.binding.rvMessages.findText("Hello class"))
        assertNotNull(chat.binding.rvMessages.findText("Bob"))
    }

    @Test
    fun sentMessageReachesTheChannelAndComesBack() {
        val chat = openChannel()
        AppTestSupport.idleUntil { chat.messageAdapter != null && chat.binding.layoutInput.visibility == View.VISIBLE }
        chat.binding.edtChat.setText("Hi all")
        AppTestSupport.tap(chat.binding.btnSend)
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("Hi all") != null }
        val stored = server.community().messages(channel).single()
        assertEquals("Hi all", stored.get("text").asString)
        assertEquals("Ann", stored.getAsJsonObject("member").get("firstName").asString)
        assertNotNull(chat.binding.rvMessages.findText("Hi all"))
    }

    @Test
    fun tappingAReactionAddsMine() {
        val quiz = server.community().postMessage(channel, bob, "Bob", "Quiz tomorrow")
        server.community().react(quiz, bob, "Bob", ":thumbsup:", "1f44d")
        val chat = openChannel()
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("👍 1") != null }
        AppTestSupport.tap(chat.binding.rvMessages.findText("👍 1")!!.parent.parent as View)
        AppTestSupport.idleUntil { chat.messageAdapter!!.messages.first().reactions?.size == 2 }
        assertEquals(2, chat.messageAdapter!!.messages.first().reactions?.size)
        // the changed row is drawn on the next frames
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        val reactions = server.community().messages(channel).single().getAsJsonArray("reactions")
        assertEquals(listOf("Bob", "Ann"), reactions.map { it.asJsonObject.getAsJsonObject("member").get("firstName").asString })
        assertNotNull(chat.binding.rvMessages.findText("👍 2"))
    }
}
