/*
 * Plain bean for one invite record: nickname, icon path, a status held both as text and as a
 * numeric id, amounts as doubles and times as longs. Unlike the other beans here it does not
 * implement Serializable, so it cannot go through Java serialization as is.
 */
package com.android.bean;

public class Invite {
	private String nickname;
	private String status;
	private int statusId;
	private double total_price;
	private double bonus;
	private long createtime;
	private String icon_path;
	private long complete_time;
	/**
	 * Stored independently of complete_time and statusId; nothing here keeps them in agreement.
	 */
	private boolean hasOrder;

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public double getBonus() {
		return bonus;
	}

	public void setBonus(double bonus) {
		this.bonus = bonus;
	}

	public String getIcon_path() {
		return icon_path;
	}

	public void setIcon_path(String icon_path) {
		this.icon_path = icon_path;
	}

	public double getTotal_price() {
		return total_price;
	}

	public void setTotal_price(double total_price) {
		this.total_price = total_price;
	}

	public boolean isHasOrder() {
		return hasOrder;
	}

	public void setHasOrder(boolean hasOrder) {
		this.hasOrder = hasOrder;
	}

	public long getComplete_time() {
		return complete_time;
	}

	public void setComplete_time(long complete_time) {
		this.complete_time = complete_time;
	}

}
