/*
 * The after-sale service of the stand-in server: repair orders, the region tree of the courier
 * address picker, each watch's purchase time and the server clock, and the after-sale facts of
 * each product config (brand, colours, customer service phone, repair pause). State comes from
 * aftersale.json beside this file and is kept in memory. The after-sale calls answer without
 * "result": {"errorCode":"0","errorMsg":"","data":...}, any other errorCode being a refusal.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AfterSaleRoutes {

    private final StandInServer server;
    private final JSONArray orders;
    private final JSONObject districts;
    /** Purchase time per watch id, in seconds: the seeded number of days before the server started. */
    private final JSONObject purchaseTimes = new JSONObject();
    private int nextOrder;

    private static final Map<StandInServer, AfterSaleRoutes> BY_SERVER = new HashMap<>();

    private AfterSaleRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.orders = seed.getJSONArray("repair_orders");
        this.districts = seed.getJSONObject("districts");
        this.nextOrder = orders.size() + 1;
        long now = System.currentTimeMillis() / 1000;
        JSONObject daysAgo = seed.getJSONObject("purchase_days_ago");
        for (String watchId : daysAgo.keySet()) {
            purchaseTimes.put(watchId, now - daysAgo.getLongValue(watchId) * 86400L);
        }
        // the server's product configs get the after-sale keys of each product
        server.addProductConfigs(seed.getJSONObject("product_configs"));
    }

    static void register(StandInServer server) {
        AfterSaleRoutes routes;
        try {
            routes = new AfterSaleRoutes(server, StandInServer.readJson("aftersale.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BY_SERVER.put(server, routes);
        server.route("/aftersale/getrepairorders", routes::repairOrders);
        server.route("/aftersale/createrepairorder", routes::createRepairOrder);
        server.route("/aftersale/getdistrict", routes::district);
        server.route("/watch/getpurchasetime", routes::purchaseTime);
        server.route("/misc/getservertime", params -> {
            JSONObject answer = StandInServer.result(StandInServer.OK);
            answer.put("server_time", System.currentTimeMillis() / 1000);
            return answer;
        });
    }

    /** Test hook: from now on no product offers after-sale repair and nobody has a repair order. */
    public static void closeAfterSale(StandInServer server) {
        BY_SERVER.get(server).orders.clear();
        for (String type : server.productConfigs.keySet()) {
            server.productConfigs.getJSONObject(type).remove("is_show_aftersale_repair");
        }
    }

    private static JSONObject answer(String errorCode, String errorMsg, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        answer.put("data", data);
        return answer;
    }

    private static final JSONObject NOT_LOGGED_IN = answer("401", "Please log in again", null);

    // GET /aftersale/getrepairorders: token, userid. The user's orders, oldest first.
    private JSONObject repairOrders(Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return NOT_LOGGED_IN;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < orders.size(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("userid").equals(params.get("userid"))) {
                list.add(order);
            }
        }
        return answer("0", "", list);
    }

    // POST /aftersale/createrepairorder: token, userid, sender_*, receiver_*, brand, watchid, color,
    // product_type, in_warranty, order_type, service_name, fault, fault_detail. A watch that
    // already has an order not yet finished (status 7 or 9) cannot get another.
    private JSONObject createRepairOrder(Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return NOT_LOGGED_IN;
        }
        for (String key : new String[]{"sender_name", "sender_phone", "sender_province", "sender_street",
                "receiver_name", "receiver_phone", "receiver_address", "watchid", "color", "fault"}) {
            String value = params.get(key);
            if (value == null || value.trim().isEmpty()) {
                return answer("1001", "Missing " + key, null);
            }
        }
        String watchId = params.get("watchid");
        if (server.watch(watchId) == null) {
            return answer("1002", "The watch is not bound to this account", null);
        }
        for (int i = 0; i < orders.size(); i++) {
            JSONObject order = orders.getJSONObject(i);
            int status = order.getIntValue("status_code");
            if (order.getString("watchid").equals(watchId) && status != 7 && status != 9) {
                return answer("2001", "This watch already has an open repair order", null);
            }
        }
        Date now = new Date();
        JSONObject order = new JSONObject(true);
        order.put("bill_no", "RO" + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(now)
                + String.format(Locale.ROOT, "%03d", nextOrder++));
        order.put("bill_create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now));
        order.put("fault_memo", params.get("fault"));
        order.put("cost", "");
        order.put("status_code", 1);
        order.put("status_name", "Submitted");
        order.put("watchid", watchId);
        order.put("userid", params.get("userid"));
        for (String key : new String[]{"sender_name", "sender_phone", "receiver_name", "receiver_phone",
                "receiver_address", "color", "order_type", "fault_detail"}) {
            order.put(key, params.get(key));
        }
        orders.add(order);
        JSONObject data = new JSONObject(true);
        data.put("bill_no", order.getString("bill_no"));
        return answer("0", "", data);
    }

    // GET /aftersale/getdistrict: code ("" for the top). The region with the regions directly below it.
    private JSONObject district(Map<String, String> params) {
        String code = params.get("code");
        JSONObject found = code == null || code.isEmpty() ? districts : find(districts, code);
        if (found == null) {
            return answer("3001", "No such region", null);
        }
        JSONObject data = new JSONObject(true);
        data.put("code", found.getString("code"));
        data.put("name", found.getString("name"));
        JSONArray children = new JSONArray();
        JSONArray below = found.getJSONArray("children");
        for (int i = 0; below != null && i < below.size(); i++) {
            JSONObject child = new JSONObject(true);
            child.put("code", below.getJSONObject(i).getString("code"));
            child.put("name", below.getJSONObject(i).getString("name"));
            children.add(child);
        }
        data.put("children", children);
        return answer("0", "", data);
    }

    private static JSONObject find(JSONObject region, String code) {
        if (code.equals(region.getString("code"))) {
            return region;
        }
        JSONArray children = region.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            JSONObject found = find(children.getJSONObject(i), code);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // GET /watch/getpurchasetime: watchid; purchase_time in seconds
    private JSONObject purchaseTime(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String watchId = params.get("watchid");
        if (server.watch(watchId) == null || !purchaseTimes.containsKey(watchId)) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("purchase_time", purchaseTimes.getLongValue(watchId));
        return answer;
    }
}
