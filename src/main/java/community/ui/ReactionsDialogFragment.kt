/*
 * Shows a dialog at the bottom of the screen that lists a message's reactions in tabs.
 * onViewCreated groups the reactions of the MessageModel argument into a map with one entry per
 * name and code pair plus an "All" entry. It hands that map to a ReactionsPagerAdapter wrapped in
 * a PagerAdapterWrapper and links the tab strip to the pager. The window size and background are
 * set in onCreateDialog and again in onStart.
 */
package community.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import pager.PagerAdapterWrapper
import app.community.adapters.ReactionsPagerAdapter
import com.galridex.reader.R
import databinding.ReactionsDialogBinding
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.Reaction

class ReactionsDialogFragment : DialogFragment() {

    lateinit var binding: ReactionsDialogBinding
    private lateinit var pagerAdapter:ReactionsPagerAdapter
    private lateinit var wrappedAdapter: PagerAdapterWrapper
    companion object{
        fun newInstance(messageModel:MessageModel): ReactionsDialogFragment {
            val frag = ReactionsDialogFragment()
            val args = Bundle()
            args.putParcelable("MESSAGE",messageModel)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature must run before the dialog gets its content, so it runs here before the
        // dialog is returned.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        // Pins the dialog to the bottom edge; the transparent background lets the layout draw its
        // own shape.
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.dialog_all_reactions, parent, false
            )
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // The full width and wrap-content height are applied again each time the dialog
            // starts, after its view is attached.
            it.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val messageModel = arguments?.getParcelable<MessageModel>("MESSAGE")
        val mapOfReactions = hashMapOf<String,ArrayList<Reaction>>()
        // A missing message or null reactions leaves the map empty, so the pager gets no entries.
        messageModel?.reactions?.let {
            for(reaction in it){
                // Group reactions by "name^^^code"; every reaction also goes into the "All" tab
                val key = reaction.name!!+"^^^"+reaction.code
                var list = mapOfReactions[key]
                if(list == null){
                    list = arrayListOf()
                }
                list.add(reaction)
                mapOfReactions[key]= list
                var allList : ArrayList<Reaction>? = mapOfReactions["All"]
                // The "All" list is created on the first reaction and then reused for every later
                // one.
                if(allList.isNullOrEmpty()){
                    allList = arrayListOf()
                }
                allList.add(reaction)
                mapOfReactions["All"]=allList
            }
        }
        pagerAdapter = ReactionsPagerAdapter(childFragmentManager)
        wrappedAdapter = PagerAdapterWrapper(pagerAdapter)
        wrappedAdapter.setMultiplier(1)
        // The wrapper is attached before the data arrives, so refresh below must run for the tabs
        // to show the map.
        binding.viewPager.adapter = wrappedAdapter
        pagerAdapter.setReactions(mapOfReactions)
        wrappedAdapter.refresh()
        // Tabs are rebuilt from the pager's pages and titles, so this must follow the refresh.
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        // Only a fresh dialog jumps to the first page; after a restore, the pager keeps its saved
        // page.
        if (savedInstanceState == null) {
            binding.viewPager.setCurrentItem(0, false)
        }
    }
}
