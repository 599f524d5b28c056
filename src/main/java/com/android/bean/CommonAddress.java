/*
 * Wraps a list of saved address entries, each with a contact name, phone, city, area, street,
 * address text, a location object and an id. Item equality is decided by id alone. Most text
 * getters turn missing values into empty strings as they read them, writing the empty string back
 * into the field.
 */
package com.android.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class CommonAddress implements Serializable {
    private static final long serialVersionUID = 6702155882493478046L;
    /**
     * Null until setItems is called; the list is stored and returned by reference.
     */
    private ArrayList<CommonAddressItem> items;

    public ArrayList<CommonAddressItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<CommonAddressItem> items) {
        this.items = items;
    }

    /**
     * As a non-static inner class, each item keeps a reference to its enclosing CommonAddress, and
     * serializing an item writes that enclosing object as well.
     */
    public class CommonAddressItem implements Serializable{
        private static final long serialVersionUID = 6582716700960913448L;
        private String name;
        private String phone;
        private String city;
        private String addr;
        private String street;
        private String area;
        private AddrResult.ResultEntity.LocationEntity location;
        private String id;
        private String addrName;

        @Override
        public boolean equals(Object o) {
            // Two items with the same id are equal whatever their other fields hold, and
            // TextUtils.equals also treats two null ids as equal. Any other object falls back to
            // identity comparison.
            if(o instanceof CommonAddressItem){
                return TextUtils.equals(((CommonAddressItem) o).getId(),id);
            }
            return super.equals(o);
        }

        public String getName() {
            // A field holding null or the text "null" is overwritten with "" on the first read, so
            // later reads and serialization see "". For example, setName(null) followed by
            // getName() yields "".
            if(name==null||"null".equals(name)){
                name = "";
            }
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            if(phone==null||"null".equals(phone)){
                phone = "";
            }
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getCity() {
            if(city==null||"null".equals(city)){
                city = "";
            }
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getAddr() {
            if(addr==null||"null".equals(addr)){
                addr = "";
            }
            return addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public String getStreet() {
            if(street==null||"null".equals(street)){
                street = "";
            }
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public AddrResult.ResultEntity.LocationEntity getLocation() {
            return location;
        }

        public void setLocation(AddrResult.ResultEntity.LocationEntity location) {
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Unlike the text getters above, addrName, id and location are returned as stored, so they
         * can still be null.
         */
        public String getAddrName() {
            return addrName;
        }

        public void setAddrName(String addrName) {
            this.addrName = addrName;
        }

        public String getArea() {
            if(area==null||"null".equals(area)){
                area = "";
            }
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }
    }
}
