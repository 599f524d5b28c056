/*
 * Holds what is known about one order as a read-only snapshot. This covers status and payment
 * flags, the service and seller, buyer contact and two addresses, timing, and the priced items
 * with their fee breakdown. It also holds the coupon, comment and technician, plus any append or
 * part-return bills. Every field is private with a getter and no setter, so values arrive only
 * through reflection or Java deserialization. Nested objects (Comment, Technician, Price lists,
 * AppendOrder) stay null when absent, so callers check them before reading.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The details of one order (filled by Gson); tv is the technician of the order.
 */
public class OrderDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orderId;
    private String statusId;
    private String orderType;
    /**
     * paid and onlinePay are kept as ints rather than booleans, so callers compare them against
     * numbers; unset means 0.
     */
    private int paid;
    private int onlinePay;
    private boolean quick;
    private int serviceStatus;
    private String serviceId;
    private String serviceTitle;
    private String serviceSummary;
    private String serviceCategory;
    private String categoryId;
    private String servImgUrl;
    private String sellerId;
    private String sellerPhone;
    private String sellerEaseMobId;
    private String buyerPhone;
    private String userPhone;
    private String contactPerson;
    private String address;
    private String city;
    private String street;
    private String house;
    /**
     * lat and lot are doubles that read 0.0 when absent, the same as a real zero coordinate.
     */
    private double lat;
    private double lot;
    /**
     * The dst* fields form a second address and contact beside address and contactPerson. They
     * stay null when the order carries none.
     */
    private String dstAddress;
    private String dstContactPerson;
    private String dstPhone;
    /**
     * appointTime and createtime are longs, 0 when absent; their unit is whatever the filled data
     * uses, as nothing here converts them.
     */
    private long appointTime;
    private String appointmentTips;
    private String note;
    private long createtime;
    /**
     * items is typed as List while appendItems below is an ArrayList; both are null until filled.
     */
    private List<Price> items;
    /**
     * The money fields are independent doubles. Nothing here derives totalPrice from fixFee,
     * noFixFeePrice, extraFee or couponBill, so any total shown must come from these stored values
     * as sent.
     */
    private double totalPrice;
    private double fixFee;
    private double noFixFeePrice;
    private double extraFee;
    private String extraFeeName;
    /**
     * couponId and couponName are null, and couponBill is 0.0, when the order carries no coupon
     * data.
     */
    private String couponId;
    private String couponName;
    private double couponBill;
    private double needAppendBill;
    private double comment_bonus;
    private Comment comment;
    /**
     * Null until filled, so getTv needs a check before use.
     */
    private Technician tv;
    /**
     * Two separate AppendOrder values share one type, one for the append bill and one for the
     * part-return bill; either may be null.
     */
    private AppendOrder allStatusAppendOrder;
    private AppendOrder allStatusPartReturnOrder;
    /**
     * Kept apart from items; the two lists are never merged here.
     */
    private ArrayList<Price> appendItems;

    public String getOrderId() {
        return orderId;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getOrderType() {
        return orderType;
    }

    public int getPaid() {
        return paid;
    }

    public int getOnlinePay() {
        return onlinePay;
    }

    public boolean isQuick() {
        return quick;
    }

    public int getServiceStatus() {
        return serviceStatus;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public String getServiceSummary() {
        return serviceSummary;
    }

    public String getServiceCategory() {
        return serviceCategory;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getServImgUrl() {
        return servImgUrl;
    }

    public String getSellerId() {
        return sellerId;
    }

    public String getSellerPhone() {
        return sellerPhone;
    }

    public String getSellerEaseMobId() {
        return sellerEaseMobId;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public double getLat() {
        return lat;
    }

    public double getLot() {
        return lot;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public String getDstContactPerson() {
        return dstContactPerson;
    }

    public String getDstPhone() {
        return dstPhone;
    }

    public long getAppointTime() {
        return appointTime;
    }

    public String getAppointmentTips() {
        return appointmentTips;
    }

    public String getNote() {
        return note;
    }

    public long getCreatetime() {
        return createtime;
    }

    public List<Price> getItems() {
        return items;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public double getFixFee() {
        return fixFee;
    }

    public double getNoFixFeePrice() {
        return noFixFeePrice;
    }

    public double getExtraFee() {
        return extraFee;
    }

    public String getExtraFeeName() {
        return extraFeeName;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getCouponName() {
        return couponName;
    }

    public double getCouponBill() {
        return couponBill;
    }

    public double getNeedAppendBill() {
        return needAppendBill;
    }

    public double getComment_bonus() {
        return comment_bonus;
    }

    public Comment getComment() {
        return comment;
    }

    public Technician getTv() {
        return tv;
    }

    public AppendOrder getAllStatusAppendOrder() {
        return allStatusAppendOrder;
    }

    public AppendOrder getAllStatusPartReturnOrder() {
        return allStatusPartReturnOrder;
    }

    public ArrayList<Price> getAppendItems() {
        return appendItems;
    }

    /**
     * An append (or part-return) bill of an order; status is "PAID" once paid.
     */
    public static class AppendOrder implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * bill, extraFee and itemsBill are stored as sent; bill is not computed from the other two
         * here.
         */
        private double bill;
        private double extraFee;
        private double itemsBill;
        private String note;
        private String status;

        public double getBill() {
            return bill;
        }

        public double getExtraFee() {
            return extraFee;
        }

        public double getItemsBill() {
            return itemsBill;
        }

        public String getNote() {
            return note;
        }

        public String getStatus() {
            return status;
        }
    }
}
