/*
 * Quiz option record whose text map starts empty. optionId and isUserAnswer are public fields that
 * callers read and write directly.
 */
package com.galridex.reader.entities;

import java.util.HashMap;

/**
 * One option of a quiz question: its id, its text per language key ("def" the default), the colour
 * the question page draws it in, and, in review, whether the user chose it.
 */
public class OptionsEntity {
    public String optionId;
    public boolean isUserAnswer;
    private HashMap<String, String> content = new HashMap<>();
    private int color;

    public HashMap<String, String> getContent() {
        return content;
    }

    /**
     * Replaces the map reference instead of copying entries, and passing null makes getContent
     * return null.
     */
    public void setContent(HashMap<String, String> content) {
        this.content = content;
    }

    /**
     * 0 until set.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
