/*
 * Describes one recharge option: the bill amount as a double, a title and subtitle, and a vipLevel
 * string. All four are getter-only and are null or 0.0 until filled.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A wallet recharge option; vipLevel is "bronze", "silver", "gold" or "diamond".
 */
public class RechargeOptions implements Serializable {
    private static final long serialVersionUID = 1L;
    private double bill;
    private String title;
    private String subTitle;
    private String vipLevel;

    public double getBill() {
        return bill;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getVipLevel() {
        return vipLevel;
    }
}
