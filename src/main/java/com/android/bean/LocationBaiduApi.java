/*
 * Mirrors the nested shape of a Baidu reverse-geocoding reply: a result that holds one address
 * component and a list of points of interest. Every nested type is a static, serializable class,
 * so the whole tree can be passed as a single Serializable value. Only PoisEntity has setters
 * (name, addr, province, city, district, street). This lets code build a list entry by hand or
 * copy address parts from the address component onto it.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Baidu reverse-geocoding answer (filled by Gson).
 */
public class LocationBaiduApi implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null until filled, so a reply without a result member leaves getResult returning null.
     */
    private ResultEntity result;

    public ResultEntity getResult() {
        return result;
    }

    public static class ResultEntity implements Serializable {
        private static final long serialVersionUID = 1L;
        private AddressComponentEntity addressComponent;
        /**
         * Null until filled; nothing here creates or sorts the list.
         */
        private List<PoisEntity> pois;

        public AddressComponentEntity getAddressComponent() {
            return addressComponent;
        }

        public List<PoisEntity> getPois() {
            return pois;
        }

        /**
         * Read-only administrative parts of the resolved address. These are the values a caller
         * can copy into a PoisEntity through its setters.
         */
        public static class AddressComponentEntity implements Serializable {
            private static final long serialVersionUID = 1L;
            private String province;
            private String city;
            private String district;
            private String street;

            public String getProvince() {
                return province;
            }

            public String getCity() {
                return city;
            }

            public String getDistrict() {
                return district;
            }

            public String getStreet() {
                return street;
            }
        }

        public static class PointEntity implements Serializable {
            private static final long serialVersionUID = 1L;
            /**
             * Both read 0.0 when absent, which cannot be told apart from a real zero coordinate.
             */
            private double x;
            private double y;

            public double getX() {
                return x;
            }

            public double getY() {
                return y;
            }
        }

        /**
         * A point of interest; point is Baidu's {x, y}, null for the app's own default item.
         */
        public static class PoisEntity implements Serializable {
            private static final long serialVersionUID = 1L;
            private String name;
            private String addr;
            /**
             * No setter exists, so any entry built in code keeps point null. getPoint must be
             * checked before reading x or y.
             */
            private PointEntity point;
            private String province;
            private String city;
            private String district;
            private String street;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAddr() {
                return addr;
            }

            public void setAddr(String addr) {
                this.addr = addr;
            }

            public PointEntity getPoint() {
                return point;
            }

            public String getCity() {
                return city;
            }

            public String getDistrict() {
                return district;
            }

            public void setProvince(String province) {
                this.province = province;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public void setDistrict(String district) {
                this.district = district;
            }

            public void setStreet(String street) {
                this.street = street;
            }
        }
    }
}
