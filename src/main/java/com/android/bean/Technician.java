/*
 * Carries one technician's profile, location, availability, rating and prices. Most fields have
 * only getters and are filled reflectively. favorite, serviceTitle, selected, listIndex and
 * techBitmap also have setters, so they are the values the app changes after loading. Numeric and
 * boolean fields read 0 or false when the data lacks them.
 */
package com.android.bean;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A technician; dwid and technicianId are both its id. techBitmap is transient (not serializable).
 */
public class Technician implements Serializable {
    /**
     * Java serialization of a Technician also writes lastComments and every Price in prices, so
     * Comment and Price must be Serializable too, or writeObject throws NotSerializableException.
     */
    private static final long serialVersionUID = 1L;
    private String dwid;
    private String technicianId;
    private String serviceId;
    private String name;
    private String sex;
    private String gender;
    private String age;
    private String nativePlace;
    private String workLength;
    private String level;
    private String phone;
    private String headPhoto;
    private String photoURL;
    private int photoVerifyScore;
    private int idCardStatus;
    private int healthVerify;
    private String qualifyVerify;
    private String tags;
    private String tag1;
    private String description;
    private double lastLat;
    private double lastLng;
    private long lastTime;
    private double distance;
    private String distanceView;
    private long nextAppointTime;
    private boolean todayIdle;
    private boolean todayCanAppointment;
    private boolean tomorrowCanAppointment;
    private String fastestDay;
    private boolean favorite;
    private double positiveCommentRate;
    private int commentNum;
    private int commentsCount;
    private Comment lastComments;
    /**
     * getPrices hands out this same list, so a caller that edits it changes the technician too; it
     * may also be null.
     */
    private ArrayList<Price> prices;
    private String serviceName;
    private String serviceTitle;
    private boolean selected;
    private int listIndex;
    /**
     * Bitmap is not Serializable, so this field is transient: serialization skips it, and a
     * deserialized copy holds null here until setTechBitmap is called again.
     */
    private transient Bitmap techBitmap;

    public String getDwid() {
        return dwid;
    }

    public String getTechnicianId() {
        return technicianId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public String getWorkLength() {
        return workLength;
    }

    public String getLevel() {
        return level;
    }

    public String getPhone() {
        return phone;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public int getPhotoVerifyScore() {
        return photoVerifyScore;
    }

    public int getIdCardStatus() {
        return idCardStatus;
    }

    public int getHealthVerify() {
        return healthVerify;
    }

    public String getQualifyVerify() {
        return qualifyVerify;
    }

    public String getTags() {
        return tags;
    }

    public String getTag1() {
        return tag1;
    }

    public String getDescription() {
        return description;
    }

    public double getLastLat() {
        return lastLat;
    }

    public double getLastLng() {
        return lastLng;
    }

    public long getLastTime() {
        return lastTime;
    }

    public double getDistance() {
        return distance;
    }

    public String getDistanceView() {
        return distanceView;
    }

    public long getNextAppointTime() {
        return nextAppointTime;
    }

    public boolean isTodayIdle() {
        return todayIdle;
    }

    public boolean isTodayCanAppointment() {
        return todayCanAppointment;
    }

    public boolean isTomorrowCanAppointment() {
        return tomorrowCanAppointment;
    }

    public String getFastestDay() {
        return fastestDay;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object; nothing here stores the favorite state anywhere else.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public double getPositiveCommentRate() {
        return positiveCommentRate;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public Comment getLastComments() {
        return lastComments;
    }

    public ArrayList<Price> getPrices() {
        return prices;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    /**
     * Overwrites serviceTitle, which otherwise comes from the data in the same way as serviceName.
     */
    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * selected and listIndex start as false and 0 on a new instance and change only through their
     * setters.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public Bitmap getTechBitmap() {
        return techBitmap;
    }

    /**
     * The bitmap's pixels stay in memory as long as this object holds them; passing null drops the
     * reference.
     */
    public void setTechBitmap(Bitmap techBitmap) {
        this.techBitmap = techBitmap;
    }
}
