/*
 * Holds one account's earnings and withdrawal figures together with its bank and Alipay payout
 * details, as a Serializable bean with no logic of its own. Every field is reached through a
 * matching getter and setter, and none of them validates, rounds or derives anything. The totals
 * and their cash, coupon and dw-coupon breakdowns are stored side by side. Nothing here keeps a
 * total equal to the sum of its parts, so whoever fills the object must set them consistently.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * Function: 账户
 */

public class Account implements Serializable {
    /**
     * The fixed value lets serialized instances stay readable after compatible fields are added;
     * changing this number makes previously serialized Account objects fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -1281540300284575391L;
    /**
     * totalIncome : 累计收入
     * totalBalance : 累计提现
     * totalReview : 审核中 (待定)
     * totalPending : 尚未结算 (待定)
     * totalWithdraw : 可提现的
     * userid : 管家ID
     * totalBalanceMoney : 提现的现金
     * totalBalanceDwcoupon : 提现的dw券
     * totalBalanceCoupon : 提现的优惠券
     * totalReviewMoney : 审核中的现金
     * totalReviewCoupon : 审核中的优惠券
     * totalReviewDwcoupon : 审核中的dw券
     * totalPendingMoney : 未结算的现金
     * totalPendingCoupon : 未结算的优惠券
     * totalPendingDwcoupon : 未结算的dw券
     */

    private double totalIncome;
    /**
     * Amounts are doubles, so sums of several of them can carry binary rounding error (0.1 plus
     * 0.2 gives 0.30000000000000004); round before display or equality checks.
     */
    private double totalBalance;
    private double totalReview;
    private double totalPending;
    private double totalWithdraw;
    /**
     * Kept as a String, unlike the numeric amounts, so ids must be compared with equals rather
     * than ==.
     */
    private String userid;
    /**
     * The Money/Dwcoupon/Coupon triplets below mirror totalBalance, totalReview and totalPending.
     * A field left unset reads as 0.0, which cannot be told apart from a real zero amount.
     */
    private double totalBalanceMoney;
    private double totalBalanceDwcoupon;
    private double totalBalanceCoupon;
    private double totalReviewMoney;
    private double totalReviewCoupon;
    private double totalReviewDwcoupon;
    private double totalPendingMoney;
    private double totalPendingCoupon;
    private double totalPendingDwcoupon;
    /**
     * bankName : 银行地址
     * idcardNum : 身份证号
     * bankKaihu : 开户名称
     * bankAccount : 银行账户
     * bankProvince : 银行卡所在省
     * bankCity : 银行卡所在市
     * bankBranch ：银行卡所在支行
     */

    private String bankName;
    /**
     * Identity and bank details are plain Strings that travel with the object whenever it is
     * serialized; no setter trims them or checks their format.
     */
    private String idcardNum;
    private String bankKaihu;
    private String bankAccount;
    private String bankProvince;
    private String bankCity;
    private String bankBranch;
    /**
     * alipayName : 支付宝名字
     * alipayAccount : 支付宝账号
     */

    private String alipayName;
    private String alipayAccount;
    /**
     * mtype : 提现方式
     */

    private String mType;
    /**
     * Not covered by the field notes above; like the other amounts it defaults to 0.0 until set.
     */
    private double todayIncome;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Returns the stored value unchanged; the class never adds today's income or any breakdown
     * into this total.
     */
    public double getTotalIncome() {
        return totalIncome;
    }

    public void setTotalIncome(double totalIncome) {
        this.totalIncome = totalIncome;
    }

    public double getTotalBalance() {
        return totalBalance;
    }

    public void setTotalBalance(double totalBalance) {
        this.totalBalance = totalBalance;
    }

    public double getTotalReview() {
        return totalReview;
    }

    public void setTotalReview(double totalReview) {
        this.totalReview = totalReview;
    }

    public double getTotalPending() {
        return totalPending;
    }

    public void setTotalPending(double totalPending) {
        this.totalPending = totalPending;
    }

    public double getTotalWithdraw() {
        return totalWithdraw;
    }

    public void setTotalWithdraw(double totalWithdraw) {
        this.totalWithdraw = totalWithdraw;
    }

    public double getTotalBalanceMoney() {
        return totalBalanceMoney;
    }

    public void setTotalBalanceMoney(double totalBalanceMoney) {
        this.totalBalanceMoney = totalBalanceMoney;
    }

    public double getTotalBalanceDwcoupon() {
        return totalBalanceDwcoupon;
    }

    public void setTotalBalanceDwcoupon(double totalBalanceDwcoupon) {
        this.totalBalanceDwcoupon = totalBalanceDwcoupon;
    }

    public double getTotalBalanceCoupon() {
        return totalBalanceCoupon;
    }

    public void setTotalBalanceCoupon(double totalBalanceCoupon) {
        this.totalBalanceCoupon = totalBalanceCoupon;
    }

    public double getTotalReviewMoney() {
        return totalReviewMoney;
    }

    public void setTotalReviewMoney(double totalReviewMoney) {
        this.totalReviewMoney = totalReviewMoney;
    }

    public double getTotalReviewCoupon() {
        return totalReviewCoupon;
    }

    public void setTotalReviewCoupon(double totalReviewCoupon) {
        this.totalReviewCoupon = totalReviewCoupon;
    }

    public double getTotalReviewDwcoupon() {
        return totalReviewDwcoupon;
    }

    public void setTotalReviewDwcoupon(double totalReviewDwcoupon) {
        this.totalReviewDwcoupon = totalReviewDwcoupon;
    }

    public double getTotalPendingMoney() {
        return totalPendingMoney;
    }

    public void setTotalPendingMoney(double totalPendingMoney) {
        this.totalPendingMoney = totalPendingMoney;
    }

    public double getTotalPendingCoupon() {
        return totalPendingCoupon;
    }

    public void setTotalPendingCoupon(double totalPendingCoupon) {
        this.totalPendingCoupon = totalPendingCoupon;
    }

    public double getTotalPendingDwcoupon() {
        return totalPendingDwcoupon;
    }

    public void setTotalPendingDwcoupon(double totalPendingDwcoupon) {
        this.totalPendingDwcoupon = totalPendingDwcoupon;
    }

    /**
     * The bank and Alipay getters return the stored reference as is, so an unset field comes back
     * as null rather than an empty string.
     */
    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getIdcardNum() {
        return idcardNum;
    }

    public void setIdcardNum(String idcardNum) {
        this.idcardNum = idcardNum;
    }

    public String getBankKaihu() {
        return bankKaihu;
    }

    public void setBankKaihu(String bankKaihu) {
        this.bankKaihu = bankKaihu;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBankProvince() {
        return bankProvince;
    }

    public void setBankProvince(String bankProvince) {
        this.bankProvince = bankProvince;
    }

    public String getBankCity() {
        return bankCity;
    }

    public void setBankCity(String bankCity) {
        this.bankCity = bankCity;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getAlipayName() {
        return alipayName;
    }

    public void setAlipayName(String alipayName) {
        this.alipayName = alipayName;
    }

    public String getAlipayAccount() {
        return alipayAccount;
    }

    public void setAlipayAccount(String alipayAccount) {
        this.alipayAccount = alipayAccount;
    }

    /**
     * The accessor pair is named getmType/setmType after the field mType, so JavaBeans
     * introspection sees a property called mType, not type.
     */
    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    /**
     * Returns whatever was last set, or 0.0; the class never accumulates or resets this value
     * itself.
     */
    public double getTodayIncome() {
        return todayIncome;
    }

    public void setTodayIncome(double todayIncome) {
        this.todayIncome = todayIncome;
    }
}
