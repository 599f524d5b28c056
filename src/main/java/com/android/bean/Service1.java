/*
 * Gathers the full description of one service. It holds identity and titles, category, media, the
 * list of Price entries, owner and phone, and ratings and counts. It also holds appointment rules,
 * opening hours and vacation, money rules, web-page settings and state. Sub-categories, a
 * promotion and a guarantee complete it. Setters exist only for a chosen subset (id, title,
 * categoryId, prices, owner, favorite, market, the appointment and fee fields, promotion), so
 * those can be adjusted after filling while the rest stays as sent. Other lists and nested objects
 * stay null until filled.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A service (shop) with its prices; prices is never null on a new instance.
 */
public class Service1 implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id and serviceId are separate fields; nothing here keeps them equal, and only id has a
     * setter.
     */
    private String id;
    private String serviceId;
    private String title;
    private String serviceTitle;
    private String description;
    /**
     * categoryId, catName, categoryName and category are stored independently, and only categoryId
     * can be changed.
     */
    private String categoryId;
    private String catName;
    private String categoryName;
    private Category category;
    private String companyName;
    private String banner;
    private String imgUrl;
    private ArrayList<Img> imgs;
    /**
     * setPrices replaces this reference. Passing null makes getPrices return null despite the
     * eager start.
     */
    private ArrayList<Price> prices = new ArrayList<Price>();
    /**
     * A single price separate from the prices list; nothing here ties it to any entry.
     */
    private double price;
    /**
     * A full User object, null until filled or set through setOwner.
     */
    private User owner;
    private String phone;
    /**
     * These rates and the score are strings, so they are shown as sent and need parsing before any
     * arithmetic.
     */
    private String serviceScore;
    private String positiveCommentRate;
    private String orderTakingRate;
    private int orderTakingCount;
    private int commentCount;
    private Comment lastComment;
    /**
     * favorite and market are the only booleans with setters; the other flags keep their filled
     * values.
     */
    private boolean favorite;
    private boolean canChooseTechnician;
    private boolean inDistanceScope;
    private boolean allowDirectCall;
    private boolean hasCompanyImgs;
    private boolean market;
    private int supportAppointment;
    private double appointmentMinBill;
    private String appointmentTips;
    private int technicianNum;
    /**
     * startTime and endTime are strings, while nextAppointTime and the vacation bounds are longs;
     * nothing here converts between them.
     */
    private String startTime;
    private String endTime;
    private long nextAppointTime;
    /**
     * A double, so fractional hours can be held.
     */
    private double aheadHours;
    /**
     * A plain string whose format is set by whatever fills it.
     */
    private String availableDays;
    private long startVacationTime;
    private long endVacationTime;
    private double minBuyPrice;
    /**
     * fixFee and noFixFeePrice are stored separately; nothing here computes one from the other.
     */
    private double fixFee;
    private double noFixFeePrice;
    private int onlinePay;
    private int reserveMoneyPercent;
    /**
     * Held as an int, 0 when absent; getIsManyItems returns it unchanged.
     */
    private int isManyItems;
    private String orderingNotice;
    private String coverArea;
    /**
     * h5enable is an int flag and h5url the address it goes with; both are getter-only.
     */
    private int h5enable;
    private String h5url;
    /**
     * inService and state are getter-only ints, 0 when absent.
     */
    private int inService;
    private int state;
    /**
     * Null until filled; unlike prices it is not created eagerly.
     */
    private ArrayList<SubCategories> subCategories;
    /**
     * promotion can be replaced through setPromotion, while guarantee has only a getter.
     */
    private Promotion promotion;
    private Guarantee guarantee;
    /**
     * Held as a String, separate from the double minBuyPrice.
     */
    private String minBuyNum;
    private String priceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCatName() {
        return catName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Category getCategory() {
        return category;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getBanner() {
        return banner;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public ArrayList<Img> getImgs() {
        return imgs;
    }

    public ArrayList<Price> getPrices() {
        return prices;
    }

    public void setPrices(ArrayList<Price> prices) {
        this.prices = prices;
    }

    public double getPrice() {
        return price;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getPhone() {
        return phone;
    }

    public String getServiceScore() {
        return serviceScore;
    }

    public String getPositiveCommentRate() {
        return positiveCommentRate;
    }

    public String getOrderTakingRate() {
        return orderTakingRate;
    }

    public int getOrderTakingCount() {
        return orderTakingCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Comment getLastComment() {
        return lastComment;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isCanChooseTechnician() {
        return canChooseTechnician;
    }

    public boolean isInDistanceScope() {
        return inDistanceScope;
    }

    public boolean isAllowDirectCall() {
        return allowDirectCall;
    }

    public boolean isHasCompanyImgs() {
        return hasCompanyImgs;
    }

    public boolean isMarket() {
        return market;
    }

    public void setMarket(boolean market) {
        this.market = market;
    }

    public int getSupportAppointment() {
        return supportAppointment;
    }

    public double getAppointmentMinBill() {
        return appointmentMinBill;
    }

    public String getAppointmentTips() {
        return appointmentTips;
    }

    public int getTechnicianNum() {
        return technicianNum;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public long getNextAppointTime() {
        return nextAppointTime;
    }

    public void setNextAppointTime(long nextAppointTime) {
        this.nextAppointTime = nextAppointTime;
    }

    public double getAheadHours() {
        return aheadHours;
    }

    public void setAheadHours(double aheadHours) {
        this.aheadHours = aheadHours;
    }

    public String getAvailableDays() {
        return availableDays;
    }

    public void setAvailableDays(String availableDays) {
        this.availableDays = availableDays;
    }

    public long getStartVacationTime() {
        return startVacationTime;
    }

    public void setStartVacationTime(long startVacationTime) {
        this.startVacationTime = startVacationTime;
    }

    public long getEndVacationTime() {
        return endVacationTime;
    }

    public void setEndVacationTime(long endVacationTime) {
        this.endVacationTime = endVacationTime;
    }

    public double getMinBuyPrice() {
        return minBuyPrice;
    }

    public void setMinBuyPrice(double minBuyPrice) {
        this.minBuyPrice = minBuyPrice;
    }

    public double getFixFee() {
        return fixFee;
    }

    public void setFixFee(double fixFee) {
        this.fixFee = fixFee;
    }

    public double getNoFixFeePrice() {
        return noFixFeePrice;
    }

    public void setNoFixFeePrice(double noFixFeePrice) {
        this.noFixFeePrice = noFixFeePrice;
    }

    public void setOnlinePay(int onlinePay) {
        this.onlinePay = onlinePay;
    }

    public void setReserveMoneyPercent(int reserveMoneyPercent) {
        this.reserveMoneyPercent = reserveMoneyPercent;
    }

    public int getIsManyItems() {
        return isManyItems;
    }

    public void setIsManyItems(int isManyItems) {
        this.isManyItems = isManyItems;
    }

    public String getOrderingNotice() {
        return orderingNotice;
    }

    public String getCoverArea() {
        return coverArea;
    }

    public int getH5enable() {
        return h5enable;
    }

    public String getH5url() {
        return h5url;
    }

    public int getInService() {
        return inService;
    }

    public int getState() {
        return state;
    }

    public ArrayList<SubCategories> getSubCategories() {
        return subCategories;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public Guarantee getGuarantee() {
        return guarantee;
    }

    public void setMinBuyNum(String minBuyNum) {
        this.minBuyNum = minBuyNum;
    }

    public void setPriceId(String priceId) {
        this.priceId = priceId;
    }
}
