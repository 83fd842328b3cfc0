/*
 * Stores a phone row's number in the fragment's formData on every edit, as the country code plus
 * the digits with spaces removed. Each stored change also resets phoneVerified to false.
 */
package com.galridex.reader.fragments

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.galridex.reader.onboarding.mvi.models.UserProfileField
import databinding.PhoneFieldBinding

internal class PhoneFieldTextWatcher(private val binding: PhoneFieldBinding,private val fragment: BillingDetailsFragment,private val field: UserProfileField) : TextWatcher {

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun afterTextChanged(p0: Editable?) {
        val enteredNumber: String = binding.edtPhoneNumber.getText().toString()

        // Check if number already contains country code
        val ccPrefix: String? = fragment.countryCodePicker?.getSelectedCountryCodeWithPlus()

        // A number typed with the code is not prefixed twice. With "+44" selected, "+44 20 79" and
        // "20 79" both store "+442079".
        val cleanedNumber = if (ccPrefix != null && enteredNumber.startsWith(ccPrefix)) {
            enteredNumber.replace(ccPrefix, "")
        } else {
            enteredNumber
        }

        if (cleanedNumber.isNotEmpty()) {
            binding.errorText.visibility = View.GONE
            val ccPlusNumber: String = binding.countryPicker.getSelectedCountryCodeWithPlus() + cleanedNumber
            fragment.formData.put(field.key, ccPlusNumber.replace(" ", ""))

            fragment.formData.put("phoneVerified", false)
        } else {
            // An empty box stores an empty string, which validateForm treats as missing.
            fragment.formData.put(field.key, "")
        }
    }
}
