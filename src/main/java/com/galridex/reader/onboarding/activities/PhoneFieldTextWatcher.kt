/*
 * Keeps one phone field's entry in the shared user JSON in step with the phone input. After each
 * edit, the entry is either cleared or set to the number with the selected country code in front.
 * Any non-empty edit also marks the phone as unverified.
 */
package com.galridex.reader.onboarding.activities

import android.text.Editable
import android.text.TextWatcher
import com.galridex.reader.onboarding.mvi.models.UserProfileField
import databinding.PhoneFieldBinding

class PhoneFieldTextWatcher(
    private val binding: PhoneFieldBinding,
    private val activity: CustomFieldsActivity,
    private val field: UserProfileField
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Not used in this implementation
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Not used in this implementation
    }

    override fun afterTextChanged(s: Editable?) {
        val textValue = binding.phoneEditText.text.toString()
        // An empty input stores an empty string and leaves phoneVerified unchanged.
        if (textValue.isEmpty()) {
            CustomFieldsActivity.getUserJson(activity).put(field.key, "")
        } else {
            val mobileNumber =
                binding.countryCodePicker.selectedCountryCodeWithPlus + textValue
            // All spaces are removed, so code "+1" with text "555 0100" is stored as "+15550100".
            val mobileNumberJson = mobileNumber.replace(" ".toRegex(), "")
            CustomFieldsActivity.getUserJson(activity).put(field.key, mobileNumberJson)
            // Every non-empty change resets phoneVerified to false, so any edited number counts as
            // unverified.
            CustomFieldsActivity.getUserJson(activity).put("phoneVerified", false)
        }
    }
}
