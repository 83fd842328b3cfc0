/*
 * Holds only the membership status string, null until set; nothing here restricts its values.
 */
package com.galridex.reader.entities;

/**
 * The user's membership as the user JSON's "membership" object holds it.
 */
public class MemberShipConfig {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
