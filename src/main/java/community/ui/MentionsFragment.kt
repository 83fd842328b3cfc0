/*
 * Drives @-mention suggestions for a chat input owned by the parent MessageFragment, whose edtChat
 * and recyclerViewMentionSearch it reads and writes directly. Typing goes from onInputChanged to a
 * SearchMembers event on the activity-scoped view model. Results come back through renderState,
 * which fills the adapter and shows or hides the suggestion list. onMentionSelected splices the
 * chosen name into the input, records the member in members and rewrites the text through
 * applyInputWords, which colours recognised mentions and raises the shared ignoreTextChange flag
 * for 100 ms. At send time getSendMessage turns each recognised mention word into "<@uuid>".
 */
package community.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import app.community.media.Analytics2
import app.community.media.ChannelStore
import com.galridex.reader.utility.ProgressDialogHelper
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.Entity
import com.galridex.reader.community.Member
import app.community.adapters.MentionsAdapter
import databinding.FragmentMentionsBinding
import resources.LayoutRes as LayoutIds
import com.community.mvi.BaseMviFragment
import com.community.mvi.CommunityDrawerEvent
import com.community.mvi.CommunityDrawerState
import com.community.mvi.CommunityDrawerViewModel
import com.community.mvi.MentionsResult
import java.net.URLDecoder
import java.net.URLEncoder

class MentionsFragment: BaseMviFragment<CommunityDrawerState, CommunityDrawerEvent, CommunityDrawerViewModel>() {

    private val TAG = "MentionsFragmentNew"
    var mentionStart = -1 /* index where '@' starts */
    /**
     * Members the user has picked, in pick order. resolveMention, findMember and caret placement
     * search only this list, not the latest search results.
     */
    val members = arrayListOf<Member>()
    var isMentionPending = false
    /**
     * The "@"-prefixed text last passed to onInputChanged, or empty; showMentions and
     * onMentionSelected both depend on it.
     */
    private var lastInputWord = ""
    private var channel: ChannelModel? = null
    private var entity: Entity? = null
    lateinit var binding: FragmentMentionsBinding
    private var adapter: MentionsAdapter? = null
    override val viewModel: CommunityDrawerViewModel by activityViewModels()

    /**
     * A Pending result changes nothing, so a search in flight leaves the current list and progress
     * dialog as they are.
     */
    override fun renderState(viewState: CommunityDrawerState) {
        viewState.mentionsResult?.let { result ->
            when (result) {
                is MentionsResult.Success -> {
                    ProgressDialogHelper.dismiss()
                    result.members?.let { members->
                        if (lastInputWord?.isNotEmpty() == true) {
                            showMentions(members)
                        } else {
                            adapter?.clear()
                        }
                    }
                    // Visibility is decided from the adapter's contents after the update, so an
                    // empty result or a cleared adapter hides the list.
                    if ((binding.recyclerViewMentionSearch.adapter as MentionsAdapter).getMembers()?.isNotEmpty() == true) {
                        setSuggestionsVisible(View.VISIBLE)
                    } else {
                        setSuggestionsVisible(View.GONE)
                    }
                }
                is MentionsResult.Dismissed -> {
                    setSuggestionsVisible(View.GONE)
                }
                is MentionsResult.Pending -> {

                }
            }
        }
    }



    fun onInputChanged(text: String) {
        lastInputWord = ""
        if(text.startsWith("@")) {
            lastInputWord = text
            viewModel.dispatch(CommunityDrawerEvent.SearchMembers(entity?.id,channel?.id, lastInputWord.replaceFirst("@", "")))
        }
        if (lastInputWord.isNullOrEmpty()) adapter?.clear()
    }

    fun clearMentions() {
        members.clear()
        adapter?.clear()
    }

    fun getSendMessage(): String {
        val wordsArr = getInputWords()
        Log.d(TAG, "wordsArr: "+wordsArr.size+wordsArr)
        wordsArr.forEachIndexed {  index,word->
            if(word.startsWith("@")) {
                Log.d(TAG, "getSendMessage: mentions : $word")
                wordsArr[index] = resolveMention(word)
            }
        }
        val finalWords = ArrayList<String>()
        finalWords.addAll(wordsArr)
        var sendMessage = joinWords(finalWords)
        Log.d(TAG, "getSendMessage: $sendMessage")
        return sendMessage
    }

    /**
     * Joins the words with single spaces. ["a", "b"] becomes "a b". Commas and brackets typed
     * inside a word are kept as they are.
     */
    fun joinWords(finalWords: ArrayList<String>): String {
        return finalWords.joinToString(" ")
    }


    private fun resolveMention(word: String): String {
        // Percent-encoding maps a non-breaking space to %C2%A0, so swapping that for a space
        // before decoding turns each non-breaking space into a plain one. fromHtml produces such
        // spaces from the "&nbsp;" inserted on selection.
        val text = if (word.contains("&nbsp;")) {
            word
        } else {
            var encoded = URLEncoder.encode(word, "utf-8")
            URLDecoder.decode(encoded.replace("%C2%A0", " "), "utf-8")
        }

       // "@channel" and "@here" are sent as typed, trimmed, without a member lookup.
       if(isSpecialMention(word.trim())) {
           return word.trim()
       }
        // A member without a last name matches on name alone; otherwise the check needs "name
        // lastName" with one space, e.g. "@Ann&nbsp;Lee" becomes "Ann Lee".
        val nameToCheck = text.trim().replace("@","").replace("&nbsp;"," ")
        // The first matching member wins. A word matching none is returned unchanged, so an
        // unpicked name is sent as plain text.
        members.forEach { member ->
            if ((member.lastName.isNullOrEmpty() && nameToCheck == member.name)) {
                return "<@${member.uuid}>"
            }
            if (nameToCheck == member.name+" "+member.lastName) {
                return "<@${member.uuid}>"
            }
        }
        return word
    }
    /**
     * Uses the same normalisation as resolveMention but returns the member. Only the "name
     * lastName" form matches here, and a special mention yields a Member carrying just the name.
     */
    private fun findMember(word: String): Member? {
        Log.d(TAG, "onTextDeletion: Deleted word :"+word)
        val text = if (word.contains("&nbsp;")) {
            word
        } else {
            var encoded = URLEncoder.encode(word, "utf-8")
            URLDecoder.decode(encoded.replace("%C2%A0", " "), "utf-8")
        }
        if(isSpecialMention(text.trim())) {
            return Member(name = text)
        }
        members.forEach { member ->
            val nameToCheck = text.trim().replace("@","").replace("&nbsp;"," ")
            if (nameToCheck == member.name+" "+member.lastName) {
                return member
            }
        }
        return null
    }


    /**
     * Empty input still yields one empty word, so the list is never empty.
     */
    private fun getInputWords(): MutableList<String> {
        // Split the full input text into words on spaces
        val words = (parentFragment as MessageFragment).binding.edtChat.text.toString().split(" ")
        return words.toMutableList()
    }


    private fun showMentions(members: List<Member>) {
        adapter?.clear()
        val finalList = ArrayList<Member>()
        finalList.addAll(members)
        if(lastInputWord.startsWith("@c") && lastInputWord.split(" ").size <= 1) {
            finalList.add(0,Member(name = "@channel"))
        } else if(lastInputWord.startsWith("@h") && lastInputWord.split(" ").size <= 1) {
            finalList.add(0,Member(name = "@here"))
        }
        adapter?.addAll(finalList)
        if (adapter?.getMembers().isNullOrEmpty()) setSuggestionsVisible(View.GONE) else setSuggestionsVisible(View.VISIBLE)

    }

    private fun setSuggestionsVisible(visibility: Int) {
        (parentFragment as MessageFragment).binding.recyclerViewMentionSearch.visibility = visibility
    }

    /**
     * Acts only when the index equals the text length and the last word is a recognised mention.
     * In that case the whole mention word is removed and the text is rewritten; otherwise nothing
     * is changed.
     */
    fun onTextDeleted(index: Int) {
        var isResolved = false
        Log.d(TAG, "onTextDeletion: $index")
        var wordsArr = getInputWords()
        var resdetectedIndex: Int? = index
        if (index == (parentFragment as MessageFragment).binding.edtChat.text?.length) {
            // delete key pressed at end
            if (wordsArr.isNotEmpty() && wordsArr.get(wordsArr.size -1).startsWith("@")) {
               val member =  findMember(wordsArr.get(wordsArr.size - 1))
                if(member != null) {
                    wordsArr.removeAt(wordsArr.size - 1)
                    adapter?.clear()
                    isResolved = true
                }
                // Null lets applyInputWords place the caret at the new end of the text.
                resdetectedIndex = null
            }
        }

        Log.d(TAG, "wordsArr: "+wordsArr.size+wordsArr)
        if(isResolved) {
            applyInputWords(wordsArr, resdetectedIndex)
        }
    }

    /**
     * Rewrites the whole input from words, so any span styling not produced here is lost. When
     * isSelection is true the caret goes after the last picked member; otherwise it goes to
     * resolvedIndex or to the end, clamped to the new length in both cases.
     */
    private fun applyInputWords(wordsArr: List<String>, resolvedIndex: Int? = null, isSelection: Boolean? = false) {
        Log.d(TAG, "lastInputWords updated: $wordsArr")
        val wordsList = arrayListOf<String>()
        wordsList.addAll(wordsArr)
        wordsList.forEachIndexed { index, word ->
            if (word.startsWith("@") && (isSpecialMention(word) || findMember(word) != null)) {
                wordsList[index] = "<font color='#6A82E3'>" + word + " "+"</font>"
            }
        }

         val finalText = joinWords(wordsList)
        Log.d(TAG, "finalText: $finalText")
        // Raised before setText so callers of isIgnoringTextChange can tell this rewrite from user
        // typing. It is cleared by a main-looper Handler after 100 ms rather than straight after
        // setText.
        ignoreTextChange = true
        (parentFragment as MessageFragment).binding.edtChat.setText(HtmlCompat.fromHtml(finalText, HtmlCompat.FROM_HTML_MODE_COMPACT))
        Log.d(TAG, "finalText input: ${(parentFragment as MessageFragment).binding.edtChat.text}")

        val textLength = (parentFragment as MessageFragment).binding.edtChat.text?.length ?: 0

        val cursorIndex: Int = if (isSelection == true && members.isNotEmpty()) {
            val nameToSelect = "@${members.last().name?.replaceFirst("@", "")} ${if (!members.last().lastName.isNullOrEmpty()) members.last().lastName + " " else ""}"
            // Example: mentionStart 3 and last member "Ann" "Lee" give "@Ann Lee " (9 characters),
            // so the caret lands at 12, or at the text length if that is shorter.
            val selectionEnd = mentionStart + nameToSelect.length
            if (selectionEnd > textLength) textLength else selectionEnd
        } else {
            resolvedIndex?.let { if (it > textLength) textLength else it } ?: textLength
        }

        (parentFragment as MessageFragment).binding.edtChat.setSelection(cursorIndex)
        Handler(Looper.getMainLooper()).postDelayed({ ignoreTextChange = false }, 100)
    }

    companion object {
        // Set while the input text is being rewritten from here
        private var ignoreTextChange = false
        /**
         * Static, so the flag is shared by every instance of this fragment.
         */
        fun isIgnoringTextChange(): Boolean = ignoreTextChange

        /**
         * The bundle keys match those read back in onViewCreated.
         */
        fun newInstance(entity: Entity?, channelModel: ChannelModel) =
            MentionsFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable("ENTITY",entity)
                            putParcelable("CHANNEL",channelModel)
                        }
                    }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is assigned before super.onCreateView runs; the base call's return value is
        // discarded and binding.root is returned.
        binding =
            DataBindingUtil.inflate(inflater, LayoutIds.fragment_mentions, container, false)
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        channel = arguments?.getParcelable<ChannelModel>("CHANNEL")
        entity = arguments?.getParcelable<Entity>("ENTITY")
        initAdapter()
    }

    /**
     * Must run before renderState, which casts this binding's list adapter to MentionsAdapter.
     */
    fun initAdapter() {
        val act = (requireActivity() as AppCompatActivity)
        val mVM = parentFragment as MessageFragment
        adapter = MentionsAdapter(act,mVM, arrayListOf())
        binding.recyclerViewMentionSearch.adapter = adapter
    }

    fun isSpecialMention(word: String?): Boolean {
        return  word?.contains("@channel") ?: false || word?.contains("@here") ?: false
    }

    fun onMentionSelected(member: Member) {
        val channelId = (parentFragment as MessageFragment).channel
        val messageIdResponse  = (parentFragment as MessageFragment).replyTo
        val reference_id = messageIdResponse?.id
        val memberId = member.uuid
        // The analytics type is "channel" or "here" for special mentions, "is_instructor" for role
        // 1, else "is_member".
        val mentionType: String?
        if (isSpecialMention(member.name)) {
            mentionType = member.name?.replace("@","")
        } else {
            mentionType = if (member.role == 1)
                "is_instructor"
            else {
                "is_member"
            }
        }
        Analytics2.trackMention(
            channelId,
            reference_id,
            mentionType,
            memberId
        )

        val userList = binding.recyclerViewMentionSearch.adapter as MentionsAdapter
        userList.clear()
        // Recording the member here is what later lets resolveMention and findMember recognise the
        // inserted name.
        this.members.add(member)

        // Spaces in the display name become "&nbsp;" so the name survives the later split on
        // spaces as one word.
        val newWord = if (isSpecialMention(member.name)) {
            "${member.name} "
        } else {
            "@"+ ChannelStore.displayName(member).replace(" ","&nbsp;")+" "
        }
        val originalText = (parentFragment as MessageFragment).binding.edtChat.text.toString()
        Log.d(TAG, "onMentionSelected: newWord : $newWord")
        val part1 = originalText.substring(0, mentionStart)
        val part2 = originalText.substring(mentionStart + lastInputWord.length, originalText.length)
        val finalInput = part1 + newWord + part2
        Log.d(TAG, "onMentionSelected: finalInput : $finalInput")

        val wordsArr = finalInput.split(" ").toMutableList()
        Log.d(TAG, "wordsArr: "+wordsArr.size+wordsArr)
        applyInputWords(wordsArr, isSelection = true)

        isMentionPending = false
        // Reset so the next mention needs a fresh start index.
        mentionStart = -1
        setSuggestionsVisible(View.GONE)
    }

}
