/*
 * Stand-in endpoints of the contacts area: the watch's phone book (ContactsModel) and the watch's
 * admin (SharedModel.requestWatchAdminInfo). Each watch's contacts live in the seed watch's
 * "contacts" array and change with the requests; contacts.json beside this file holds each
 * watch's limits (contacts, members who may listen in, emergency numbers, phone numbers), the
 * admin of a watch the account does not administer and the contact keys of the product configs.
 * A contact's head image is uploaded through the user's image upload (UserModel.uploadAvatar),
 * which answers the stored image's address.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

final class ContactsRoutes {

    static final int TOO_MANY_CONTACTS = 32201;
    static final int DUPLICATE_PHONE = 32202;
    static final int TOO_MANY_MONITORS = 32203;
    static final int TOO_MANY_EMERGENCY = 32204;
    static final int TOO_MANY_PHONES = 32205;

    private final StandInServer server;
    private final JSONObject data;
    private long lastContactId = 3100;
    private int uploads;

    private ContactsRoutes(StandInServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    static void register(StandInServer server) {
        JSONObject data;
        try {
            data = StandInServer.readJson("contacts.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ContactsRoutes routes = new ContactsRoutes(server, data);
        // the product configs get the contact keys: upload policy, most contacts, shown options
        server.addProductConfigs(data.getJSONObject("product_configs"));
        server.route("/watch/getcontacts", routes::getContacts);
        server.route("/watch/savecontacts", routes::saveContact);
        server.route("/watch/delcontacts", routes::deleteContact);
        server.route("/watch/saveallcontacts", routes::saveAllContacts);
        server.route("/watch/setcontactorder", routes::setContactOrder);
        server.route("/watch/getwatchadmin", routes::watchAdmin);
        server.route("/user/uploadimg", routes::uploadImage);
    }

    // GET /watch/getcontacts: watchid. An offline watch has not confirmed the last push yet.
    private JSONObject getContacts(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", contacts(watch));
        long pushTime = watch.getLongValue("contacts_push_time");
        answer.put("last_push_time", pushTime);
        answer.put("confirm_time", watch.getBooleanValue("online") ? pushTime : 0);
        return answer;
    }

    // POST json /watch/savecontacts: watchid, id ("-1" adds), name, phone, short_num, phone2,
    // short_num2, type ("1,2,3": emergency, normal, monitor), remote_photo, remote_tape,
    // headimageurl, auto_answer, ordernum, userid, ...
    private JSONObject saveContact(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray list = contacts(watch);
        String id = params.get("id");
        boolean adding = "-1".equals(id);
        JSONObject contact = adding ? new JSONObject(true) : find(list, id);
        if (contact == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject saved = new JSONObject(true);
        saved.putAll(contact);
        for (String key : new String[]{"name", "phone", "short_num", "phone2", "short_num2", "type",
                "headimageurl", "friend_watchid", "userid", "groupid", "group_type"}) {
            if (params.containsKey(key)) {
                saved.put(key, params.get(key));
            }
        }
        for (String key : new String[]{"remote_photo", "remote_tape", "is_show_phone_number",
                "is_show_short_phone_number", "auto_answer"}) {
            if (params.containsKey(key)) {
                saved.put(key, (int) StandInServer.parseLong(params.get(key)));
            }
        }
        JSONArray after = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i) != contact) {
                after.add(list.getJSONObject(i));
            }
        }
        after.add(saved);
        JSONObject refused = refuse(watch, after);
        if (refused != null) {
            return refused;
        }
        if (adding) {
            saved.put("id", "c" + (++lastContactId));
            int order = 0;
            for (int i = 0; i < list.size(); i++) {
                order = Math.max(order, list.getJSONObject(i).getIntValue("ordernum"));
            }
            saved.put("ordernum", order + 1);
            list.add(saved);
        } else {
            contact.putAll(saved);
        }
        pushed(watch);
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("contactid", saved.getString("id"));
        answer.put("ordernum", saved.getIntValue("ordernum"));
        return answer;
    }

    // POST /watch/delcontacts: watchid, contactid, unbind_and_dismiss_group
    private JSONObject deleteContact(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray list = contacts(watch);
        JSONObject contact = find(list, params.get("contactid"));
        if (contact == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        list.remove(contact);
        pushed(watch);
        return StandInServer.result(StandInServer.OK);
    }

    // POST json /watch/saveallcontacts: watchid, list (the whole phone book; "-1" ids are new),
    // keep_special ("true" keeps the bound members, who have a userid or friend_watchid).
    private JSONObject saveAllContacts(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray sent = params.get("list") == null ? new JSONArray() : JSON.parseArray(params.get("list"));
        JSONArray list = contacts(watch);
        JSONArray after = new JSONArray();
        for (int i = 0; i < sent.size(); i++) {
            after.add(sent.getJSONObject(i));
        }
        if ("true".equals(params.get("keep_special"))) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject old = list.getJSONObject(i);
                if (special(old) && find(after, old.getString("id")) == null) {
                    after.add(old);
                }
            }
        }
        JSONObject refused = refuse(watch, after);
        if (refused != null) {
            return refused;
        }
        for (int i = 0; i < after.size(); i++) {
            JSONObject contact = after.getJSONObject(i);
            if ("-1".equals(contact.getString("id"))) {
                contact.put("id", "c" + (++lastContactId));
            }
            for (String key : new String[]{"remote_photo", "remote_tape"}) {
                contact.put(key, (int) StandInServer.parseLong(contact.getString(key)));
            }
        }
        list.clear();
        list.addAll(after);
        pushed(watch);
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", list);
        return answer;
    }

    // POST json /watch/SetContactOrder: watchid, list of {id, ordernum}
    private JSONObject setContactOrder(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray list = contacts(watch);
        JSONArray order = params.get("list") == null ? new JSONArray() : JSON.parseArray(params.get("list"));
        for (int i = 0; i < order.size(); i++) {
            JSONObject contact = find(list, order.getJSONObject(i).getString("id"));
            if (contact == null) {
                return StandInServer.result(StandInServer.NOT_FOUND);
            }
        }
        for (int i = 0; i < order.size(); i++) {
            find(list, order.getJSONObject(i).getString("id"))
                    .put("ordernum", order.getJSONObject(i).getIntValue("ordernum"));
        }
        pushed(watch);
        return StandInServer.result(StandInServer.OK);
    }

    // GET /watch/getwatchadmin: token, watchid. The account where it administers the watch.
    private JSONObject watchAdmin(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String watchId = params.get("watchid");
        JSONObject watch = server.watch(watchId);
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject admin = new JSONObject(true);
        if (watch.getBooleanValue("is_admin")) {
            admin.put("userid", server.account.getString("userid"));
            admin.put("username", server.account.getString("username"));
            admin.put("phone", server.account.getString("phone"));
        } else {
            admin.putAll(data.getJSONObject("admins").getJSONObject(watchId));
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("admin", admin);
        return answer;
    }

    // POST /user/uploadimg: imgdata (Base64). Only the address is kept: no file service stands in.
    private JSONObject uploadImage(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String image = params.get("imgdata");
        if (image == null || image.isEmpty()) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("url", server.absolute("/files/upload/img" + (++uploads) + ".jpg"));
        return answer;
    }

    /** The watch's limit codes for a phone book, with "limit"; a repeated number is refused too. */
    private JSONObject refuse(JSONObject watch, JSONArray after) {
        JSONObject limits = data.getJSONObject("limits").getJSONObject(watch.getString("watchid"));
        int monitors = 0;
        int emergency = 0;
        int phones = 0;
        java.util.Set<String> numbers = new java.util.HashSet<>();
        for (int i = 0; i < after.size(); i++) {
            JSONObject contact = after.getJSONObject(i);
            String type = contact.getString("type") == null ? "" : contact.getString("type");
            if (type.contains("3")) {
                monitors++;
            }
            if (type.contains("1")) {
                emergency++;
            }
            for (String key : new String[]{"phone", "phone2"}) {
                String number = contact.getString(key);
                if (number != null && !number.isEmpty()) {
                    phones++;
                    if (!numbers.add(number)) {
                        return StandInServer.result(DUPLICATE_PHONE);
                    }
                }
            }
        }
        int code = 0;
        int limit = 0;
        if (after.size() > limits.getIntValue("contacts")) {
            code = TOO_MANY_CONTACTS;
            limit = limits.getIntValue("contacts");
        } else if (monitors > limits.getIntValue("monitor")) {
            code = TOO_MANY_MONITORS;
            limit = limits.getIntValue("monitor");
        } else if (emergency > limits.getIntValue("emergency")) {
            code = TOO_MANY_EMERGENCY;
            limit = limits.getIntValue("emergency");
        } else if (phones > limits.getIntValue("phones")) {
            code = TOO_MANY_PHONES;
            limit = limits.getIntValue("phones");
        }
        if (code == 0) {
            return null;
        }
        JSONObject answer = StandInServer.result(code);
        answer.put("limit", limit);
        return answer;
    }

    private static boolean special(JSONObject contact) {
        return !isEmpty(contact.getString("userid")) || !isEmpty(contact.getString("friend_watchid"));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static JSONArray contacts(JSONObject watch) {
        JSONArray list = watch.getJSONArray("contacts");
        if (list == null) {
            list = new JSONArray();
            watch.put("contacts", list);
        }
        return list;
    }

    private static JSONObject find(JSONArray list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("id") != null && list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The changed phone book is pushed to the watch now; an online watch confirms at once. */
    private static void pushed(JSONObject watch) {
        watch.put("contacts_push_time", System.currentTimeMillis() / 1000);
    }
}
