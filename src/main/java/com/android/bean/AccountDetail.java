/*
 * Carries the breakdown of one settlement or cash-back record: the order price, dw and coupon
 * amounts, the fee, returned and actual money, and a list of Price line items. It is a
 * Serializable bean whose accessors only store and return values.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class AccountDetail implements Serializable {

    /**
     * coupon:优惠券
     * dwtip:dw券
     * items :明细列表
     * type 类型：1 结算 2 返现
     */

    private static final long serialVersionUID = 1L;
    private ArrayList<Price> items;
    private double orderPrice;
    private double dwtip;
    private double coupon;
    private double fee;
    private double returnMoney;
    private double actualMoney;
    /**
     * Held as a String, so the codes 1 and 2 must be compared as "1" and "2", not as ints.
     */
    private String type;


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(double orderPrice) {
        this.orderPrice = orderPrice;
    }





    public double getDwtip() {
        return dwtip;
    }

    public void setDwtip(double dwtip) {
        this.dwtip = dwtip;
    }

    public double getCoupon() {
        return coupon;
    }

    public void setCoupon(double coupon) {
        this.coupon = coupon;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }



    public double getReturnMoney() {
        return returnMoney;
    }

    public void setReturnMoney(double returnMoney) {
        this.returnMoney = returnMoney;
    }

    public double getActualMoney() {
        return actualMoney;
    }

    public void setActualMoney(double actualMoney) {
        this.actualMoney = actualMoney;
    }

    /**
     * Exposes the items field under the name mPrices, so a rename on either side must keep both in
     * step. The list is returned by reference, so changes made through it alter this object.
     */
    public ArrayList<Price> getmPrices() {
        return items;
    }

    public void setmPrices(ArrayList<Price> prices) {
        this.items = prices;
    }
}
