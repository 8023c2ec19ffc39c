package com.obsalin.watch2.Iflytek.Model.AfterSale;

import java.io.Serializable;

/**
 * 快递地址: the sender or receiver of a repair order (contact name and phone, province, city,
 * county and street). Passed in Intent extras ("INTENT_KEY_ADDRESS_INFO").
 *
 * Every value is "" rather than null, so the address parts can be joined for display as they are.
 */
public class ExpressDeliveryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userName = "";
    private String userPhone = "";
    private String province = "";
    private String city = "";
    private String county = "";
    /**
     * The rest of the address below the county: street, building, room.
     */
    private String street = "";

    /**
     * An empty address.
     */
    public ExpressDeliveryInfo() {
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = orEmpty(userName);
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = orEmpty(userPhone);
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = orEmpty(province);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = orEmpty(city);
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = orEmpty(county);
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = orEmpty(street);
    }
}
