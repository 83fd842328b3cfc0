/*
 * Watches the chat input to drive mention search and to update the send button and link preview.
 * The two shared IntRef counters carry the text length from beforeTextChanged into onTextChanged,
 * so a shrink is reported to the mentions fragment with the cursor position. An '@' typed as the
 * whole text or after a space starts a pending mention. While a mention is pending, each change
 * sends the text from the mention start to the edit point as the search query.
 */
package community.ui

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import base.tag
import kotlin.jvm.internal.Ref

class MentionTextWatcher(
    private val textLengthBefore: Ref.IntRef,
    private val textLengthAfter: Ref.IntRef,
    private val fragment: MessageFragment
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        Log.d(tag(), "beforeTextChanged: ")
        textLengthBefore.element = s?.length ?: 0
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        try {
            textLengthAfter.element = s?.length ?: 0
            if (textLengthBefore.element > textLengthAfter.element) {
                fragment.mentionsFragment?.onTextDeleted(fragment.binding.edtChat.selectionEnd)
            }
            // Deletions are reported even while text changes are ignored; only the steps below are
            // skipped.
            if (MentionsFragment.isIgnoringTextChange()) {
                return
            }

            Log.d(tag(), "onTextChanged: " + s)
            Log.d(
                tag(),
                "onTextChanged: startIndex " + start + " : " + if ((s?.length ?: 0) > start) s.toString()[start] else ""
            )

            val input = fragment.binding.edtChat.text.toString()

            fragment.updateSendButton()

            // Example: for "hi @", start is 3, input[3] is '@' and input[2] is a space, so
            // mentionStart becomes 3.
            if (input.length > start && input[start] == '@' && (input.length == 1 || input.length > start - 1 && input[start - 1] == ' ')) {
                fragment.mentionsFragment?.isMentionPending = true
                fragment.mentionsFragment?.mentionStart = start
                Log.d(
                    tag(),
                    "onTextChanged: @ searching " + fragment.mentionsFragment?.isMentionPending
                )
            }
            fragment.mentionsFragment?.let { mentions ->
                if (mentions.isMentionPending) {
                    // endIndex includes the character just typed but never passes the text length;
                    // for "@jo" with the mention at 0 and start 2, the query is "@jo".
                    val endIndex = if (start + 1 > input.length) start else start + 1
                    Log.d(
                        tag(),
                        "onTextChanged: search index " + mentions.mentionStart + " : " + input.substring(
                            mentions.mentionStart,
                            endIndex
                        )
                    )
                    mentions.onInputChanged(input.substring(mentions.mentionStart, endIndex))
                }
            }

            if (fragment.binding.edtChat.text.isNullOrEmpty()) {
                fragment.binding.cardLinkPreview.visibility = View.GONE
            }
            fragment.handleLinkPreviews()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun afterTextChanged(s: Editable?) {
        textLengthAfter.element = s?.length ?: 0
    }
}
