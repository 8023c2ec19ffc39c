/*
 * Holds one binding from a watch's bind list: id, type, phone, name, avatar URL, relation and
 * product type. It is filled from a bind-list JSON entry, copied from another instance, or rebuilt
 * from a Parcel, and every path goes through the setters so the phone is normalized the same way.
 * getPhoneCountryCode and getPhoneNumber then split the stored phone at its first dash.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 绑定关系信息，获取绑定列表时用
 */
public class WatchBindInfo implements Parcelable, Serializable {

    // 应用
    public static final int CONTACT_TYPE_APP = 0;
    // 手表
    public static final int CONTACT_TYPE_WATCH = 1;

    /**
     * Fixed so that instances written with Java serialization can still be read back while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -8236758152877051089L;
    private String      id;
    /**
     * Compared against CONTACT_TYPE_APP and CONTACT_TYPE_WATCH above; the JSON constructor stores
     * 0 when "type" is absent.
     */
    private int         type;
    private String      phone;
    private String      name;
    private String      headImageUrl;
    private String      relation;
    private String      productType;

    public WatchBindInfo() {
    }

    /**
     * Copies field by field through the setters; the phone passes through setPhone again, which
     * leaves an already normalized value unchanged.
     */
    public WatchBindInfo(WatchBindInfo watchBindInfo) {
        setId(watchBindInfo.getId());
        setType(watchBindInfo.getType());
        setPhone(watchBindInfo.getPhone());
        setName(watchBindInfo.getName());
        setHeadImageUrl(watchBindInfo.getHeadImageUrl());
        setRelation(watchBindInfo.getRelation());
        setProductType(watchBindInfo.getProductType());
    }

    /**
     * The JSON keys ("headimageurl", "product_type") differ from the field names.
     */
    public WatchBindInfo(JSONObject jsonObject) {
        setId(jsonObject.getString("id"));
        setType(jsonObject.getIntValue("type"));
        setPhone(jsonObject.getString("phone"));
        setName(jsonObject.getString("name"));
        setHeadImageUrl(jsonObject.getString("headimageurl"));
        setRelation(jsonObject.getString("relation"));
        setProductType(jsonObject.getString("product_type"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Everything before the first dash, so "+852-12345678" gives "+852"; a phone without a dash
     * gets "+86".
     */
    public String getPhoneCountryCode() {
        int pos = phone.indexOf("-");
        if (phone.contains("-")) {
            return phone.substring(0, pos);
        } else {
            return "+86";
        }
    }

    /**
     * Everything after the first dash, so "+852-12345678" gives "12345678"; without a dash the
     * whole phone is returned.
     */
    public String getPhoneNumber() {
        int pos = phone.indexOf("-");
        if (phone.contains("-")) {
            return phone.substring(pos + 1);
        } else {
            return phone;
        }
    }

    /**
     * Null or empty input is stored as "". A value with at least two '|' characters keeps only the
     * text before the first one, e.g. "123|a|b" becomes "123"; a value with one or no '|' is
     * stored as given.
     */
    public void setPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            if (phone.matches("^.*[|].*[|].*$")) {
                String[] tempArray = TextUtils.split(phone, "[|]");
                if (tempArray.length >= 3) {
                    this.phone = tempArray[0];
                }
            } else {
                this.phone = phone;
            }
        } else {
            this.phone = "";
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match readFromParcel field for field, since a Parcel carries
        // no names.
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(phone);
        dest.writeString(name);
        dest.writeString(headImageUrl);
        dest.writeString(relation);
        dest.writeString(productType);
    }

    /**
     * Reads in the same order as writeToParcel; phone goes through setPhone, so a null read is
     * stored as "".
     */
    public void readFromParcel(Parcel in) {
        setId(in.readString());
        setType(in.readInt());
        setPhone(in.readString());
        setName(in.readString());
        setHeadImageUrl(in.readString());
        setRelation(in.readString());
        setProductType(in.readString());
    }

    public static final Parcelable.Creator<WatchBindInfo> CREATOR = new Creator<WatchBindInfo>() {

        @Override
        public WatchBindInfo[] newArray(int size) {
            return new WatchBindInfo[size];
        }

        @Override
        public WatchBindInfo createFromParcel(Parcel source) {
            // Builds an empty instance and fills it with readFromParcel.
            WatchBindInfo watchBindInfo = new WatchBindInfo();
            watchBindInfo.readFromParcel(source);
            return watchBindInfo;
        }
    };

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}
