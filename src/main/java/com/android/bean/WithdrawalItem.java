/*
 * Holds one withdrawal record and builds it from a JSON object. json2WithdrawalItem wraps the JSON
 * in a JSONObjectTool, creates an empty item and copies each key by its exact field name through
 * the matching setter. Each read passes a fallback of an empty string for text or zero for
 * numbers. The other members only store and return values. The first flag is not read from JSON,
 * so it stays false until a caller sets it.
 */
package com.android.bean;

import com.fentalix.controler.tools.JSONObjectTool;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalItem implements Serializable {

	/**
	 * The stream version is fixed, so keep it unchanged if withdrawal items serialized earlier
	 * must still deserialize.
	 */
	private static final long serialVersionUID = -8388637268727186886L;

	private String id;
	/**
	 * Unlike the int state of SupermarketInfo, this state is kept as text exactly as it arrives.
	 */
	private String state;
	/**
	 * json2WithdrawalItem never sets this flag, so code that builds a list must call setFirst
	 * itself; otherwise every item reads false.
	 */
	private boolean first;// 第一条数据标志位 根据state 和 id 标记
	private long createtime;
	private long modifytime;
	private double bill;

	private String accountName;
	private String accountType;
	private String accountAccount;// 账号
	private String accountOther;// 支行

	private String title; // 提现信息的标题

	private String bankProvince; // 发起提现时使用的银行卡所属的省
	private String bankCity; // 发起提现时使用的银行卡所属的市
	private String bankBranch; // 发起提现时使用的银行卡所属的银行

	/**
	 * fee, actualMoney and adjustMoney are independent doubles. The class does no arithmetic
	 * between them and bill, so any relation among these amounts comes entirely from the JSON.
	 */
	private double fee; // 提现手续费
	private double actualMoney; // 实际提现金额 单位：元
	private double adjustMoney; //调整金额 单位：元
	private String adjustReason; //调整原因

	private String to; // 转账账号

	/**
	 * JSONException and ParseException are not caught here and pass straight to the caller, so a
	 * failing read yields no partial item.
	 */
	public static WithdrawalItem json2WithdrawalItem(JSONObject json)
			throws JSONException, ParseException {
		// A single tool wraps the JSON for every read below, and the second argument of each call
		// is the fallback handed to it.
		JSONObjectTool tool = new JSONObjectTool(json);
		WithdrawalItem item = new WithdrawalItem();
		// Text fields get "" as their fallback rather than null.
		item.setId(tool.getString("id", ""));
		// Time fields are read as long with a fallback of 0; this class gives them no unit and
		// never converts them.
		item.setCreatetime(tool.getLong("createtime", 0L));
		item.setModifytime(tool.getLong("modifytime", 0L));
		item.setBill(tool.getDouble("bill", 0.0));
		item.setState(tool.getString("state", ""));

		item.setAccountName(tool.getString("accountName", ""));
		item.setAccountType(tool.getString("accountType", ""));
		item.setAccountAccount(tool.getString("accountAccount", ""));
		item.setAccountOther(tool.getString("accountOther", ""));

		item.setTitle(tool.getString("title", ""));
		item.setBankProvince(tool.getString("bankProvince", ""));
		item.setBankCity(tool.getString("bankCity", ""));
		item.setBankBranch(tool.getString("bankBranch", ""));
		item.setFee(tool.getDouble("fee", 0.0));
		item.setActualMoney(tool.getDouble("actualMoney", 0.0));
		item.setAdjustMoney(tool.getDouble("adjustMoney", 0.0));
		item.setAdjustReason(tool.getString("adjustReason", ""));
		item.setTo(tool.getString("to", ""));
		// The returned item has every field filled except first, which keeps its default of false.
		return item;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public long getModifytime() {
		return modifytime;
	}

	public void setModifytime(long modifytime) {
		this.modifytime = modifytime;
	}

	public double getBill() {
		return bill;
	}

	public void setBill(double bill) {
		this.bill = bill;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountAccount() {
		return accountAccount;
	}

	public void setAccountAccount(String accountAccount) {
		this.accountAccount = accountAccount;
	}

	public String getAccountOther() {
		return accountOther;
	}

	public void setAccountOther(String accountOther) {
		this.accountOther = accountOther;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public double getActualMoney() {
		return actualMoney;
	}

	public void setActualMoney(double actualMoney) {
		this.actualMoney = actualMoney;
	}

	public double getAdjustMoney() {
		return adjustMoney;
	}

	public void setAdjustMoney(double adjustMoney) {
		this.adjustMoney = adjustMoney;
	}

	public String getAdjustReason() {
		return adjustReason;
	}

	public void setAdjustReason(String adjustReason) {
		this.adjustReason = adjustReason;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
