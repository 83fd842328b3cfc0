// Stands in for the rilixtech CountryCodePicker view: a small working picker (tap to choose a country from a short table).
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Shows the selected country as "+code ISO"; a tap (while clickable) lists the countries of the
 * table and selects the one chosen. Dial codes come from the short table below.
 */
public class CountryCodePicker extends AppCompatTextView {

    /** ISO 3166 name code and dial code, one pair per entry. */
    private static final String[][] COUNTRIES = {
            {"AE", "971"}, {"AU", "61"}, {"BD", "880"}, {"BR", "55"}, {"CA", "1"}, {"CN", "86"},
            {"DE", "49"}, {"EG", "20"}, {"ES", "34"}, {"FR", "33"}, {"GB", "44"}, {"ID", "62"},
            {"IN", "91"}, {"IT", "39"}, {"JP", "81"}, {"KE", "254"}, {"KR", "82"}, {"LK", "94"},
            {"MX", "52"}, {"MY", "60"}, {"NG", "234"}, {"NL", "31"}, {"NP", "977"}, {"NZ", "64"},
            {"PH", "63"}, {"PK", "92"}, {"QA", "974"}, {"RU", "7"}, {"SA", "966"}, {"SG", "65"},
            {"TH", "66"}, {"TR", "90"}, {"US", "1"}, {"VN", "84"}, {"ZA", "27"},
    };

    private int selected;
    private int defaultCountry;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int local = indexOfNameCode(Locale.getDefault().getCountry());
        // Layout attributes such as the library's default name code are not read, so the default
        // is the device locale's country if it is in the table, else US.
        defaultCountry = local >= 0 ? local : indexOfNameCode("US");
        select(defaultCountry);
        setOnClickListener(v -> showChooser());
    }

    /** The selected dial code with a leading plus, e.g. "+91". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + COUNTRIES[selected][1];
    }

    /** The selected country's ISO name code, e.g. "IN". */
    public String getSelectedCountryNameCode() {
        return COUNTRIES[selected][0];
    }

    /** Makes the country with this name code the default and selects it; an unknown code is ignored. */
    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        int i = indexOfNameCode(nameCode);
        if (i >= 0) {
            defaultCountry = i;
            select(i);
        }
    }

    /** Selects the first country with this dial code; an unknown code selects the default country. */
    public void setCountryForPhoneCode(int phoneCode) {
        String code = String.valueOf(phoneCode);
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][1].equals(code)) {
                select(i);
                return;
            }
        }
        select(defaultCountry);
    }

    /** Selects the country with this name code; an unknown code selects the default country. */
    public void setCountryForNameCode(String nameCode) {
        int i = indexOfNameCode(nameCode);
        select(i >= 0 ? i : defaultCountry);
    }

    /** Takes [textView] as the field the phone number is typed in: it gets the phone keyboard. */
    public void registerPhoneNumberTextView(android.widget.TextView textView) {
        textView.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
    }

    private void showChooser() {
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            names[i] = new Locale("", COUNTRIES[i][0]).getDisplayCountry() + " (+" + COUNTRIES[i][1] + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, (dialog, which) -> select(which))
                .show();
    }

    private void select(int index) {
        selected = index;
        setText(getSelectedCountryCodeWithPlus() + " " + getSelectedCountryNameCode());
    }

    private static int indexOfNameCode(String nameCode) {
        if (nameCode == null) return -1;
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equalsIgnoreCase(nameCode)) return i;
        }
        return -1;
    }
}
