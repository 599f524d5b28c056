/*
 * Carries the cart's reduction rules: one first-order threshold and reduction pair (first_total,
 * first_reduce), four lists of TotalReduceEntity tiers, and a recharge amount kept as text. Each
 * entry pairs a total with a reduce amount, and Price holds its own lists of the same entry type.
 * Every field is stored and returned exactly as given, so a list that was never set reads back as
 * null.
 */
package com.android.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 购物车满减专用
 */
public class Promotion implements Serializable {

    /**
     * first_reduce : 200
     * first_total : 2500
     * total_reduce : [{"total":2500,"reduce":100}]
     */

    private static final long serialVersionUID = 4194045561127248836L;

    /**
     * A single threshold and reduction pair for a first order, held apart from the first_reduction
     * tier list.
     */
    private double first_reduce;
    private double first_total;

    private List<TotalReduceEntity> total_reduce;
    private List<TotalReduceEntity> first_reduction;
    private List<TotalReduceEntity> team_reduction;
    private List<TotalReduceEntity> coupon_reduction;

    private String recharge; // 充值金额

    public double getFirst_reduce() {
        return first_reduce;
    }

    public void setFirst_reduce(double first_reduce) {
        this.first_reduce = first_reduce;
    }

    public double getFirst_total() {
        return first_total;
    }

    public void setFirst_total(double first_total) {
        this.first_total = first_total;
    }

    public List<TotalReduceEntity> getTotal_reduce() {
        return total_reduce;
    }

    public void setTotal_reduce(List<TotalReduceEntity> total_reduce) {
        this.total_reduce = total_reduce;
    }

    public List<TotalReduceEntity> getFirst_reduction() {
        return first_reduction;
    }

    public void setFirst_reduction(List<TotalReduceEntity> first_reduction) {
        this.first_reduction = first_reduction;
    }

    public List<TotalReduceEntity> getTeam_reduction() {
        return team_reduction;
    }

    public void setTeam_reduction(List<TotalReduceEntity> team_reduction) {
        this.team_reduction = team_reduction;
    }

    public List<TotalReduceEntity> getCoupon_reduction() {
        return coupon_reduction;
    }

    public void setCoupon_reduction(List<TotalReduceEntity> coupon_reduction) {
        this.coupon_reduction = coupon_reduction;
    }

    public String getRecharge() {
        return recharge;
    }

    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }

    /**
     * One reduction tier: total and reduce amounts plus promotionId, type and priceId. Declared
     * static, so an entry holds no reference to an enclosing Promotion and serializes on its own.
     */
    public static class TotalReduceEntity implements Serializable {

        private static final long serialVersionUID = -4443519647573252325L;

        /**
         * total : 2500
         * reduce : 100
         * promotionId :
         * type : 1
         * priceId : 79448890
         */

        private double total;
        private double reduce;
        private int promotionId;
        private String type;
        private String priceId;

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }

        public double getReduce() {
            return reduce;
        }

        public void setReduce(double reduce) {
            this.reduce = reduce;
        }

        public int getPromotionId() {
            return promotionId;
        }

        public String getPriceId() {
            return priceId;
        }

        /**
         * Turns the literal text "null" into an empty string, while a real null passes through,
         * since TextUtils.equals(null, "null") is false. Example: "null" becomes "", "794" stays
         * "794", and null stays null.
         */
        public void setPriceId(String priceId) {
            this.priceId = TextUtils.equals( priceId, "null") ? "" : priceId;
        }

        public void setPromotionId(int promotionId) {
            this.promotionId = promotionId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
