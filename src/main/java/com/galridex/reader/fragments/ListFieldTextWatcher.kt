/*
 * Keeps formData in step with a list field's dropdown: each change stores the shown text under the
 * field's key, and the row's error is hidden once text is present.
 */
package com.galridex.reader.fragments

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.galridex.reader.onboarding.mvi.models.UserProfileField
import databinding.ItemFieldListBinding

internal class ListFieldTextWatcher(
    private val binding: ItemFieldListBinding,
    private val field: UserProfileField,
    private val fragment: BillingDetailsFragment
) : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun afterTextChanged(p0: Editable?) {
        // The label is the dropdown's item 0 and marks no choice, so it is not stored.
        if (binding.dropdown.getText().toString() != field.label) {
            fragment.formData.put(field.key, binding.dropdown.getText().toString())
        }

        if (!binding.dropdown.getText().isNullOrEmpty()) {
            binding.errorText.visibility = View.GONE
        }
    }
}
