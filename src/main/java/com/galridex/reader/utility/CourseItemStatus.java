/*
 * Maps each course item state to the lowercase string a course report uses; getValue returns that
 * string.
 */
package com.galridex.reader.utility;

/** The state of a course item as the course's report names it. */
public enum CourseItemStatus {
    STARTED("started");

    private final String value;

    CourseItemStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
