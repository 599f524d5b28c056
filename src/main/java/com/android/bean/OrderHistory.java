/*
 * Models one entry of an order's status history and builds it from JSON through json2OrderHistory,
 * which reads each key through JSONObjectTool and fills the fields with setters. The class also
 * declares int constants for status codes 0 to 10, but the parser stores statusId as received and
 * never checks it against them. Getters and setters only pass values through.
 */
package com.android.bean;

import com.fentalix.controler.tools.JSONObjectTool;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistory implements Serializable {

    /**
     * 订单状态常量
     */

    //待确认
    public static final int PENDING_CONFIRM = 0;

    //已接单
    public static final int CONFIRMED = 1;

    //已完成
    public static final int COMPLETED = 2;

    //已拒绝
    public static final int REJECTED_BY_SELLER = 3;

    //用户取消了订单
    public static final int CANCELED_BY_BUYER = 4;

    //后台管理系统取消了订单
    public static final int CANCELED_BY_SYSTEM = 5;

    /**
     * Like the other status constants, this is a compile-time constant, so code using it embeds
     * the value 6 and must be recompiled if the value changes.
     */
    public static final int COMPLETED_BY_SYSTEM = 6;

    //用户评分了
    public static final int COMMENTED_BY_BUYER = 7;

    //系统自动写了评论
    public static final int COMMENTED_BY_SYSTEM = 8;

    //待支付
    public static final int PENDING_PAY = 9;

    //服务商修改成已完成
    public static final int COMPLETED_BY_SELLER = 10;

    private String mBuyerStatusDesc;
    private String mUserIconUrl;
    private String mNote;
    private String mSellerStatusDesc;
    private String mStatusTitle;
    /**
     * Held as a Date, unlike the long times in the other beans. json2OrderHistory sets it on both
     * branches, so it is null only in objects built some other way.
     */
    private Date mActionTime;
    private int mStatusId;
    private String userId;
    
    public static OrderHistory json2OrderHistory(JSONObject jsonObject) throws JSONException, ParseException {
        JSONObjectTool jsonTool = new JSONObjectTool(jsonObject);
        OrderHistory orderHistory = new OrderHistory();
        orderHistory.setStatusId(jsonTool.getInt("statusId", 0));
        orderHistory.setStatusTitle(jsonTool.getString("statusTitle", ""));
        orderHistory.setBuyerStatusDesc(jsonTool.getString("buyerStatusDesc", ""));
        // An empty buyerStatusDesc falls back to the shared statusDesc key. With
        // {"statusDesc":"Done"} and no buyerStatusDesc, the buyer text becomes "Done"; a non-empty
        // buyerStatusDesc is kept as is.
        if ("".equals(orderHistory.getBuyerStatusDesc())) {
            orderHistory.setBuyerStatusDesc(jsonTool.getString("statusDesc", ""));
        }
        orderHistory.setSellerStatusDesc(jsonTool.getString("sellerStatusDesc", ""));
        // The seller side uses the same fallback but is checked separately, so one side can keep
        // its own text while the other takes statusDesc.
        if ("".equals(orderHistory.getSellerStatusDesc())) {
            orderHistory.setSellerStatusDesc(jsonTool.getString("statusDesc", ""));
        }

        // 没有动作时间时使用当前时间
        Long actionTime = jsonTool.getLong("actionTime", 0L);
        // A zero actionTime counts as missing and is replaced with the time of parsing, so parsing
        // the same JSON twice can give two different dates. An actionTime of exactly 0 is replaced
        // as well.
        if (actionTime != 0) {
            orderHistory.setActionTime(new Date(actionTime));
        } else {
            orderHistory.setActionTime(new Date());
        }
        orderHistory.setNote(jsonTool.getString("note", ""));
        orderHistory.setUserIconUrl(jsonTool.getString("userIconUrl", ""));
        orderHistory.setUserId(jsonTool.getString("userId", ""));
        return orderHistory;
    }

    public int getStatusId() {
        return mStatusId;
    }

    public void setStatusId(int statusId) {
        this.mStatusId = statusId;
    }

    public String getStatusTitle() {
        return mStatusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.mStatusTitle = statusTitle;
    }

    public String getBuyerStatusDesc() {
        return mBuyerStatusDesc;
    }

    public void setBuyerStatusDesc(String buyerStatusDesc) {
        this.mBuyerStatusDesc = buyerStatusDesc;
    }

    public String getSellerStatusDesc() {
        return mSellerStatusDesc;
    }

    public void setSellerStatusDesc(String sellerStatusDesc) {
        this.mSellerStatusDesc = sellerStatusDesc;
    }

    public Date getActionTime() {
        return mActionTime;
    }

    public void setActionTime(Date actionTime) {
        this.mActionTime = actionTime;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    public String getUserIconUrl() {
        return mUserIconUrl;
    }

    public void setUserIconUrl(String userIconUrl) {
        this.mUserIconUrl = userIconUrl;
    }

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
    
    
}
