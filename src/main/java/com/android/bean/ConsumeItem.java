/*
 * Holds one wallet consumption record. Instances come from a static JSON factory, not a public
 * constructor. The first flag is never read from JSON and only changes through setFirst after the
 * item is built.
 */
package com.android.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A wallet consumption record; first marks the first row of a month.
 */
public class ConsumeItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String type;
    private double bill;
    private long createtime;
    private String imageUrl;
    private boolean first;

    /**
     * Uses the opt* lookups, so a missing key never throws: text fields become empty strings,
     * createtime becomes 0, and bill falls to the explicit 0 default. A non-numeric bill also
     * gives 0. The first flag is left false.
     */
    public static ConsumeItem json2ConsumeItem(JSONObject json) {
        ConsumeItem item = new ConsumeItem();
        item.title = json.optString("title");
        item.type = json.optString("type");
        item.bill = json.optDouble("bill", 0);
        item.createtime = json.optLong("createtime");
        item.imageUrl = json.optString("imageUrl");
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public double getBill() {
        return bill;
    }

    public long getCreatetime() {
        return createtime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
