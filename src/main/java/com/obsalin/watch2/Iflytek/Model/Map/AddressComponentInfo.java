/*
 * Keeps the five address parts as non-null text. The JSON constructor reads each key through its
 * setter, and every setter passes the value through orEmpty, so a missing key or a null argument
 * becomes "". toJSONObject writes back the same five keys that the constructor reads.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 结构化地址: the parts of a reverse-geocoded address. Parts the map service does not give stay
 * "" rather than null, so callers can compare and join them directly.
 */
public class AddressComponentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    /**
     * 乡镇/街道
     */
    private String township = "";

    public AddressComponentInfo() {
    }

    /**
     * Keys "country", "province", "city", "district" and "township".
     */
    public AddressComponentInfo(JSONObject json) {
        // A null object ends construction early, so every part keeps its "" initializer, the same
        // as with the no-argument constructor.
        if (json == null) {
            return;
        }
        setCountry(json.getString("country"));
        setProvince(json.getString("province"));
        setCity(json.getString("city"));
        setDistrict(json.getString("district"));
        setTownship(json.getString("township"));
    }

    /**
     * Only null is replaced; whitespace or any other text is kept as given.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = orEmpty(country);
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

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = orEmpty(district);
    }

    public String getTownship() {
        return township;
    }

    public void setTownship(String township) {
        this.township = orEmpty(township);
    }

    public JSONObject toJSONObject() {
        // Empty parts are still written, so the result always has all five keys, each holding a
        // string, and a reader gets "" rather than null for them.
        JSONObject json = new JSONObject();
        json.put("country", country);
        json.put("province", province);
        json.put("city", city);
        json.put("district", district);
        json.put("township", township);
        return json;
    }
}
