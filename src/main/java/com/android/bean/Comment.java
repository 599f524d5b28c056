/*
 * Holds one comment with its author, rating, pictures, like and reply state, and the service and
 * order it belongs to. Only star, comment, imgPath, like, likeNum and commentNum have setters, so
 * these are the fields a screen may change in place, for example after the user likes or replies;
 * everything else stays as parsed.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A comment on a service or order; imgPath/imgThumbPath are comma-joined picture URLs.
 */
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String nick;
    private String iconUrl;
    private String vip;
    /**
     * An int; this class neither limits nor checks its range.
     */
    private int star;
    private long createtime;
    private String comment;
    /**
     * imgThumbPath has no setter, so only imgPath follows a local edit; the thumbnails stay as
     * parsed.
     */
    private String imgPath;
    private String imgThumbPath;
    private boolean like;
    private int likeNum;
    private int commentNum;
    private boolean commented;
    private String replyComment;
    private boolean myComment;
    private boolean hasOrder;
    private boolean anonymous;
    private String city;
    private String area;
    private String firstPriceName;
    private String name;
    private String serviceId;
    private String serviceTitle;
    private String orderId;

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getVip() {
        return vip;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public long getCreatetime() {
        return createtime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgThumbPath() {
        return imgThumbPath;
    }

    public boolean isLike() {
        return like;
    }

    /**
     * setLike does not touch likeNum; a caller toggling a like must change the count itself
     * through setLikeNum, for example 12 to 13 on a like.
     */
    public void setLike(boolean like) {
        this.like = like;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    /**
     * Stored apart from replyComment and commented; setting the count changes neither.
     */
    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public boolean isCommented() {
        return commented;
    }

    public String getReplyComment() {
        return replyComment;
    }

    public boolean isMyComment() {
        return myComment;
    }

    public boolean getHasOrder() {
        return hasOrder;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getFirstPriceName() {
        return firstPriceName;
    }

    public String getName() {
        return name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public String getOrderId() {
        return orderId;
    }
}
