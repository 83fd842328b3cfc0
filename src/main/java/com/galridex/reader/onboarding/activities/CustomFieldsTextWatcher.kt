package com.galridex.reader.onboarding.activities

import android.text.Editable
import android.text.TextWatcher
import com.galridex.reader.onboarding.mvi.models.UserProfileField
import databinding.CustomFieldsBinding

/**
 * Writes edits of one custom field into the activity's user JSON under the field's key.
 */
class CustomFieldsTextWatcher(
    private val binding: CustomFieldsBinding,
    private val field: UserProfileField,
    private val activity: CustomFieldsActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Called before the text is changed
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Called when the text is changed
    }

    override fun afterTextChanged(s: Editable?) {
        // Called after the text has been changed
        if (binding.fieldEditText.text.toString() != field.value) {
            // A value differing from the field's stored value is written as typed.
            CustomFieldsActivity.getUserJson(activity).put(field.key, binding.fieldEditText.text.toString())
        } else {
            // Text reverted to the stored value writes that value back.
            CustomFieldsActivity.getUserJson(activity).put(field.key, field.value)
        }

    }
}
