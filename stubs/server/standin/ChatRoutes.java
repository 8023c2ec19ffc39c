package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server, Chat area: the changes of chat groups (rename, add and remove members, exit,
 * dissolve, a new group from a watch) and the call that makes a watch ring a phone for
 * monitoring. chat.json beside this file adds groups to the seed's: one the account made, one
 * somebody else made. The voice, photo and video files go to the server's file service.
 */
public final class ChatRoutes {
    /** A group change by a member who may not make it (not the creator). */
    static final int NO_RIGHT = 10004;

    private final StandInServer server;
    private int groupCount;
    /** The phones the watches were told to call, oldest first, as "watchid:phone". */
    private final List<String> monitorCalls = new ArrayList<>();

    private static final Map<StandInServer, ChatRoutes> BY_SERVER = new HashMap<>();

    private ChatRoutes(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        JSONObject seed;
        try {
            seed = StandInServer.readJson("chat.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONArray groups = seed.getJSONArray("groups");
        server.groups.addAll(groups);
        // message ids stay unique across all groups
        long lastId = 0;
        for (int i = 0; i < groups.size(); i++) {
            JSONArray messages = groups.getJSONObject(i).getJSONArray("messages");
            for (int j = 0; j < messages.size(); j++) {
                while (lastId < messages.getJSONObject(j).getLongValue("msgid")) {
                    lastId = server.nextMsgId();
                }
            }
        }
        ChatRoutes routes = new ChatRoutes(server);
        BY_SERVER.put(server, routes);
        server.route("/chat/renamegroup", routes::rename);
        server.route("/chat/addmembers", routes::addMembers);
        server.route("/chat/removemembers", routes::removeMembers);
        server.route("/chat/exitgroup", routes::exit);
        server.route("/chat/dissolvegroup", routes::dissolve);
        server.route("/chat/creategroup", routes::create);
        server.route("/watch/setcalltomonitor", routes::callToMonitor);
    }

    /**
     * A watch of the group sends a text message to it, as the watch itself would; the app hears
     * of it by the "msg" push. Answers the new message's id.
     */
    public static long watchSends(StandInServer server, String groupId, String watchId, String text) {
        JSONObject group = server.group(groupId);
        JSONObject watch = server.watch(watchId);
        JSONObject msg = new JSONObject(true);
        long id = server.nextMsgId();
        msg.put("msgid", id);
        msg.put("sender_id", watchId);
        msg.put("sender_name", watch.getString("watchname"));
        msg.put("sender_headimageurl", watch.getString("headimageurl"));
        msg.put("type", 2);
        msg.put("content", text);
        msg.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        msg.put("duration", 0);
        group.getJSONArray("messages").add(msg);
        return id;
    }

    /**
     * A watch of the group sends a voice message of these bytes and seconds; its file is on the
     * file service. Answers the new message's id.
     */
    public static long watchSendsVoice(StandInServer server, String groupId, String watchId, byte[] voice, int seconds) {
        long id = watchSends(server, groupId, watchId, server.upload(voice));
        JSONArray messages = server.group(groupId).getJSONArray("messages");
        JSONObject msg = messages.getJSONObject(messages.size() - 1);
        msg.put("type", 1);
        msg.put("duration", seconds);
        return id;
    }

    /** The phones the watches were told to call, oldest first, as "watchid:phone". */
    public static List<String> monitorCalls(StandInServer server) {
        return new ArrayList<>(BY_SERVER.get(server).monitorCalls);
    }

    /** The bytes stored under this file id, or null. */
    public static byte[] storedFile(StandInServer server, String fid) {
        return server.uploaded(fid);
    }

    private boolean isCreator(JSONObject group) {
        return server.account.getString("userid").equals(group.getString("creator"));
    }

    /** The group the request names, or the answer that refuses it. */
    private Object changeable(Map<String, String> params, boolean creatorOnly) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject group = server.group(params.get("groupid"));
        if (group == null) {
            return StandInServer.result(StandInServer.DATA_CHANGED);
        }
        if (creatorOnly && !isCreator(group)) {
            return StandInServer.result(NO_RIGHT);
        }
        return group;
    }

    private static List<String> ids(String text) {
        List<String> ids = new ArrayList<>();
        for (String id : (text == null ? "" : text).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    // POST /chat/renamegroup: token, groupid, name. The creator only; an empty name is refused.
    private JSONObject rename(Map<String, String> params) {
        Object found = changeable(params, true);
        if (((JSONObject) found).containsKey("result")) {
            return (JSONObject) found;
        }
        String name = params.get("name");
        if (name == null || name.trim().isEmpty()) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        ((JSONObject) found).put("name", name.trim());
        return StandInServer.result(StandInServer.OK);
    }

    // POST /chat/addmembers: token, groupid, memberids (bound watches, comma separated). The
    // creator only.
    private JSONObject addMembers(Map<String, String> params) {
        Object found = changeable(params, true);
        if (((JSONObject) found).containsKey("result")) {
            return (JSONObject) found;
        }
        JSONArray members = ((JSONObject) found).getJSONArray("members");
        for (String id : ids(params.get("memberids"))) {
            if (server.watch(id) == null) {
                return StandInServer.result(StandInServer.NOT_FOUND);
            }
            if (!members.contains(id)) {
                members.add(id);
            }
        }
        return StandInServer.result(StandInServer.OK);
    }

    // POST /chat/removemembers: token, groupid, memberids. The creator only, who stays.
    private JSONObject removeMembers(Map<String, String> params) {
        Object found = changeable(params, true);
        if (((JSONObject) found).containsKey("result")) {
            return (JSONObject) found;
        }
        List<String> ids = ids(params.get("memberids"));
        ids.remove(server.account.getString("userid"));
        ((JSONObject) found).getJSONArray("members").removeAll(ids);
        return StandInServer.result(StandInServer.OK);
    }

    // POST /chat/exitgroup: token, groupid. The creator cannot leave (it dissolves instead).
    private JSONObject exit(Map<String, String> params) {
        Object found = changeable(params, false);
        if (((JSONObject) found).containsKey("result")) {
            return (JSONObject) found;
        }
        if (isCreator((JSONObject) found)) {
            return StandInServer.result(NO_RIGHT);
        }
        ((JSONObject) found).getJSONArray("members").remove(server.account.getString("userid"));
        return StandInServer.result(StandInServer.OK);
    }

    // POST /chat/dissolvegroup: token, groupid. The creator only; the group is gone for everyone.
    private JSONObject dissolve(Map<String, String> params) {
        Object found = changeable(params, true);
        if (((JSONObject) found).containsKey("result")) {
            return (JSONObject) found;
        }
        server.groups.remove(found);
        return StandInServer.result(StandInServer.OK);
    }

    // POST /chat/creategroup: token, watchid, memberids. A new group of the account, the watch and
    // the chosen watches, named after the watches; its id is in the answer.
    private JSONObject create(Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        List<String> watchIds = new ArrayList<>();
        watchIds.add(params.get("watchid"));
        for (String id : ids(params.get("memberids"))) {
            if (!watchIds.contains(id)) {
                watchIds.add(id);
            }
        }
        StringBuilder name = new StringBuilder();
        JSONArray members = new JSONArray();
        members.add(server.account.getString("userid"));
        for (String id : watchIds) {
            JSONObject watch = server.watch(id);
            if (watch == null) {
                return StandInServer.result(StandInServer.NOT_FOUND);
            }
            members.add(id);
            name.append(name.length() == 0 ? "" : ", ").append(watch.getString("watchname"));
        }
        JSONObject group = new JSONObject(true);
        group.put("groupid", "g6" + String.format("%03d", ++groupCount));
        group.put("name", name.toString());
        group.put("type", 0);
        group.put("creator", server.account.getString("userid"));
        group.put("watchid", params.get("watchid"));
        group.put("members", members);
        group.put("messages", new JSONArray());
        server.groups.add(group);
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("groupid", group.getString("groupid"));
        return answer;
    }

    // POST /watch/setCallToMonitor: watchid, phone. The watch calls the phone, which must be a
    // contact of the watch allowed to listen in (its type holds 3); the watch must be online.
    private JSONObject callToMonitor(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        String watchId = params.get("watchid");
        JSONArray contacts = server.watch(watchId).getJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.size(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            String type = contact.getString("type");
            if (contact.getString("phone").equals(params.get("phone")) && type != null && type.contains("3")) {
                monitorCalls.add(watchId + ":" + params.get("phone"));
                return StandInServer.result(StandInServer.OK);
            }
        }
        return StandInServer.result(NO_RIGHT);
    }
}
