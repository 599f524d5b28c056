/*
 * Holds app-wide settings: share texts and links, feature switches, lists of reason strings,
 * banner and start-screen entries, flag colours and version-upgrade information. Each field has a
 * plain setter and getter with no checks. The nested classes describe list elements and a second
 * share payload. A few accessors do not match their field names: the banner pair reads and writes
 * banners2, and setLatestVersion is overloaded so that a boolean sets isLatestVersion while a
 * String sets latestVersion.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.List;

public class Config implements Serializable {
    /**
     * The explicit UID keeps older serialized Config objects readable after compatible field
     * additions; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 7912118758322384941L;

    /**
     * systemId : 1
     */

    private String systemId;

    /**
     * The top-level share fields are each null until their setter runs.
     */
    private String shareContent;
    private String shareTitle;
    private String shareIcon;
    private String shareUrl;

    /**
     * A String rather than a boolean, so callers compare its text; it is null until set.
     */
    private String direct_booking;
    /**
     * show_kaidian_tip : false
     */

    private boolean show_kaidian_tip;

    /**
     * msg_model : ["H5","estimate","order"]
     */

    private List<String> msg_model;

    /**
     * A separate set of share fields that mirrors the top-level ones and adds button and full
     * images. It is null until set, so check it before reading.
     */
    private SharedOrder2DataEntity sharedOrder2Data;
    /**
     * "shareOrder":true,
     */
    private boolean shareOrder;
    /**
     * Set independently of shareOrder and of sharedOrder2Data; the class does not require the data
     * to exist when this flag is true.
     */
    private boolean shareOrder2;
    /**
     * Null until set. Getters return the list itself, so a change made through one alters this
     * Config.
     */
    private List<String> price_units;
    /**
     * "open_comment": true
     */
    private boolean open_comment;


    /**
     * Entries are FlagsEntity objects, whose flag and color values are Strings such as the "0"
     * shown in their notes.
     */
    private List<FlagsEntity> flags;

    private boolean register_needs_phone; // 注册登陆是否需要输入手机号码.
    private boolean show_new_order_phone;

    /**
     * The four reason lists are separate fields with separate accessors, and any of them reads as
     * null if never set, so check before showing.
     */
    private List<String> reject_serv_reasons;
    private List<String> refund_reject_reasons;
    private List<String> refund_apply_reasons;
    private List<String> reject_reasons;

    private boolean show_start_screen;
    /**
     * Read together with show_start_screen, but the class does not tie the list to the switch, so
     * a list may be present while the switch is false.
     */
    private List<Start_screensEntity> start_screens;
    private List<Serv_flagsEntity> serv_flags;
    private boolean show_banner2;
    /**
     * Reached only through setBanners and getBanners; no accessor carries the banners2 name.
     */
    private List<Banner> banners2;

    private boolean popup_coupon; //是否显示弹出窗.

    /**
     * An int, not a boolean like the other switches, so it can hold values other than 0 and 1; it
     * defaults to 0.
     */
    private int show_im_read;

    private boolean isLatestVersion;//版本是否是最新
    private String latestVersion;//如果是最新版本，是否要更新用这个判断
    private boolean forceUpgrade;//是否需要强制更新
    private String upgradeContent;//更新url

    /**
     * Explicitly initialised to false, the same value a boolean field gets by default.
     */
    private boolean personal_recommend = false;


    public void setOpen_comment(boolean open_comment) {
        this.open_comment = open_comment;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setShareOrder(boolean shareOrder) {
        this.shareOrder = shareOrder;
    }

    public void setPrice_units(List<String> price_units) {
        this.price_units = price_units;
    }

    public void setFlags(List<FlagsEntity> flags) {
        this.flags = flags;
    }

    public void setRegister_needs_phone(boolean register_needs_phone) {
        this.register_needs_phone = register_needs_phone;
    }

    public void setReject_serv_reasons(List<String> reject_serv_reasons) {
        this.reject_serv_reasons = reject_serv_reasons;
    }

    public void setRefund_apply_reasons(List<String> refund_apply_reasons) {
        this.refund_apply_reasons = refund_apply_reasons;
    }

    public void setRefund_reject_reasons(List<String> refund_reject_reasons) {
        this.refund_reject_reasons = refund_reject_reasons;
    }

    public void setReject_reasons(List<String> reject_reasons) {
        this.reject_reasons = reject_reasons;
    }

    public void setBanners(List<Banner> banners) {
        this.banners2 = banners;
    }

    public void setShow_start_screen(boolean show_start_screen) {
        this.show_start_screen = show_start_screen;
    }

    public void setStart_screens(List<Start_screensEntity> start_screens) {
        this.start_screens = start_screens;
    }

    public void setServ_flags(List<Serv_flagsEntity> serv_flags) {
        this.serv_flags = serv_flags;
    }

    public void setShow_banner2(boolean show_banner2) {
        this.show_banner2 = show_banner2;
    }

    public void setShow_kaidian_tip(boolean show_kaidian_tip) {
        this.show_kaidian_tip = show_kaidian_tip;
    }

    public void setShow_new_order_phone(boolean show_new_order_phone) {
        this.show_new_order_phone = show_new_order_phone;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public void setShareIcon(String shareIcon) {
        this.shareIcon = shareIcon;
    }

    public void setMsg_model(List<String> msg_model) {
        this.msg_model = msg_model;
    }


    /**
     * Declared among the accessors rather than with the other fields; it behaves like any other
     * switch and defaults to false.
     */
    private boolean showBubble;

    public void setShowBubble(boolean showBubble) {
        this.showBubble = showBubble;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }


    public void setSharedOrder2Data(SharedOrder2DataEntity sharedOrder2Data) {
        this.sharedOrder2Data = sharedOrder2Data;
    }

    public void setShareOrder2(boolean shareOrder2) {
        this.shareOrder2 = shareOrder2;
    }

    public boolean isOpen_comment() {
        return open_comment;
    }

    public String getSystemId() {
        return systemId;
    }

    public boolean isShareOrder() {
        return shareOrder;
    }

    public List<String> getPrice_units() {
        return price_units;
    }

    public List<FlagsEntity> getFlags() {
        return flags;
    }

    public boolean isRegister_needs_phone() {
        return register_needs_phone;
    }

    public List<String> getReject_serv_reasons() {
        return reject_serv_reasons;
    }

    public List<String> getRefund_reject_reasons() {
        return refund_reject_reasons;
    }

    public List<String> getRefund_apply_reasons() {
        return refund_apply_reasons;
    }

    public List<String> getReject_reasons() {
        return reject_reasons;
    }

    public List<Banner> getBanners() {
        return banners2;
    }

    public boolean isShow_start_screen() {
        return show_start_screen;
    }

    public List<Start_screensEntity> getStart_screens() {
        return start_screens;
    }

    public List<Serv_flagsEntity> getServ_flags() {
        return serv_flags;
    }

    public boolean isShow_banner2() {
        return show_banner2;
    }

    public boolean isShow_kaidian_tip() {
        return show_kaidian_tip;
    }

    public boolean isShow_new_order_phone() {
        return show_new_order_phone;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareIcon() {
        return shareIcon;
    }

    public List<String> getMsg_model() {
        return msg_model;
    }

    public boolean isShowBubble() {
        return showBubble;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public SharedOrder2DataEntity getSharedOrder2Data() {
        return sharedOrder2Data;
    }

    public boolean isShareOrder2() {
        return shareOrder2;
    }

    public boolean isPopup_coupon() {
        return popup_coupon;
    }

    public void setPopup_coupon(boolean popup_coupon) {
        this.popup_coupon = popup_coupon;
    }

    public int getShow_im_read() {
        return show_im_read;
    }

    public void setShow_im_read(int show_im_read) {
        this.show_im_read = show_im_read;
    }

    /**
     * Reads the boolean field; the String with the same accessor name is read by getLatestVersion.
     */
    public boolean isLatestVersion() {
        return isLatestVersion;
    }

    /**
     * Overload resolution by argument type picks this method for a boolean, as in
     * setLatestVersion(true), while a String argument goes to the version below.
     */
    public void setLatestVersion(boolean latestVersion) {
        this.isLatestVersion = latestVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Sets only the String field; the boolean flag keeps its previous value.
     */
    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getUpgradeContent() {
        return upgradeContent;
    }

    public void setUpgradeContent(String upgradeContent) {
        this.upgradeContent = upgradeContent;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public boolean isPersonal_recommend() {
        return personal_recommend;
    }

    public void setPersonal_recommend(boolean personal_recommend) {
        this.personal_recommend = personal_recommend;
    }

    public String getDirect_booking() {
        return direct_booking;
    }

    public void setDirect_booking(String direct_booking) {
        this.direct_booking = direct_booking;
    }

    /**
     * A non-static inner class, so creating one needs a Config instance. Like the other inner
     * classes, it implements Serializable.
     */
    public class FlagsEntity implements Serializable {
        /**
         * flag : 0
         * color : 0
         */

        private String flag;
        private String color;

        /**
         * Stores the text as given; flag and color are not checked against any set of values.
         */
        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getFlag() {
            return flag;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Unlike the other nested classes, this one declares a serialVersionUID. The others get one
     * computed from their structure, so adding a field to them changes that value and breaks
     * reading copies serialized before the change.
     */
    public class Start_screensEntity implements Serializable {


        /**
         * type : 3
         * platform : 0
         * target : 1
         */

        private static final long serialVersionUID = 6545468147078236158L;
        /**
         * type, platform and target are Strings such as the "3", "0" and "1" in the notes above;
         * their meaning is set by the code that reads them.
         */
        private String imgUrl;
        private String type;
        private String platform;
        private String target;

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getType() {
            return type;
        }

        public String getPlatform() {
            return platform;
        }

        public String getTarget() {
            return target;
        }
    }

    /**
     * Same shape as FlagsEntity, and this one also implements Serializable.
     */
    public class Serv_flagsEntity implements Serializable {
        /**
         * flag : 3
         * color : 0
         */

        private String flag;
        private String color;

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getFlag() {
            return flag;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Instances keep a hidden reference to their enclosing Config, so one must be created through
     * a Config, for example config.new SharedOrder2DataEntity().
     */
    public class SharedOrder2DataEntity implements Serializable {
        private String shareContent;
        private String shareTitle;
        private String shareIcon;
        private String shareUrl;
        private String shareButtonImg; //分享的button的图标.
        private String shareImg; //整个图一起的.

        public void setShareContent(String shareContent) {
            this.shareContent = shareContent;
        }

        public void setShareTitle(String shareTitle) {
            this.shareTitle = shareTitle;
        }

        public void setShareIcon(String shareIcon) {
            this.shareIcon = shareIcon;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }

        public void setShareButtonImg(String shareButtonImg) {
            this.shareButtonImg = shareButtonImg;
        }

        public void setShareImg(String shareImg) {
            this.shareImg = shareImg;
        }

        public String getShareContent() {
            return shareContent;
        }

        public String getShareTitle() {
            return shareTitle;
        }

        public String getShareIcon() {
            return shareIcon;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getShareButtonImg() {
            return shareButtonImg;
        }

        /**
         * Returns the stored value or null; no fallback to shareIcon or to the top-level share
         * fields is applied.
         */
        public String getShareImg() {
            return shareImg;
        }
    }
}
