/*
 * Holds a serializable snapshot of one watch: its id, nickname, avatar URL, product type, admin
 * flag and whether it is the currently bound watch. One constructor reads a server JSON object and
 * the other copies a WatchInfo. They differ in their defaults: the JSON form has an empty product
 * type, is admin and is not bound, while the WatchInfo form is bound and takes its admin flag from
 * the source.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.io.Serializable;

public class WatchBackupInfo implements Serializable {

    /**
     * This fixed id must stay the same, or Java serialization will reject instances that were
     * stored earlier with an InvalidClassException.
     */
    private static final long serialVersionUID= 6957831708359532741L;
    private String watchId;//手表ID
    private String nickName;//手表昵称
    private String headImgUrl;//头像地址
    private String productType;
    private boolean isAdmin;
    private boolean isCurrentBind;

    /**
     * Reads the keys "watchid", "nick_name" and "headimgurl". With fastjson, a missing key leaves
     * the matching field null.
     */
    public WatchBackupInfo(JSONObject jsonObject) {
        setWatchId(jsonObject.getString("watchid"));
        setNickName(jsonObject.getString("nick_name"));
        setHeadImgUrl(jsonObject.getString("headimgurl"));
        setProductType("");
        setAdmin(true);
        setCurrentBind(false);
    }

    public WatchBackupInfo(WatchInfo watchInfo) {
        setWatchId(watchInfo.getId());
        setNickName(watchInfo.getName());
        setHeadImgUrl(watchInfo.getHeadImageUrl());
        // The display name from the skin model is preferred. If it is null or empty,
        // TextUtils.isEmpty sends the code to the raw product type from the WatchInfo instead.
        String productTypeName = AppManager.getInstance().getWatchSkinModel().getProductTypeName(AppManager.getInstance().getContext(),
                watchInfo.getProductType());
        if (!TextUtils.isEmpty(productTypeName)) {
            setProductType(productTypeName);
        } else {
            setProductType(watchInfo.getProductType());
        }
        setAdmin(watchInfo.isAdmin());
        setCurrentBind(true);
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }


    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isCurrentBind() {
        return isCurrentBind;
    }

    public void setCurrentBind(boolean currentBind) {
        isCurrentBind = currentBind;
    }

}
