/*
 * Serializable choice item whose three fields are set and read through plain accessors. Nothing
 * here enforces that only one choice in a list is checked; the caller has to clear the others.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One choice in a list of options, such as a caption language or a video quality: its label, its
 * key (a caption file's or a quality's address) and whether it is the chosen one.
 */
public class FiltersEntity implements Serializable {

    private String label;
    private String languageKey;
    /**
     * Defaults to false, so a freshly built list has no choice marked until one is set.
     */
    private boolean checked;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
