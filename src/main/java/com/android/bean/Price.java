/*
 * Holds one purchasable item, goods or a service with its price, as a Serializable bean made
 * mostly of plain getter and setter pairs. Several values can arrive under two spellings
 * (id/priceId, picUrl/pic_url, priceUnit/price_unit/unit). Their getters fall back from one field
 * to the other, so an object filled under either spelling reads the same. Equality compares only
 * the resolved id. The purchase limit comes from limit overriding limitNum, and sold-out status
 * comes from stockNum. The tiered prices in tariffs are created on first read.
 */
package com.android.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 技师/商品/服务 一一对应
 */
public class Price implements Serializable {
    /**
     * Kept at 1 so that streams written before compatible field additions or removals still
     * deserialize into this class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Set separately from priceId. getId and getPriceId each fall back to the other, so an object
     * filled through only one of the two still answers both.
     */
    private String id;
    private String priceId;// 和id同样的
    /**
     * Last fallback of getPriceUnit, reached only when priceUnit and price_unit are both null.
     */
    private String unit; // 单位
    /**
     * Second choice in getPriceUnit. getPrice_unit returns it first and otherwise goes through
     * getPriceUnit.
     */
    private String price_unit;
    /**
     * Paired with picUrl: getPic_url prefers this field, getPicUrl prefers picUrl, and each falls
     * back to the other when its own field is null.
     */
    private String pic_url; // 图片
    private String name;
    private String groupId;

    private String extraNote;

    /**
     * 购物车的第一单优惠价
     */
    private double cartFirstPrice;

    private double price;// 价格
    private double appendPrice;// 追加价
    private double originalPrice;
    private String priceUnit;// 计价单位
    private String description;// 描述
    private String minBuyNum;// 最小购买数量
    private String picUrl;

    private int picUrlWidth;// 图片宽度
    private int picUrlHeight;// 图片高度

    /**
     * Starts as true, so a newly constructed item counts as checked until setChecked(false) is
     * called.
     */
    private boolean isChecked = true; // 是否被勾选，仅仅是购物车商品的属性
    private String categoryId;
    private String categoryName;
    private int quantity;// 购物车商品数量
    /**
     * Independent of the int isDiscount: isHasDiscount returns this boolean, while isDiscount()
     * tests the int.
     */
    private boolean hasDiscount;// 显示折扣信息

    /**
     * Separate from limitNum and limit; neither getLimitNum nor isLimit reads it.
     */
    private int limitNumber;// 套餐内限购
    private String spec;// 规格
    /**
     * Not read by isSoldOut, which checks stockNum instead; the two are set independently.
     */
    private int stock;// 库存
    private String serviceId;
    private int isMain;// 是否是主要服务

    private String originalPicUrl;
    private int seq;
    /**
     * 结算预付款
     */
    private double jiesuanPrice;
    private String catId;
    private String catName;
    private String eventId;

    /**
     * The stock count that isSoldOut tests: 0 or any negative value means sold out.
     */
    private int stockNum;
    private int isDiscount;// 折扣标志--1表示打折
    private int limitNum;// 是否限购（非0表示限购）
    /**
     * Has a setter but no getter of its own. Whenever it is not -1, getLimitNum returns it in
     * place of limitNum, and isLimit also copies it into limitNum.
     */
    private int limit = -1;// 是否限时购（ -1的话，就走LimitNum的判断)
    private String libid;
    /**
     * Pc 客户端的类目ID
     */
    private String rootcategoryid;
    /**
     * Pc 客户端的类目Name
     */
    private String rootcategoryname;
    /**
     * 采购价格
     */
    private double purchasePrice;

    private int inService;
    private GoodsCategory.SubCategory subCategory;
    private int salesNum;// 销售量，也可表明最近购买人数
    private String serviceTitle;
    private boolean isMarket;

    private String positiveCommentRate;

    private String orderTakingRate;

    private ArrayList<String> tagIcons;

    private boolean inDistanceScope;
    private boolean canChooseTechnician;
    private Promotion promotion;
    private double aheadHours;
    private String serviceTime;
    /**
     * 是否是常去列表（客户端本地数据）
     */
    private boolean favorite;
    /**
     * Both lists use the entry type that Promotion keeps for its reductions. Each is stored and
     * returned as the same list object passed to its setter.
     */
    private List<Promotion.TotalReduceEntity> firstPromotions;
    private List<Promotion.TotalReduceEntity> totalPromotions;
    /**
     * Int flag kept apart from the boolean canChooseTechnician; neither setter updates the other.
     */
    private int isCanChooseTechnician;
    private boolean recommend;
    /**
     * 第三方服务ID
     */
    private String thirdId;
    private String notice;
    /**
     * 最快可预约时间
     */

    private String fastestDay;
    /**
     * 是否支持预约
     * 0表示不支持 1表示支持
     */
    private int supportAppointment;
    /**
     * 预约的最低消费
     */
    private double appointmentMinBill;

    private String promotionMsg;
    private String promotionLinkTitle;
    private String promotionLinkUrl;
    private String priceType;
    private String priceTypeView;

    /**
     * 视频相关
     */
    private String vdUrl;
    private String vdImg;
    private int vdLen; // 视频时长
    /**
     * Set on its own; nothing here derives it from vdUrl or vdLen.
     */
    private boolean hasVideo;


    /**
     * 活动开始时间
     */
    private String eventStartTime;

    /**
     * 活动倒计时
     */
    private String remainingTime;

    private double promotionPrice;

    /**
     * 是否有活动
     */
    private boolean hasEvent;

    /**
     * 过期时间
     */
    private long expiredTime;

    /**
     * 禁止打折提示语
     */
    private ArrayList<String> promotions;
    /**
     * 商品满减活动提示自定义标签
     */
    private String customTags;

    /**
     * 商品阶梯
     */
    private ArrayList<Price> tariffs;
    /**
     * 是否需要进入购物车直接选择
     */
    private boolean quick;

    /**
     * 是否用新的Sku规格，0：不用，1：用
     */
    private int useSku;

    /**
     * 用于显示feed流售价
     */
    private double skuPrice;

    /**
     * SKU名字
     */
    private String skuName;

    /**
     * 使用新的SKU价格的单位
     */
    private String skuUnit;


    /**
     * Two prices are equal when their resolved ids (getId, which falls back to priceId) match
     * under TextUtils.equals, and every other field is ignored. TextUtils.equals treats two nulls
     * as equal, so two items with neither id nor priceId compare equal. Example: one object with
     * id "7" equals another that has only priceId "7".
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Price) {
            Price price = (Price) obj;
            return TextUtils.equals(price.getId(), getId());
        }
        return false;
    }

    /**
     * Returns id, or priceId when id is null; the result is null only when both are null.
     */
    public String getId() {
        return (id == null ? priceId : id);
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Mirror of getId with the order reversed, priceId first and then id. The two getters differ
     * only when both fields hold different non-null values.
     */
    public String getPriceId() {
        return (priceId == null ? id : priceId);
    }

    public void setPriceId(String priceId) {
        this.priceId = priceId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Falls back to getPriceUnit, whose chain is priceUnit, then price_unit, then unit. Because
     * price_unit is null on this path, that means priceUnit, else unit. There is no recursion,
     * since getPriceUnit reads the fields directly and does not call back here.
     */
    public String getPrice_unit() {
        return (price_unit == null ? getPriceUnit() : price_unit);
    }

    public void setPrice_unit(String price_unit) {
        this.price_unit = price_unit;
    }

    public String getPic_url() {
        return (pic_url == null ? picUrl : pic_url);
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getExtraNote() {
        return extraNote;
    }

    public void setExtraNote(String extraNote) {
        this.extraNote = extraNote;
    }

    public double getCartFirstPrice() {
        return cartFirstPrice;
    }

    public void setCartFirstPrice(double cartFirstPrice) {
        this.cartFirstPrice = cartFirstPrice;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getAppendPrice() {
        return appendPrice;
    }

    public void setAppendPrice(double appendPrice) {
        this.appendPrice = appendPrice;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    /**
     * Returns the first non-null of priceUnit, price_unit and unit. Example: priceUnit null,
     * price_unit "box" and unit "item" give "box". With price_unit also null the result is "item",
     * and with all three null it is null.
     */
    public String getPriceUnit() {
        return (priceUnit == null ? price_unit == null ? unit : price_unit
                : priceUnit);
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMinBuyNum() {
        return minBuyNum;
    }

    public void setMinBuyNum(String minBuyNum) {
        this.minBuyNum = minBuyNum;
    }

    public String getPicUrl() {
        return (picUrl == null ? pic_url : picUrl);
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getPicUrlWidth() {
        return picUrlWidth;
    }

    public void setPicUrlWidth(int picUrlWidth) {
        this.picUrlWidth = picUrlWidth;
    }

    public int getPicUrlHeight() {
        return picUrlHeight;
    }

    public void setPicUrlHeight(int picUrlHeight) {
        this.picUrlHeight = picUrlHeight;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isHasDiscount() {
        return hasDiscount;
    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public int getLimitNumber() {
        return limitNumber;
    }

    public void setLimitNumber(int limitNumber) {
        this.limitNumber = limitNumber;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public int getIsMain() {
        return isMain;
    }

    public void setIsMain(int isMain) {
        this.isMain = isMain;
    }

    public String getOriginalPicUrl() {
        return originalPicUrl;
    }

    public void setOriginalPicUrl(String originalPicUrl) {
        this.originalPicUrl = originalPicUrl;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public double getJiesuanPrice() {
        return jiesuanPrice;
    }

    public void setJiesuanPrice(double jiesuanPrice) {
        this.jiesuanPrice = jiesuanPrice;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getStockNum() {
        return stockNum;
    }

    public void setStockNum(int stockNum) {
        this.stockNum = stockNum;
    }

    public int getIsDiscount() {
        return isDiscount;
    }

    public void setIsDiscount(int isDiscount) {
        this.isDiscount = isDiscount;
    }

    /**
     * Returns limit when it is anything other than -1, else the stored limitNum. Example: limit 3
     * with limitNum 0 gives 3, while limit at its default -1 with limitNum 5 gives 5. Unlike
     * isLimit, this leaves limitNum unchanged.
     */
    public int getLimitNum() {
        return limit != -1 ? limit : limitNum;
    }

    /**
     * While limit is not -1, the value set here is not seen through getLimitNum or isLimit, and
     * the next isLimit call overwrites it with limit.
     */
    public void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
    }

    public String getLibid() {
        return libid;
    }

    public void setLibid(String libid) {
        this.libid = libid;
    }

    public String getRootcategoryid() {
        return rootcategoryid;
    }

    public void setRootcategoryid(String rootcategoryid) {
        this.rootcategoryid = rootcategoryid;
    }

    public String getRootcategoryname() {
        return rootcategoryname;
    }

    public void setRootcategoryname(String rootcategoryname) {
        this.rootcategoryname = rootcategoryname;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public int getInService() {
        return inService;
    }

    public void setInService(int inService) {
        this.inService = inService;
    }

    public GoodsCategory.SubCategory getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(GoodsCategory.SubCategory subCategory) {
        this.subCategory = subCategory;
    }

    /**
     * Reads stockNum only, not stock. Zero or less means sold out, so an item whose stockNum was
     * never set reports sold out.
     */
    public boolean isSoldOut() {
        return stockNum <= 0;
    }

    /**
     * True only for the exact value 1; 0, 2 or any other int reads as not discounted. The int
     * field and this method share the name isDiscount, which Java keeps apart, and getIsDiscount
     * returns the raw int.
     */
    public boolean isDiscount() {
        return isDiscount == 1;
    }

    /**
     * Resolves the limit the same way as getLimitNum, but also writes limit into limitNum. After
     * this call limitNum keeps that value even if limit is later reset to -1. Any non-zero result
     * counts as limited. Example: limit 0 with limitNum 5 sets limitNum to 0 and returns false.
     */
    public boolean isLimit() {
        if (limit != -1) {
            limitNum = limit;
        }
        return limitNum != 0;
    }

    /**
     * Setting -1 hands control back to limitNum, but limitNum then holds whatever an earlier
     * isLimit call copied into it.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSalesNum() {
        return salesNum;
    }

    public void setSalesNum(int salesNum) {
        this.salesNum = salesNum;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    public boolean isMarket() {
        return isMarket;
    }

    public void setMarket(boolean isMarket) {
        this.isMarket = isMarket;
    }

    public String getPositiveCommentRate() {
        return positiveCommentRate;
    }

    public void setPositiveCommentRate(String positiveCommentRate) {
        this.positiveCommentRate = positiveCommentRate;
    }

    public String getOrderTakingRate() {
        return orderTakingRate;
    }

    public void setOrderTakingRate(String orderTakingRate) {
        this.orderTakingRate = orderTakingRate;
    }

    public ArrayList<String> getTagIcons() {
        return tagIcons;
    }

    public void setTagIcons(ArrayList<String> tagIcons) {
        this.tagIcons = tagIcons;
    }

    public boolean isInDistanceScope() {
        return inDistanceScope;
    }

    public void setInDistanceScope(boolean inDistanceScope) {
        this.inDistanceScope = inDistanceScope;
    }

    public boolean isCanChooseTechnician() {
        return canChooseTechnician;
    }

    public void setCanChooseTechnician(boolean canChooseTechnician) {
        this.canChooseTechnician = canChooseTechnician;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public double getAheadHours() {
        return aheadHours;
    }

    public void setAheadHours(double aheadHours) {
        this.aheadHours = aheadHours;
    }

    public String getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(String serviceTime) {
        this.serviceTime = serviceTime;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public List<Promotion.TotalReduceEntity> getFirstPromotions() {
        return firstPromotions;
    }

    public void setFirstPromotions(List<Promotion.TotalReduceEntity> firstPromotions) {
        this.firstPromotions = firstPromotions;
    }

    public List<Promotion.TotalReduceEntity> getTotalPromotions() {
        return totalPromotions;
    }

    public void setTotalPromotions(List<Promotion.TotalReduceEntity> totalPromotions) {
        this.totalPromotions = totalPromotions;
    }

    public int getIsCanChooseTechnician() {
        return isCanChooseTechnician;
    }

    public void setIsCanChooseTechnician(int isCanChooseTechnician) {
        this.isCanChooseTechnician = isCanChooseTechnician;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getFastestDay() {
        return fastestDay;
    }

    public void setFastestDay(String fastestDay) {
        this.fastestDay = fastestDay;
    }

    public int getSupportAppointment() {
        return supportAppointment;
    }

    public void setSupportAppointment(int supportAppointment) {
        this.supportAppointment = supportAppointment;
    }

    public double getAppointmentMinBill() {
        return appointmentMinBill;
    }

    public void setAppointmentMinBill(double appointmentMinBill) {
        this.appointmentMinBill = appointmentMinBill;
    }

    public String getPromotionMsg() {
        return promotionMsg;
    }

    public void setPromotionMsg(String promotionMsg) {
        this.promotionMsg = promotionMsg;
    }

    public String getPromotionLinkTitle() {
        return promotionLinkTitle;
    }

    public void setPromotionLinkTitle(String promotionLinkTitle) {
        this.promotionLinkTitle = promotionLinkTitle;
    }

    public String getPromotionLinkUrl() {
        return promotionLinkUrl;
    }

    public void setPromotionLinkUrl(String promotionLinkUrl) {
        this.promotionLinkUrl = promotionLinkUrl;
    }

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public String getPriceTypeView() {
        return priceTypeView;
    }

    public void setPriceTypeView(String priceTypeView) {
        this.priceTypeView = priceTypeView;
    }

    public String getVdUrl() {
        return vdUrl;
    }

    public void setVdUrl(String vdUrl) {
        this.vdUrl = vdUrl;
    }

    public String getVdImg() {
        return vdImg;
    }

    public void setVdImg(String vdImg) {
        this.vdImg = vdImg;
    }

    public int getVdLen() {
        return vdLen;
    }

    public void setVdLen(int vdLen) {
        this.vdLen = vdLen;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public String getEventStartTime() {
        return eventStartTime;
    }

    public void setEventStartTime(String eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public String getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(String remainingTime) {
        this.remainingTime = remainingTime;
    }

    public double getPromotionPrice() {
        return promotionPrice;
    }

    public void setPromotionPrice(double promotionPrice) {
        this.promotionPrice = promotionPrice;
    }

    public boolean isHasEvent() {
        return hasEvent;
    }

    public void setHasEvent(boolean hasEvent) {
        this.hasEvent = hasEvent;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public ArrayList<String> getPromotions() {
        return promotions;
    }

    public void setPromotions(ArrayList<String> promotions) {
        this.promotions = promotions;
    }

    public String getCustomTags() {
        return customTags;
    }

    public void setCustomTags(String customTags) {
        this.customTags = customTags;
    }

    /**
     * Never returns null: a null field is replaced by a new empty list, which is stored, so
     * entries added to the returned list stay on this object. After setTariffs(null), the next
     * call creates a fresh empty list.
     */
    public ArrayList<Price> getTariffs() {
        if (tariffs == null) {
            tariffs = new ArrayList<Price>();
        }
        return tariffs;
    }

    public void setTariffs(ArrayList<Price> tariffs) {
        this.tariffs = tariffs;
    }

    public boolean isQuick() {
        return quick;
    }

    public void setQuick(boolean quick) {
        this.quick = quick;
    }

    public int getUseSku() {
        return useSku;
    }

    public void setUseSku(int useSku) {
        this.useSku = useSku;
    }

    public double getSkuPrice() {
        return skuPrice;
    }

    public void setSkuPrice(double skuPrice) {
        this.skuPrice = skuPrice;
    }

    public String getSkuName() {
        return skuName;
    }

    public void setSkuName(String skuName) {
        this.skuName = skuName;
    }

    /**
     * Falls back through getPriceUnit, so with skuUnit unset it yields priceUnit, then price_unit,
     * then unit.
     */
    public String getSkuUnit() {
        return (skuUnit == null ? getPriceUnit() : skuUnit);
    }

    public void setSkuUnit(String skuUnit) {
        this.skuUnit = skuUnit;
    }
}
