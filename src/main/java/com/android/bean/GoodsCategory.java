/*
 * Models a two-level category tree of a shop's goods: each category holds a list of SubCategory
 * entries, and both levels carry their own check flag. Nothing here links the two flags, so
 * checking a category leaves its subs unchanged; callers keep them consistent.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A goods category of a shop with its sub-categories; check is the selection.
 */
public class GoodsCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private List<SubCategory> sub;
    private boolean check;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubCategory> getSub() {
        return sub;
    }

    /**
     * Replaces the whole list reference; a null argument makes getSub return null.
     */
    public void setSub(List<SubCategory> sub) {
        this.sub = sub;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public static class SubCategory implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private String name;
        private boolean check;

        /**
         * Leaves id and name null; the two-argument constructor sets both.
         */
        public SubCategory() {
        }

        public SubCategory(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }
}
