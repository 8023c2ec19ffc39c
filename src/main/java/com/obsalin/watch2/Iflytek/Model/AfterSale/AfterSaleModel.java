package com.obsalin.watch2.Iflytek.Model.AfterSale;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The AfterSale area's model; AppManager creates it and releases it at logout.
 */
public class AfterSaleModel extends ResultCodeMapper {
    /**
     * The user's repair orders; null until the first successful request.
     */
    private List<RepairOrderInfo> repairOrderList;

    /**
     * Fired after the order list was replaced by a successful request.
     */
    public rx.subjects.PublishSubject<Integer> ordersObservable = rx.subjects.PublishSubject.create();

    /**
     * 购买时间 per watch id, in ms; a watch not in the map is not loaded yet.
     */
    private final Map<String, Long> purchaseTimes = new HashMap<>();

    /**
     * Fired after a purchase time was loaded.
     */
    public rx.subjects.PublishSubject<Integer> purchaseTimeChanged = rx.subjects.PublishSubject.create();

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
                    mapServiceAnswer(request, 18, response -> {
                        List<RepairOrderInfo> orders = new ArrayList<>();
                        JSONArray array = response.getJSONArray("data");
                        if (array != null) {
                            for (int i = 0; i < array.size(); i++) {
                                orders.add(new RepairOrderInfo(array.getJSONObject(i)));
                            }
                        }
                        repairOrderList = orders;
                        ordersObservable.onNext(0);
                    });
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 维修单详情页地址
     */
    public String buildDetailUrl(String billNo) {
        return "https://aftersale.example/h5/repairorderdetail?bill_no=" + billNo;
    }

    /**
     * 购买时间 of the watch in ms, 0 until requestPurchaseTime loaded it.
     */
    public long getPurchaseTime(String watchId) {
        Long time = purchaseTimes.get(watchId);
        return time == null ? 0 : time;
    }

    /**
     * 获取当前手表的购买时间
     * The watch server answers {"result":10000,"purchase_time":seconds}; the time is kept in ms
     * and purchaseTimeChanged fires.
     *
     * @param request 请求参数对象
     */
    public void requestPurchaseTime(final TokenRequest request) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        request.url = "https://api.service.example/watch/getpurchasetime";
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.isDone() && request.resultCode == 10000) {
                    long time = JSON.parseObject(request.responseBody).getLongValue("purchase_time");
                    purchaseTimes.put(watchId, DateUtil.convertTime(time));
                    purchaseTimeChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 绑定时间 of the watch in ms, from the watch list; 0 for a watch not in it.
     */
    public long getBindTime(String watchId) {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getWatch(watchId);
        return watchInfo == null ? 0 : DateUtil.convertTime(watchInfo.getTime());
    }

    /**
     * 提交维修单
     * Answered like the order list: 10 when the order was taken, 18 with the service's errorCode
     * and errorMsg in extras when it was refused.
     *
     * @param request 请求参数对象
     */
    public void createRepairOrder(final TokenRequest request, String senderName, String senderPhone,
                                  String senderProvince, String senderCity, String senderCounty,
                                  String senderStreet, String receiverName, String receiverPhone,
                                  String receiverAddress, String brand, String watchId, String color,
                                  String productType, boolean inWarranty, int orderType,
                                  String serviceName, String fault, String faultDetail) {
        request.url = "https://aftersale.example/aftersale/createrepairorder";
        request.params.put("userid", AppManager.getInstance().getUserModel().getUser().getId());
        request.params.put("sender_name", senderName);
        request.params.put("sender_phone", senderPhone);
        request.params.put("sender_province", senderProvince);
        request.params.put("sender_city", senderCity);
        request.params.put("sender_county", senderCounty);
        request.params.put("sender_street", senderStreet);
        request.params.put("receiver_name", receiverName);
        request.params.put("receiver_phone", receiverPhone);
        request.params.put("receiver_address", receiverAddress);
        request.params.put("brand", brand);
        request.params.put("watchid", watchId);
        request.params.put("color", color);
        request.params.put("product_type", productType);
        request.params.put("in_warranty", inWarranty ? "1" : "0");
        request.params.put("order_type", String.valueOf(orderType));
        request.params.put("service_name", serviceName);
        request.params.put("fault", fault);
        request.params.put("fault_detail", faultDetail);
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponseFixed(request);
                if (request.resultCode == 10) {
                    // the taken order carries nothing the app keeps
                    mapServiceAnswer(request, 18, response -> { });
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void release() {
        repairOrderList = null;
        purchaseTimes.clear();
    }
}
