/*
 * Bottom sheet that lists language options from an activity-scoped QuizViewModel and lets the user
 * pick one. onCreateDialog keeps the dialog so that it can be forced fully open when shown and
 * dismissed by the close button. onCreateView reads the options from viewModel.reviewList, hands
 * them to the adapter and wires the close button. A tap moves the selected flag from the view
 * model's current language to the tapped item, stores the choice through setLanguage and redraws
 * the list.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.chat2.QuizViewModel
import adapters.LanguageClickListener
import adapters.LanguageOptionAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.models.LanguageOptionModel
import databinding.BottomSheetLanguageSelectionBinding
import resources.StyleResources

class LanguageSelectionBottomSheet : BottomSheetDialogFragment() {

    private lateinit var binding: BottomSheetLanguageSelectionBinding
    private var dialog: BottomSheetDialog? = null
    private lateinit var viewModel: QuizViewModel
    private lateinit var languageOptionModelList: List<LanguageOptionModel>
    private lateinit var languageSelectionAdapter: LanguageOptionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set here so that it is already in place when onCreateDialog builds the
        // dialog.
        setStyle(STYLE_NORMAL, StyleResources.BottomSheetDialog)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Stored so that onDialogShown and onCloseClicked can reach the same dialog. It stays null
        // until this method runs.
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog!!.setOnShowListener { this.onDialogShown(it) }
        return dialog!!
    }

    private fun onDialogShown(dialogInterface: DialogInterface) {
        // Opening in STATE_EXPANDED shows the whole list at once instead of a partly collapsed
        // sheet.
        dialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = BottomSheetLanguageSelectionBinding.inflate(inflater, container, false)
        viewModel = ViewModelProvider(requireActivity()).get(QuizViewModel::class.java)
        // reviewList must already hold a value before this sheet's view is created, or the !!
        // throws.
        languageOptionModelList = viewModel.reviewList.value!!
        setupLanguageList()
        setupCloseButton()
        return binding.root
    }

    private fun setupLanguageList() {
        // The listener's second argument is ignored. Only the tapped model matters.
        languageSelectionAdapter = LanguageOptionAdapter(LanguageClickListener { item, _ ->
            onLanguageSelected(item)
        }, viewModel)

        binding.languageRecyclerView.adapter = languageSelectionAdapter
        languageSelectionAdapter.submitList(languageOptionModelList)
        languageSelectionAdapter.notifyDataSetChanged()
    }

    private fun onLanguageSelected(item: LanguageOptionModel) {
        // Clears the previous selection by locating the current language in the list; if it is not
        // found there is nothing to clear.
        val previousSelectedIndex = languageOptionModelList.indexOf(viewModel.selectedLanguage.value)
        languageOptionModelList.getOrNull(previousSelectedIndex)?.selected = false
        // If the tapped item was already selected, it is first cleared above and then set again
        // here, so it ends up selected.
        item.selected = true
        viewModel.setLanguage(item)
        // The models are changed in place rather than replaced, so the adapter is told to rebind
        // every row to show the moved flag.
        languageSelectionAdapter.notifyDataSetChanged()
    }

    private fun setupCloseButton() {
        binding.closeButton.setOnClickListener { onCloseClicked(it) }
    }

    private fun onCloseClicked(view: View) {
        // The check guards against a tap before onCreateDialog has stored the dialog.
        if (dialog != null) dialog!!.dismiss()
    }
}
