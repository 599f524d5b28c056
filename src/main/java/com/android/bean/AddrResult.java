/*
 * Carries a place-suggestion reply as plain fields with getters only, so it is filled by
 * reflection and read-only afterwards.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Baidu place-suggestion answer (filled by Gson); message is "ok" on success.
 */
public class AddrResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String message;
    /**
     * Null when the reply has no result array; check it before iterating.
     */
    private ArrayList<ResultEntity> result;

    public String getMessage() {
        return message;
    }

    public ArrayList<ResultEntity> getResult() {
        return result;
    }

    /**
     * One suggested place; static nested, so it can be created without an enclosing AddrResult.
     */
    public static class ResultEntity implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private String city;
        private String district;
        private LocationEntity location;

        public String getName() {
            return name;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
        }

        public LocationEntity getLocation() {
            return location;
        }

        public static class LocationEntity implements Serializable {
            private static final long serialVersionUID = 1L;
            private double lat;
            private double lng;
        }
    }
}
