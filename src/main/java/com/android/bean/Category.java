/*
 * A category's id, name and icon URL, read-only through getters, with its tags as an inner class.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A service category.
 */
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String iconUrl2;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl2() {
        return iconUrl2;
    }

    /**
     * A category tag; an inner class, so new ones need a Category (cate.new TagsInfo()).
     */
    public class TagsInfo implements Serializable {
        /**
         * Being an inner class, each TagsInfo holds a reference to its Category, so serializing a
         * tag writes that Category too; both are Serializable, so this works.
         */
        private static final long serialVersionUID = 1L;
        private int cateId;
        private String name;
        private String alias;

        public int getCateId() {
            return cateId;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * The alias is the only tag field that can change after creation.
         */
        public void setAlias(String alias) {
            this.alias = alias;
        }
    }
}
