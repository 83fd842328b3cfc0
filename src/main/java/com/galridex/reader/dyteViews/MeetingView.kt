/*
 * Stacks two full-size, hidden children: a text panel and a fragment container. Two flags record
 * which panel is open, and every open goes through closePanel first. That close removes any
 * current fragment, hides both children and clears both flags, so at most one panel shows.
 * Fragment transactions use commitNow, so the screen matches the flags before the next toggle.
 */
package com.galridex.reader.dyteViews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.chapter.ComposeHostFragment
import app.chapter.PackageFragment
import com.galridex.reader.fragments.PollFragment
import uikitsetup.UiKitBuilder

/**
 * The meeting area with one side panel, which shows the chat or the polls. Toggling the panel that
 * is open closes it; toggling another one switches the panel to it. The live class's own panels are
 * fragments: the group chat (ComposeHostFragment), the chat with the host (PackageFragment) and the
 * class poll (PollFragment); the meeting's polls before the class is live are listed as text.
 */
class MeetingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Both false when no panel is open. Only the toggles set them to true.
     */
    var chatPanelOpen = false
        private set
    var pollsPanelOpen = false
        private set

    private val panel = TextView(context).apply {
        setBackgroundColor(Color.WHITE)
        setTextColor(Color.BLACK)
        visibility = View.GONE
    }

    private val fragmentPanel = FrameLayout(context).apply {
        // A generated id is needed as the container id for fragment transactions.
        id = View.generateViewId()
        setBackgroundColor(Color.WHITE)
        visibility = View.GONE
    }

    init {
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END))
        // Added second, so the fragment container draws above the text panel.
        addView(fragmentPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END))
    }

    /**
     * The private chat is the chat with the host; the group chat is the meeting's chat, shown while
     * chat is enabled or the class is live.
     */
    fun toggleChatPanel(fragmentManager: FragmentManager, isPrivateChat: Boolean, chatEnabled: Boolean, isLive: Boolean) {
        // An open chat panel closes whatever the arguments. With polls open, chatPanelOpen is
        // false, so the chat replaces the polls instead.
        if (chatPanelOpen) return closePanel(fragmentManager)
        // A group chat with chat disabled and the class not live does nothing, so any open polls
        // panel stays open.
        if (!isPrivateChat && !chatEnabled && !isLive) return
        openFragment(fragmentManager, if (isPrivateChat) PackageFragment() else ComposeHostFragment())
        chatPanelOpen = true
    }

    /** A poll that just arrived opens the panel without closing it when it is already open. */
    fun togglePollsPanel(fragmentManager: FragmentManager, isReceivedPollDetail: Boolean) {
        // With isReceivedPollDetail true, an open panel is rebuilt with the current polls instead
        // of closed.
        if (pollsPanelOpen && !isReceivedPollDetail) return closePanel(fragmentManager)
        closePanel(fragmentManager)
        // The polls are shown as plain text, "Polls" followed by each poll's question on its own
        // line.
        openPanel("Polls", UiKitBuilder.getInstance().meeting.polls.items.map { it.question })
        pollsPanelOpen = true
    }

    fun toggleLiveClassPollsPanel(fragmentManager: FragmentManager) {
        // Uses the same pollsPanelOpen flag as the text polls panel, so this also closes that
        // panel when it is open.
        if (pollsPanelOpen) return closePanel(fragmentManager)
        openFragment(fragmentManager, PollFragment())
        pollsPanelOpen = true
    }

    private fun openFragment(fragmentManager: FragmentManager, fragment: Fragment) {
        // Closing first removes any fragment already in the container and hides the text panel.
        closePanel(fragmentManager)
        fragmentPanel.visibility = View.VISIBLE
        // commitNow runs the replace at once, so the fragment is in place when the caller sets its
        // flag.
        fragmentManager.beginTransaction().replace(fragmentPanel.id, fragment).commitNow()
    }

    private fun openPanel(title: String, lines: List<String>) {
        // Both flags are cleared here, and the caller then sets the one for the panel it opened.
        chatPanelOpen = false
        pollsPanelOpen = false
        panel.text = (listOf(title) + lines).joinToString("\n")
        panel.visibility = View.VISIBLE
    }

    private fun closePanel(fragmentManager: FragmentManager) {
        chatPanelOpen = false
        pollsPanelOpen = false
        panel.visibility = View.GONE
        fragmentPanel.visibility = View.GONE
        // Removes a fragment only when the container holds one, and commitNow makes the removal
        // immediate.
        fragmentManager.findFragmentById(fragmentPanel.id)?.let { fragmentManager.beginTransaction().remove(it).commitNow() }
    }
}
