/*
 * Holds a user profile as a Serializable value that can be filled through either of two names for
 * the same data. The identifier and the nickname are each stored in two fields, and each getter of
 * a pair falls back to the other field when its own is null or empty. Setting either field of a
 * pair is therefore enough for both of its getters to answer. Phone certification is kept as an
 * Object that may hold an Integer or a Boolean and is reduced to a boolean when read. The
 * remaining counters, flags and linked objects (location, pictures, services, wallet, account) are
 * stored and returned as given.
 */
package com.android.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {
	/**
	 * The stream version is fixed, so keep it unchanged if previously serialized users must still
	 * load after compatible field additions.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * userId and id are aliases for one identifier; getUserId and getId each fall back to the
	 * other field.
	 */
	private String userId;//id
	private String id;//user id
	private String nick; //nick
	private String nickName; //nick
	private String iconUrl;//avatar image
	/**
	 * Starts at -1 rather than the int default 0, so a User whose sex was never set reads -1.
	 */
	private int sex = -1;//sex
	private int age;//age
	private String born;
	private String area;
	private String job;
	private String introduction;
	private int completePercent;
	private int certified;
	private int level;
	private int star;
	private String jiguan;
	private int commentCount;
	private int commentCounts;

	private Location location;

	/**
	 * Holds an Integer after setPhoneCertified(int), a Boolean after setPhoneCertified(boolean),
	 * and null until either is called; isPhoneCertified turns whichever is present into a boolean.
	 */
	private Object phoneCertified;//  if int : 0:not 1:yes

	private int favServiceCount;
	private int favPriceCount;
	private int favoriteTechCounts;

	private ArrayList<Picture> pictures;
	private int interests;
	private int fans;
	private int totalOrderNum;
	private int finishedOrderNum;
	private int ongoingBoughtNum;
	private int ongoingSoldNum;
	private String phone;

	/**
	 * Unlike the id and nick pairs, these two lists have no fallback between them. Their getters
	 * return the stored list itself, so changes a caller makes to it show up in this User.
	 */
	private ArrayList<Service1> serviceList;
	private ArrayList<Service1> services;
	private String easeMobPwd;
	private double acceptRate;
	private int acceptOrders;
	private int isCompany;//0:不是公司 1：公司
	private String signature;//个性签名
	private String easeMobId; //环信id
	private boolean hasService;//用户是否开过服务
	private String systemId;//对应用户银行账户信息的id
	private Account av;// 用户详细信息

	public User() {
	}

	/**
	 * Sets only userId, nick and iconUrl; id and nickName stay null, but getId and getNickName
	 * still answer through their fallbacks.
	 */
	public User(String userId, String nick, String iconUrl) {
		this.userId = userId;
		this.nick = nick;
		this.iconUrl = iconUrl;
	}

	private Wallet wallet;
	/**
	 * A freshly built User has this flag and all four marker flags below set to false, and a
	 * couponCount of 0.
	 */
	private boolean allowNear;//仅在附近显示标志位

	//是否显示来回变动标记
	private boolean showRedPoint; //true显示
	//有新的优惠券可以取了 fasle没有 true有新的优惠券可以领取了
	private boolean hasNewCoupon;
	//是否显示订单变动标记
	private boolean isShowOrderChangeRedPoint; //是否显示在我的页面中随时预约订单
	//是否有待审核的服务达人的申请
	private boolean hasPendingServiceApply;

	private int couponCount; //优惠券数量
	
	/**
	 * Returns userId unless it is null or empty, then returns id. For example, userId "" with id
	 * "42" gives "42"; if both are null the result is null.
	 */
	public String getUserId() {
		return TextUtils.isEmpty(userId) ? id : userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Mirror of getUserId: prefers id and falls back to userId only when id is null or empty.
	 */
	public String getId() {
		return TextUtils.isEmpty(id) ? userId : id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns nick, or nickName when nick is null or empty; nick null with nickName "Amy" gives
	 * "Amy".
	 */
	public String getNick() {
		return TextUtils.isEmpty(nick) ? nickName : nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * Mirror of getNick: prefers nickName and falls back to nick.
	 */
	public String getNickName() {
		return TextUtils.isEmpty(nickName) ? nick : nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public ArrayList<Picture> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<Picture> pictures) {
		this.pictures = pictures;
	}

	public int getInterests() {
		return interests;
	}

	public void setInterests(int interests) {
		this.interests = interests;
	}

	public int getFans() {
		return fans;
	}

	public void setFans(int fans) {
		this.fans = fans;
	}

	public int getTotalOrderNum() {
		return totalOrderNum;
	}

	public void setTotalOrderNum(int totalOrderNum) {
		this.totalOrderNum = totalOrderNum;
	}

	public int getFinishedOrderNum() {
		return finishedOrderNum;
	}

	public void setFinishedOrderNum(int finishedOrderNum) {
		this.finishedOrderNum = finishedOrderNum;
	}

	public int getOngoingBoughtNum() {
		return ongoingBoughtNum;
	}

	public void setOngoingBoughtNum(int ongoingBoughtNum) {
		this.ongoingBoughtNum = ongoingBoughtNum;
	}

	public int getOngoingSoldNum() {
		return ongoingSoldNum;
	}

	public void setOngoingSoldNum(int ongoingSoldNum) {
		this.ongoingSoldNum = ongoingSoldNum;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * An Integer counts as certified only when it equals exactly 1, so 0 or 2 give false. Any
	 * other content is cast to Boolean. When the field was never set, unboxing null throws
	 * NullPointerException, and any other type throws ClassCastException; the catch turns both
	 * into false, so this method never throws.
	 */
	public boolean isPhoneCertified() {
		try {
			if (phoneCertified instanceof Integer) {
				return (Integer) phoneCertified == 1;
			} else {
				return (Boolean) phoneCertified;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The boolean overload autoboxes to Boolean, which isPhoneCertified returns directly.
	 */
	public void setPhoneCertified(boolean phoneCertified) {
		this.phoneCertified = phoneCertified;
	}

	/**
	 * The int overload stores an Integer; only 1 later reads as certified.
	 */
	public void setPhoneCertified(int phoneCertified) {
		this.phoneCertified = phoneCertified;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getBorn() {
		return born;
	}

	public void setBorn(String born) {
		this.born = born;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public int getCompletePercent() {
		return completePercent;
	}

	public void setCompletePercent(int completePercent) {
		this.completePercent = completePercent;
	}

	public int getCertified() {
		return certified;
	}

	public void setCertified(int certified) {
		this.certified = certified;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public String getJiguan() {
		return jiguan;
	}

	public void setJiguan(String jiguan) {
		this.jiguan = jiguan;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getCommentCounts() {
		return commentCounts;
	}

	public void setCommentCounts(int commentCounts) {
		this.commentCounts = commentCounts;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public int getFavServiceCount() {
		return favServiceCount;
	}

	public void setFavServiceCount(int favServiceCount) {
		this.favServiceCount = favServiceCount;
	}

	public int getFavPriceCount() {
		return favPriceCount;
	}

	public void setFavPriceCount(int favPriceCount) {
		this.favPriceCount = favPriceCount;
	}

	public int getFavoriteTechCounts() {
		return favoriteTechCounts;
	}

	public void setFavoriteTechCounts(int favoriteTechCounts) {
		this.favoriteTechCounts = favoriteTechCounts;
	}

	public ArrayList<Service1> getServices() {
		return services;
	}

	public void setServices(ArrayList<Service1> services) {
		this.services = services;
	}

	public ArrayList<Service1> getServiceList() {
		return serviceList;
	}

	public void setServiceList(ArrayList<Service1> serviceList) {
		this.serviceList = serviceList;
	}

	public String getEaseMobPwd() {
		return easeMobPwd;
	}

	public void setEaseMobPwd(String easeMobPwd) {
		this.easeMobPwd = easeMobPwd;
	}

	public double getAcceptRate() {
		return acceptRate;
	}

	public void setAcceptRate(double acceptRate) {
		this.acceptRate = acceptRate;
	}

	public int getAcceptOrders() {
		return acceptOrders;
	}

	public void setAcceptOrders(int acceptOrders) {
		this.acceptOrders = acceptOrders;
	}

	public int getIsCompany() {
		return isCompany;
	}

	public void setIsCompany(int isCompany) {
		this.isCompany = isCompany;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isHasService() {
		return hasService;
	}

	public void setHasService(boolean hasService) {
		this.hasService = hasService;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public Wallet getWallet() {
		return wallet;
	}

	public void setWallet(Wallet wallet) {
		this.wallet = wallet;
	}

	public boolean isAllowNear() {
		return allowNear;
	}

	public void setAllowNear(boolean allowNear) {
		this.allowNear = allowNear;
	}

	public boolean isShowRedPoint() {
		return showRedPoint;
	}

	public void setShowRedPoint(boolean showRedPoint) {
		this.showRedPoint = showRedPoint;
	}

	public boolean isHasNewCoupon() {
		return hasNewCoupon;
	}

	public void setHasNewCoupon(boolean hasNewCoupon) {
		this.hasNewCoupon = hasNewCoupon;
	}

	public boolean isShowOrderChangeRedPoint() {
		return isShowOrderChangeRedPoint;
	}

	/**
	 * Writes isShowOrderChangeRedPoint, which is a separate flag from showRedPoint despite the
	 * parameter name.
	 */
	public void setShowOrderChangeRedPoint(boolean isShowRedPoint) {
		this.isShowOrderChangeRedPoint = isShowRedPoint;
	}

	public boolean isHasPendingServiceApply() {
		return hasPendingServiceApply;
	}

	public void setHasPendingServiceApply(boolean hasPendingServiceApply) {
		this.hasPendingServiceApply = hasPendingServiceApply;
	}

	public int getCouponCount() {
		return couponCount;
	}

	public void setCouponCount(int couponCount) {
		this.couponCount = couponCount;
	}

    public String getEaseMobId() {
        return easeMobId;
    }

    public void setEaseMobId(String easeMobId) {
        this.easeMobId = easeMobId;
    }

	public Account getAv() {
		return av;
	}

	public void setAv(Account av) {
		this.av = av;
	}
}
