package com.obsalin.watch2.Iflytek.Model.AfterSale;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The AfterSale area's model; AppManager creates it and releases it at logout.
 */
public class AfterSaleModel extends ResultCodeMapper {
    /**
     * The user's repair orders; null until the first successful request.
     */
    private List<RepairOrderInfo> repairOrderList;

    public List<RepairOrderInfo> getRepairOrderList() {
        return repairOrderList;
    }

    /**
     * 获取维修单列表
     * The after-sale service answers {"errorCode":"0","errorMsg":"","data":[...]} rather than a
     * "result" code, so its callers get 10 for success and 18 for a business error, with the
     * service's errorCode and errorMsg in extras.
     *
     * @param request 请求参数对象
     */
    public void requestRepairOrders(final TokenRequest request) {
        request.url = "https://aftersale.example/aftersale/getrepairorders";
        request.params.put("userid", AppManager.getInstance().getUserModel().getUser().getId());
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponseFixed(request);
                if (request.resultCode == 10) {
                    try {
                        JSONObject response = JSON.parseObject(request.responseBody);
                        String errorCode = response.getString("errorCode");
                        if ("0".equals(errorCode)) {
                            List<RepairOrderInfo> orders = new ArrayList<>();
                            JSONArray array = response.getJSONArray("data");
                            if (array != null) {
                                for (int i = 0; i < array.size(); i++) {
                                    orders.add(new RepairOrderInfo(array.getJSONObject(i)));
                                }
                            }
                            repairOrderList = orders;
                        } else {
                            request.resultCode = 18;
                            request.extras.put("errorCode", errorCode);
                            request.extras.put("errorMsg", response.getString("errorMsg"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // JSON解析失败
                        request.resultCode = 13;
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void release() {
    }
}
