/*
 * A category with its list of tags, plus a leftSelected flag that is screen state rather than
 * parsed data; only id and leftSelected can be changed, everything else is only read.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A category with its tags; leftSelected is the selection in the left list.
 */
public class CategoryTags implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    /**
     * Null when the source had no tags list.
     */
    private List<TagsEntity> tags;
    /**
     * Serialized with the rest of the object, so a CategoryTags passed on through an Intent or
     * Bundle keeps its selection.
     */
    private boolean leftSelected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<TagsEntity> getTags() {
        return tags;
    }

    public boolean isLeftSelected() {
        return leftSelected;
    }

    public void setLeftSelected(boolean leftSelected) {
        this.leftSelected = leftSelected;
    }

    /**
     * One tag; static nested, so unlike Category.TagsInfo it needs no enclosing object, and its
     * catId is a String rather than an int.
     */
    public static class TagsEntity implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private String name;
        private String catId;
        private String tagImgUrl;
        private String tagColorfulImgUrl;
        private boolean hasService;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCatId() {
            return catId;
        }

        public String getTagImgUrl() {
            return tagImgUrl;
        }

        public String getTagColorfulImgUrl() {
            return tagColorfulImgUrl;
        }

        public boolean isHasService() {
            return hasService;
        }
    }
}
