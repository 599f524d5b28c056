/*
 * Carries one complaint about an order with copies of that order's fields: status id and
 * description, modify time, money values, items and service. The complaint's own status, type,
 * content, feedback and handling results sit beside them. Every field but openResult is
 * getter-only, so values arrive through reflection or Java deserialization; openResult starts
 * false.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A complaint (tip-off) about an order; status "NEW" until handled, openResult is the expanded state.
 */
public class Report implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String status;
    /**
     * Kept as an int, 0 when absent.
     */
    private int feedback;
    private long createtime;
    /**
     * createtime and operateTime are separate longs; operateTime reads 0 until filled.
     */
    private long operateTime;
    private String tipType;
    private String content;
    private String results;
    private String orderId;
    private int orderStatusId;
    private String orderStatusDesc;
    private long orderModifyTime;
    /**
     * Order money values are stored as sent; orderTotalPrice is not derived from the other three
     * here.
     */
    private double orderTotalPrice;
    private double orderFixFee;
    private double orderNoFixFeePrice;
    private double couponBill;
    private List<OrderItemsEntity> orderItems;
    private String serviceId;
    private String serviceCateId;
    private String serviceTitle;
    private boolean openResult;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getFeedback() {
        return feedback;
    }

    public long getCreatetime() {
        return createtime;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public String getTipType() {
        return tipType;
    }

    public String getContent() {
        return content;
    }

    public String getResults() {
        return results;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public String getOrderStatusDesc() {
        return orderStatusDesc;
    }

    public long getOrderModifyTime() {
        return orderModifyTime;
    }

    public double getOrderTotalPrice() {
        return orderTotalPrice;
    }

    public double getOrderFixFee() {
        return orderFixFee;
    }

    public double getOrderNoFixFeePrice() {
        return orderNoFixFeePrice;
    }

    public double getCouponBill() {
        return couponBill;
    }

    public List<OrderItemsEntity> getOrderItems() {
        return orderItems;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceCateId() {
        return serviceCateId;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public boolean isOpenResult() {
        return openResult;
    }

    /**
     * Changes only this flag; no other field depends on it.
     */
    public void setOpenResult(boolean openResult) {
        this.openResult = openResult;
    }

    /**
     * An item of the order: name, picUrl, price and quantity, as in Price.
     */
    public static class OrderItemsEntity extends Price {
        /**
         * Adds no members to Price, so every entry in orderItems reads exactly like a Price.
         */
        private static final long serialVersionUID = 1L;
    }
}
