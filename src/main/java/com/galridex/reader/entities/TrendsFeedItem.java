/*
 * Carries one trend's label and its post count, both kept as text, so the count stays as received
 * rather than as a parsed number; setters fill it and getters read it.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/** A trending hashtag and how many posts carry it. */
public class TrendsFeedItem implements Serializable {
    private String trendLabel;
    private String trendCount;

    public String getTrendLabel() {
        return trendLabel;
    }

    public void setTrendLabel(String trendLabel) {
        this.trendLabel = trendLabel;
    }

    public String getTrendCount() {
        return trendCount;
    }

    public void setTrendCount(String trendCount) {
        this.trendCount = trendCount;
    }
}
