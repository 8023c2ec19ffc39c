/*
 * Holds one user-service setting read from a fastjson object: an enabled flag, a URL, and two
 * flags that say whether factory-type and product-type parameters are added. The constructor fills
 * every field through the setters, which callers can also use later to change the values.
 */
package com.obsalin.watch2.Iflytek.Model.WatchSkin;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class UserServiceInfo implements Serializable
{
    private static final long serialVersionUID = -6576833532194698434L;

    private boolean enable = false;

    private String url = "";

    private boolean isAddParamsFactoryType = false;

    private boolean isAddParamsProductType = false;

    /**
     * Each flag is true only when its key holds exactly 1, and a missing key reads as 0 through
     * getIntValue, so it stays false. A missing "url" key makes getString return null, which
     * replaces the empty-string default.
     */
    public UserServiceInfo(JSONObject json)
    {
        setEnable(json.getIntValue("enable") == 1);

        setUrl(json.getString("url"));

        setAddParamsFactoryType(json.getIntValue("is_add_params_factory_type") == 1);

        setAddParamsProductType(json.getIntValue("is_add_params_product_type") == 1);
    }

    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable(boolean enable)
    {
        this.enable = enable;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public boolean isAddParamsFactoryType()
    {
        return isAddParamsFactoryType;
    }

    public void setAddParamsFactoryType(boolean addParamsFactoryType)
    {
        isAddParamsFactoryType = addParamsFactoryType;
    }

    public boolean isAddParamsProductType()
    {
        return isAddParamsProductType;
    }

    public void setAddParamsProductType(boolean addParamsProductType)
    {
        isAddParamsProductType = addParamsProductType;
    }
}
