/*
 * Holds one section's quota: its name, the attempt count and its cap, the allotted minutes, a
 * weight and whether it is the current section. ExamSession keeps a list of these and compares
 * attempts against maxAttempts to allow entry. It changes attempts by one per move and falls back
 * to the first quota when none is current.
 */
package com.galridex.reader.utility;

import java.io.Serializable;

public class SectionQuota implements Serializable {
    private String sectionName;
    private int maxAttempts;
    private int attempts;
    private int minutes;
    private double weight;
    private boolean current;
    
    public int getAttempts() {
        return attempts;
    }
    
    public int getMaxAttempts() {
        return maxAttempts;
    }
    
    public String getSectionName() {
        return sectionName;
    }
    
    public int getMinutes() {
        return minutes;
    }
    
    public boolean isCurrent() {
        return current;
    }
    
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
    
    public void setWeight(double weight) {
        this.weight = weight;
    }
    
    public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }
    
    public void setSectionName(String sectionName) { this.sectionName = sectionName; }
    
    public void setMinutes(int minutes) { this.minutes = minutes; }
    
    public void setCurrent(boolean current) { this.current = current; }
    
}
