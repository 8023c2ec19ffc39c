/*
 * Stores the app's local data in one SQLCipher-encrypted SQLite database: chat messages and
 * per-group unread counts, message notifications, the watch list and each watch's status, album
 * and remote-resource unread counts, remote resource records, per-watch config, shared JSON
 * attributes and contacts. The constructor opens the database once, and every other method reads
 * or writes through that one handle, mostly by checking whether a row exists and then updating or
 * inserting it. The chat read methods reset the group's unread count as a side effect, and
 * setUnreadCount signals unreadSubject whenever it stores a positive count. Saving the watch list
 * replaces the whole table and then deletes config and status rows whose watch is no longer
 * listed.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.EmoticonInfo;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Map.GeoCodeResultInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgLocationInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.VideoChat.NetCallRecordInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.GradeLevel;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 本地加密数据库，保存聊天记录、消息通知、手表列表及状态、远程资源、配置和联系人等数据
 */
public class WatchDatabase {

    /**
     * The constructor opens this handle once, and every query and write below shares it. No method
     * in this class closes it or opens a transaction, so each statement commits on its own.
     */
    private SQLiteDatabase db;
    // 数据库名
    private String dbName; 

    // 定义未读消息RxBus
    public rx.subjects.PublishSubject<Integer> unreadSubject;

    public rx.subjects.PublishSubject<Integer> refreshSubject;
    
    /**
     * The subjects are created before any database work, so they exist even if opening the file
     * throws. dbPathName picks which database file the helper opens. Each path name gives a
     * separate store, so data saved under one name is not visible under another.
     */
    public WatchDatabase(Context context, String dbPathName) {
        this.unreadSubject  = rx.subjects.PublishSubject.create();
        this.refreshSubject  = rx.subjects.PublishSubject.create();

        // The SQLCipher native libraries have to be loaded before any SQLiteDatabase call. That is
        // why this runs before the helper is created or asked for a database.
        SQLiteDatabase.loadLibs(context);// 加载SQLCipher库文件
        // 加载.db文件
        if (TextUtils.isEmpty(dbPathName)) {
            // A null or empty name is replaced by "default", so every caller without a name shares
            // that one file. The replaced value is also what getDbName later returns.
            dbPathName = "default";
        }
        SharedDatabaseHelper databaseHelper = new SharedDatabaseHelper(context, dbPathName);
        // Any exception from the first open is printed and swallowed, which leaves db null so that
        // the recovery branch below runs instead of the constructor failing.
        try {
            db = databaseHelper.getWritableDatabase("DB_PASSPHRASE_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This branch runs when the first open threw or returned a closed handle. The helper's
        // encryptDatabase is asked to convert the existing file. If it reports success, the
        // database is reopened with the same passphrase; otherwise the other passphrase is used.
        // Neither reopen is wrapped in try, so a failure there propagates out of the constructor.
        if (db == null || !db.isOpen()) {
            // 加密旧库
            if(databaseHelper.encryptDatabase(context, dbPathName)) {
                db = databaseHelper.getWritableDatabase("DB_PASSPHRASE_PLACEHOLDER");
            } else {
                // 使用旧库，作容错处理
                db = databaseHelper.getWritableDatabase("");
            }
        }
        // The name is recorded only after the database is open. It holds the name after the
        // "default" substitution, not the raw argument.
        this.dbName = dbPathName;
    }
    public String getDbName(){
        return this.dbName;
    }
    
    // chat
    /**
     * 保存聊天记录
     */
    public void saveChatMessages(List<ChatMsgInfo> msgs) {
        // A null or empty list does nothing. For every element the sender id is compared with
        // equals, so each message needs a non-null sender id, and AppManager must already hold a
        // loaded user.
        if (msgs != null && msgs.size() > 0) {
            for (ChatMsgInfo msg : msgs) {
                // 过滤掉自己发送的消息不进行保存
                if (!msg.getSenderId().equals(AppManager.getInstance().getUserModel().getUser().getId())){
                    // Messages whose sender is the logged-in user are dropped. Everything else
                    // goes through the per-message duplicate check, so saving the same batch twice
                    // inserts nothing the second time.
                    saveChatMessage(msg);
                }
            }
        }
    }

    /**
     * The method works in three steps, in order: a duplicate check on the pair (group_id, msg_id),
     * a refresh of the sender's name and avatar on existing rows, and the insert. Because the
     * refresh happens before the insert, older rows of that sender end up matching the new row. A
     * duplicate message returns early, so in that case no refresh happens either.
     */
    public void saveChatMessage(ChatMsgInfo msg){
        String query = String.format("select * from %s where %s = ? and %s = \"%s\"",
                "tb_chat", "group_id", "msg_id", msg.getMsgId());
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(msg.getGroupId())});
        if (cursor.moveToFirst()) {
            // 已经存在的对话，直接返回
            cursor.close();
            return;
        }
        cursor.close();

        // The lookup is by sender only, across every group, and only the first matching row is
        // compared. Each update rewrites every row of that sender in all groups. For example, a
        // stored name "A" and an incoming name "B" rename all of that sender's rows to "B". Name
        // and avatar are compared separately, so only the column that changed is written.
        query = String.format("select * from %s where %s = ?", "tb_chat", "sender_id");
        cursor = db.rawQuery(query, new String[]{String.valueOf(msg.getSenderId())});
        if (cursor.moveToFirst()) {
            // 如果存在该用户，查询同一个用户的头像值和名字是不是一样，如果不一样，就换成最新的。
            if(!TextUtils.equals(cursor.getString(cursor.getColumnIndex("sender_headimage_url")), msg.getSenderHeadImageUrl())){
                ContentValues values = new ContentValues();
                values.put("sender_headimage_url", msg.getSenderHeadImageUrl());
                db.update("tb_chat", values, "sender_id=?", new String[] { msg.getSenderId() });
            }
            if(!TextUtils.equals(cursor.getString(cursor.getColumnIndex("sender_name")), msg.getSenderName())){
                ContentValues values = new ContentValues();
                values.put("sender_name", msg.getSenderName());
                db.update("tb_chat", values, "sender_id=?", new String[] { msg.getSenderId() });
            }
        }
        cursor.close();
        // 加入新的会话信息
        ContentValues values = new ContentValues();
        // content_url holds getContent(). The read methods parse it as JSON for types 5 and 10000,
        // so those types must be stored with JSON content. is_read is filled from getState().
        values.put("group_id", msg.getGroupId());
        values.put("msg_id", msg.getMsgId());
        values.put("sender_name", msg.getSenderName());
        values.put("sender_id", msg.getSenderId());
        values.put("sender_headimage_url", msg.getSenderHeadImageUrl());
        values.put("type", msg.getType());
        values.put("content_url", msg.getContent());
        values.put("send_time", msg.getTime());
        values.put("voice_duration", msg.getDuration());
        values.put("is_read", msg.getState());
        values.put("voice_local_path", msg.getFilePath());
        db.insert("tb_chat", null, values);
    }

    /**
     * Every column of the rows matching msg_id and group_id is overwritten with the model's
     * values. When no row matches, the update affects zero rows and nothing is inserted, so this
     * cannot stand in for saveChatMessage.
     */
    public void updateChatMessage(ChatMsgInfo msg){
        ContentValues values = new ContentValues();
        values.put("group_id", msg.getGroupId());
        values.put("msg_id", msg.getMsgId());
        values.put("sender_name", msg.getSenderName());
        values.put("sender_id", msg.getSenderId());
        values.put("sender_headimage_url", msg.getSenderHeadImageUrl());
        values.put("type", msg.getType());
        values.put("content_url", msg.getContent());
        values.put("send_time", msg.getTime());
        values.put("voice_duration", msg.getDuration());
        values.put("is_read", msg.getState());
        values.put("voice_local_path", msg.getFilePath());
        db.update("tb_chat", values, "msg_id=? and group_id=?",
                new String[]{String.valueOf(msg.getMsgId()),msg.getGroupId()});
    }
    /**
     * 按sqlite默认的自增字段rowid倒序取出最近的limit条聊天消息，并清除该对话的未读数量
     *
     * @param groupId
     * @param limit
     * @return
     */
    public List<ChatMsgInfo> getRecentChatMessages(String groupId, int limit) {
        List<ChatMsgInfo> msgList = new ArrayList<>();
        // limit is formatted straight into the SQL. Ordering by rowid descending picks the newest
        // `limit` rows of the group, because rowid grows with each insert.
        String orderbySql = String.format("select * from %s where %s = ? order by rowid desc limit %s", "tb_chat",
                "group_id", limit);
        Cursor moveToLastcursor = db.rawQuery(orderbySql, new String[]{String.valueOf(groupId)});
        // Starting at the last row and walking backwards turns the newest-first result into
        // oldest-first. For example, with rowids 1 to 10 and limit 3, the query yields 10, 9, 8,
        // and the list comes out as 8, 9, 10.
        if (moveToLastcursor.moveToLast()) {
            do {
                ChatMsgInfo msgInfo = new ChatMsgInfo();
                msgInfo.setGroupId(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("group_id")));
                msgInfo.setMsgId(moveToLastcursor.getLong(moveToLastcursor.getColumnIndex("msg_id")));
                msgInfo.setSenderName(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("sender_name")));
                msgInfo.setSenderId(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("sender_id")));
                msgInfo.setSenderHeadImageUrl(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("sender_headimage_url")));
                msgInfo.setType(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("type")));
                msgInfo.setContent(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("content_url")));
                msgInfo.setTime(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("send_time")));
                msgInfo.setDuration(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("voice_duration")));
                msgInfo.setState(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_read")));
                msgInfo.setFilePath(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("voice_local_path")));

                // 表情消息
                if (msgInfo.getType() == 5) {
                    // For type 5, the content must parse as a JSON object; a parse error
                    // propagates out of the loop. For other types, the emoticon and call-record
                    // fields are set to null explicitly rather than left at their defaults.
                    msgInfo.setEmoticonInfo(new EmoticonInfo(JSONObject.parseObject(msgInfo.getContent())));
                } else {
                    msgInfo.setEmoticonInfo(null);
                }

                // 视频通话记录
                if (msgInfo.getType() == 10000) {
                    msgInfo.setNetCallRecordInfo(new NetCallRecordInfo(JSONObject.parseObject(msgInfo.getContent())));
                } else {
                    msgInfo.setNetCallRecordInfo(null);
                }

                msgList.add(msgInfo);//数据按插入顺序保存(从早至晚)
            } while (moveToLastcursor.moveToPrevious());

        }
        // After the cursor is closed, the group's unread count is set to 0. If the group has no
        // status row yet, one is created. No unreadSubject signal fires, because setUnreadCount
        // emits only for positive counts.
        moveToLastcursor.close();
        // 清除未读信息
        clearUnreadCount(groupId);
        return msgList;
    }

    /**
     * 获取指定消息ID往后的聊天消息
     */
    public List<ChatMsgInfo> getChatMessagesAfter(String groupId, long startMsgId) {
        // The anchor message is first turned into its rowid, because rows are compared by
        // insertion position rather than by msg_id.
        List<ChatMsgInfo> msgList = new ArrayList<>();
        // 先查询该消息id对应的rowid,再进行查表
        String findIdsql = String.format("select rowid from %s where %s = ? and %s = \"%s\"", "tb_chat",
                "group_id", "msg_id", startMsgId);
        Cursor cursor = db.rawQuery(findIdsql, new String[]{String.valueOf(groupId)});
        // When startMsgId is not found in the group, rowId stays 0, and the second query's
        // condition rowid > 0 then matches every message of the group.
        long rowId = 0;
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
        }
        cursor.close();

        // There is no ORDER BY and no limit, so every message of the group inserted after the
        // anchor is returned in the order the cursor yields. This path also clears the group's
        // unread count afterwards.
        String orderbySql = String.format("select * from %s where %s = ? and rowid > \"%s\"", "tb_chat",
                "group_id", rowId);

        cursor = db.rawQuery(orderbySql, new String[]{String.valueOf(groupId)});
        if (cursor.moveToFirst()) {
            do {
                ChatMsgInfo msgInfo = new ChatMsgInfo();
                msgInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                msgInfo.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                msgInfo.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
                msgInfo.setSenderId(cursor.getString(cursor.getColumnIndex("sender_id")));
                msgInfo.setSenderHeadImageUrl(cursor.getString(cursor.getColumnIndex("sender_headimage_url")));
                msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                msgInfo.setContent(cursor.getString(cursor.getColumnIndex("content_url")));
                msgInfo.setTime(cursor.getString(cursor.getColumnIndex("send_time")));
                msgInfo.setDuration(cursor.getInt(cursor.getColumnIndex("voice_duration")));
                msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                msgInfo.setFilePath(cursor.getString(cursor.getColumnIndex("voice_local_path")));
                // 表情消息
                if (msgInfo.getType() == 5) {
                    msgInfo.setEmoticonInfo(new EmoticonInfo(JSONObject.parseObject(msgInfo.getContent())));
                } else {
                    msgInfo.setEmoticonInfo(null);
                }

                // 视频通话记录
                if (msgInfo.getType() == 10000) {
                    msgInfo.setNetCallRecordInfo(new NetCallRecordInfo(JSONObject.parseObject(msgInfo.getContent())));
                } else {
                    msgInfo.setNetCallRecordInfo(null);
                }

                msgList.add(msgInfo);//数据按插入顺序保存(从早至晚)
            } while (cursor.moveToNext());

        }
        cursor.close();
        // 清除未读信息
        clearUnreadCount(groupId);
        return msgList;
    }

    /**
     * 获取指定消息ID往前的聊天消息
     */
    public List<ChatMsgInfo> getChatMessagesBefore(String groupId, long startMsgId, int limit) {
        List<ChatMsgInfo> msgList = new ArrayList<>();
        // 先查询该消息id对应的rowid,再进行查表
        String findIdsql = String.format("select rowid from %s where %s = ? and %s = \"%s\"", "tb_chat",
                "group_id", "msg_id", startMsgId);
        Cursor cursor = db.rawQuery(findIdsql, new String[]{String.valueOf(groupId)});
        long rowId = 0;
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
        }
        cursor.close();
        // Unlike getChatMessagesAfter, a missing anchor returns an empty list at once. On this
        // path the group's unread count is not cleared.
        if(rowId<=0){
            return msgList;
        }
        // This picks the `limit` newest rows that come before the anchor. The backward cursor walk
        // then reverses them. For example, with anchor rowid 50 and limit 20, rows 49 down to 30
        // are fetched and returned as 30 to 49.
        String orderbySql = String.format("select * from %s where %s = ? and rowid < \"%s\" order by rowid desc limit %s", "tb_chat",
                "group_id", rowId, limit);

        cursor = db.rawQuery(orderbySql, new String[]{String.valueOf(groupId)});
        if (cursor.moveToLast()) {
            do {
                ChatMsgInfo msgInfo = new ChatMsgInfo();
                msgInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                msgInfo.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                msgInfo.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
                msgInfo.setSenderId(cursor.getString(cursor.getColumnIndex("sender_id")));
                msgInfo.setSenderHeadImageUrl(cursor.getString(cursor.getColumnIndex("sender_headimage_url")));
                msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                msgInfo.setContent(cursor.getString(cursor.getColumnIndex("content_url")));
                msgInfo.setTime(cursor.getString(cursor.getColumnIndex("send_time")));
                msgInfo.setDuration(cursor.getInt(cursor.getColumnIndex("voice_duration")));
                msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                msgInfo.setFilePath(cursor.getString(cursor.getColumnIndex("voice_local_path")));
                // 表情消息
                if (msgInfo.getType() == 5) {
                    msgInfo.setEmoticonInfo(new EmoticonInfo(JSONObject.parseObject(msgInfo.getContent())));
                } else {
                    msgInfo.setEmoticonInfo(null);
                }

                // 视频通话记录
                if (msgInfo.getType() == 10000) {
                    msgInfo.setNetCallRecordInfo(new NetCallRecordInfo(JSONObject.parseObject(msgInfo.getContent())));
                } else {
                    msgInfo.setNetCallRecordInfo(null);
                }

                msgList.add(msgInfo);//数据按插入顺序保存(从早至晚)
            } while (cursor.moveToPrevious());

        }
        cursor.close();
        // 清除未读信息
        clearUnreadCount(groupId);
        return msgList;
    }

    /**
     * 删除指定对话的聊天记录
     * @param groupId
     */
    public void deleteChatMessages(String groupId){
        // Only the chat rows are removed. Voice files on disk and the group's row in
        // tb_group_read_status stay. clearChatMessages is the path that also deletes voice files.
        String where = "group_id=?";
        String[] whereValue = { groupId };
        db.delete("tb_chat", where, whereValue);
    }

    /**
     * 清空聊天记录
     */
    public void clearChatMessages() {
        // 清除所有聊天记录(包括本地语音文件)
        String orderBySql = String.format("select %s from %s ", "voice_local_path", "tb_chat");
        // Every row's voice_local_path is read before the table is emptied, because the paths are
        // lost once the rows are gone. Empty paths and files that no longer exist are skipped. The
        // delete result is not checked. The backward walk has no effect on which files are
        // removed.
        Cursor moveToLastcursor = db.rawQuery(orderBySql, null);
        if (moveToLastcursor.moveToLast()) {
            do {
                // 查询语音文件路径，删除本地语音文件
                String voiceLocalPath = moveToLastcursor.getString(moveToLastcursor.getColumnIndex("voice_local_path"));
                if(!TextUtils.isEmpty(voiceLocalPath)){
                    File file = new File(voiceLocalPath);
                    if(file.exists()){
                        file.delete();
                    }
                }
            } while (moveToLastcursor.moveToPrevious());
        }
        moveToLastcursor.close();
        // All chat rows of every group are deleted in one statement. Unread counts in
        // tb_group_read_status are not touched.
        db.delete("tb_chat", null, null);
    }

    // group
    /**
     * 获取group组中未读聊天数量
     */
    public int getUnreadCount(String groupId) {
        // Reading a missing group has a side effect: it inserts a row with count 0 and returns 0.
        // A later setUnreadCount therefore takes the update branch.
        int count = 0;
        if(!this.hasGroupReadStatus(groupId)){
            insertGroupReadStatus(groupId, 0);
        }else{
            String table = "tb_group_read_status";
            String[] columns = { "group_id", "unread_count" };
            String selection = "group_id=?";
            String[] selectionArgs = { groupId };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("unread_count"));
                cursor.close();
            }else{
                cursor.close();
            }
        }
        return count;
    }

    /**
     * There is no existence check here. Both callers check hasGroupReadStatus first, which keeps
     * one row per group_id.
     */
    private void insertGroupReadStatus(String groupId, int count) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("unread_count", count);
        db.insert("tb_group_read_status", null, values);
    }

    /**
     * 设置group组中未读聊天数量
     */
    public void setUnreadCount(String groupId, int unreadCount) {
        // This is an upsert keyed by group_id. The update branch rewrites group_id with the same
        // value alongside the count.
        if(!this.hasGroupReadStatus(groupId)){
            insertGroupReadStatus(groupId, unreadCount);
        }else{
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("unread_count", unreadCount);
            db.update("tb_group_read_status", values, "group_id=?", new String[] { groupId});
        }

        // Only a positive stored count emits a signal, and the value emitted is always 0, so
        // subscribers must re-read the counts themselves. Setting 0, as clearUnreadCount does,
        // emits nothing.
        if(unreadCount > 0){
            unreadSubject.onNext(0);
        }
    }

    /**
     * 清空未读数量
     * @param groupId
     */
    public void clearUnreadCount(String groupId) {
        // This goes through setUnreadCount, so a group without a row gets one with count 0, and no
        // signal is emitted.
        this.setUnreadCount(groupId,0);
    }

    /**
     * 删除群组中未读聊天数量
     */
    public void deleteGroupReadStatus(String groupId) {
        // After this delete, the next getUnreadCount for the group re-creates the row with 0.
        db.delete("tb_group_read_status", "group_id= ?", new String[]{groupId});
    }

    /**
     * 清空所有群组中未读聊天数量
     */
    public void clearAllGroupReadStatus() {
        db.delete("tb_group_read_status", null, null);
    }

    /**
     * 判断群组未读数量状态是否存在
     */
    public boolean hasGroupReadStatus(String groupId) {
        String table = "tb_group_read_status";
        String[] columns = { "group_id", "unread_count" };
        String selection = "group_id=?";
        String[] selectionArgs = { groupId };
        String groupBy = null;
        String having = null;
        String orderBy = null;

        // Only the presence of a row matters. The selected columns are never read.
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 增加group组中未读聊天数量
     */
    public void addUnreadCount(String groupId, int addCount) {
        // The count is read and then written back as a separate step. For example, a stored 2 with
        // addCount 3 becomes 5 and emits a signal. A negative addCount can lower the count, and a
        // result of 0 or less emits nothing.
        int unreadCount = getUnreadCount(groupId);
        setUnreadCount(groupId,unreadCount + addCount);
    }

    // 消息中心-通知接口
    /**
     * 保存消息通知
     */
    public void saveMsgNotifications(List<MsgInfo> msgList){
        // A null list is ignored. The index runs from size down to 1, so the last element is
        // inserted first. For a list of three, the order is get(2), get(1), get(0), and that sets
        // their relative rowids.
        if(msgList != null){
            // 需要倒序插入
            for (int i = msgList.size(); i > 0; i--) {
                saveMsgNotification(msgList.get(i - 1));
            }
        }
    }

    private void saveMsgNotification(MsgInfo msgInfo){
        // Duplicates are detected by msg_id alone, regardless of watch. A notification whose id
        // already exists is skipped, and the stored row is not updated.
        String query = String.format("select * from %s where %s = ?", "tb_msg_notification", "msg_id");
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(msgInfo.getId())});
        if(cursor.moveToFirst()){
            cursor.close();
            return;
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("msg_id", msgInfo.getId());
        values.put("watch_id",msgInfo.getWatchId());
        values.put("type", msgInfo.getType());
        values.put("msg", msgInfo.getTitle());
        values.put("time", msgInfo.getTime());
        values.put("data",msgInfo.getData());
        values.put("is_read", msgInfo.getState());
        db.insert("tb_msg_notification", null, values);
    }
    /**
     * 获取指定手表的消息通知
     */
    public List<MsgInfo> getMsgNotifications(String watchId, List<Integer> msgTypes){

        // A null or empty type list returns an empty list without running any query, since the OR
        // clause below would otherwise be empty.
        List<MsgInfo> msgList = new ArrayList<>();
        if(msgTypes == null || msgTypes.isEmpty()){
            return msgList;
        }
        // The loop builds an OR chain of quoted literals. For types [51, 53] it produces type =
        // "51" or type = "53".
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < msgTypes.size(); i++) {
            if (i == 0) {
                where.append("type").append(" = ").append("\"").append(msgTypes.get(i)).append("\"");
            } else {
                where.append(" or ").append("type").append(" = ").append("\"").append(msgTypes.get(i)).append("\"");
            }
        }
        // The OR chain is wrapped in parentheses so that it stays inside the watch_id condition.
        // Rows come back newest first by msg_id.
        String orderBySql = String.format("select * from %s where %s = ? and (%s) order by %s desc", "tb_msg_notification", "watch_id", where.toString(), "msg_id");
        Cursor cursor = db.rawQuery(orderBySql, new String[]{String.valueOf(watchId)});
        if(cursor.moveToFirst())
        {
            do
            {
                MsgInfo msgInfo = new MsgInfo();
                msgInfo.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
                msgInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
                msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                msgInfo.setTitle(cursor.getString(cursor.getColumnIndex("msg")));
                msgInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
                String jsonData = cursor.getString(cursor.getColumnIndex("data"));
                msgInfo.setData(jsonData);
                // 对定位相关类型的消息数据从服务端获取的json数据进行二次处理
                if ((msgInfo.getType() == 0 || msgInfo.getType() == 23 || msgInfo.getType() == 55 || msgInfo.getType() == 53 || msgInfo.getType() == 52 || msgInfo.getType() == 51 || msgInfo.getType() == 57) && !TextUtils.isEmpty(jsonData)) {
                    // For the listed type codes with non-empty data, the JSON is parsed, and a
                    // non-empty "location" object becomes a MsgLocationInfo. Types 55 and 53 also
                    // read a non-empty "fence" object. Malformed JSON throws out of the loop.
                    JSONObject dataJsonObject = JSONObject.parseObject(jsonData);
                    JSONObject locationJsonObject = dataJsonObject.getJSONObject("location");
                    if (locationJsonObject != null && !locationJsonObject.isEmpty()) {
                        msgInfo.setMsgLocationInfo(new MsgLocationInfo(locationJsonObject));
                    }
                    // 添加出入电子围栏详细信息,仅仅针对进入与出电子围栏使用
                    if (msgInfo.getType() == 55 || msgInfo.getType() == 53) {
                        JSONObject electronicFenceInfo = dataJsonObject.getJSONObject("fence");
                        if (electronicFenceInfo != null && !electronicFenceInfo.isEmpty()) {
                            msgInfo.setElectronicFenceInfo(new ElectronicFenceInfo(electronicFenceInfo));
                        }
                    }
                }
                // is_read is mapped after the JSON step, so a parse failure there also stops the
                // state from being set.
                msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                msgList.add(msgInfo);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return msgList;
    }

    /**
     * The query is the same as in getMsgNotifications, but only the first row is mapped, which is
     * the highest msg_id among the requested types. The method returns null when the type list is
     * empty or nothing matches.
     */
    public MsgInfo getLatestMsgNotification(String watchId,List<Integer> msgTypes){
        if(msgTypes == null || msgTypes.isEmpty()){
            // 构建条件不满足，直接返回
            return null;
        }
        MsgInfo msgInfo = null;

        StringBuilder where = new StringBuilder();
        for (int i = 0; i < msgTypes.size(); i++) {
            if (i == 0) {
                where.append("type").append(" = ").append("\"").append(msgTypes.get(i)).append("\"");
            } else {
                where.append(" or ").append("type").append(" = ").append("\"").append(msgTypes.get(i)).append("\"");
            }
        }
        String orderBySql = String.format("select * from %s where %s = ? and (%s) order by %s desc", "tb_msg_notification", "watch_id", where.toString(), "msg_id");
        Cursor cursor = db.rawQuery(orderBySql, new String[]{String.valueOf(watchId)});
        if(cursor.moveToFirst())
        {
            msgInfo = new MsgInfo();
            msgInfo.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
            msgInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
            msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
            msgInfo.setTitle(cursor.getString(cursor.getColumnIndex("msg")));
            msgInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
            String jsonData = cursor.getString(cursor.getColumnIndex("data"));
            msgInfo.setData(jsonData);
            // 对定位相关类型的消息数据从服务端获取的json数据进行二次处理
            if ((msgInfo.getType() == 0 || msgInfo.getType() == 23 || msgInfo.getType() == 55 || msgInfo.getType() == 53 || msgInfo.getType() == 52 || msgInfo.getType() == 51 || msgInfo.getType() == 57) && !TextUtils.isEmpty(jsonData)) {
                JSONObject dataJsonObject = JSONObject.parseObject(jsonData);
                JSONObject locationJsonObject = dataJsonObject.getJSONObject("location");
                if (locationJsonObject != null && !locationJsonObject.isEmpty()) {
                    msgInfo.setMsgLocationInfo(new MsgLocationInfo(locationJsonObject));
                }
                // 添加出入电子围栏详细信息,仅仅针对进入与出电子围栏使用
                if (msgInfo.getType() == 55 || msgInfo.getType() == 53) {
                    JSONObject electronicFenceInfo = dataJsonObject.getJSONObject("fence");
                    if (electronicFenceInfo != null && !electronicFenceInfo.isEmpty()) {
                        msgInfo.setElectronicFenceInfo(new ElectronicFenceInfo(electronicFenceInfo));
                    }
                }
            }
            msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
        }
        cursor.close();
        return msgInfo;
    }
    /**
     * 清空所有手表的消息通知
     */
    public void clearMsgNotifications() {
        db.delete("tb_msg_notification", null, null);
    }

    /**
     * 清除内存缓存: the images held in memory. Main thread only.
     */
    public void clearMemory() {
        // This clears Glide's in-memory image cache through the application context held by
        // AppManager. The database is not involved.
        com.bumptech.glide.Glide.get(AppManager.getInstance().getContext()).clearMemory();
    }

    /**
     * 清除磁盘缓存: everything in the app's cache folders (images, downloads, web pages).
     */
    public void clearDisk() {
        // Both the internal and the external cache directory are emptied. getExternalCacheDir can
        // return null, and deleteContents returns immediately for a null folder.
        Context context = AppManager.getInstance().getContext();
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    /**
     * The walk is depth first: a directory's contents are removed before the directory itself. The
     * top folder is kept, and only its contents go. If listFiles returns null, nothing happens,
     * and the delete results are not checked.
     */
    private static void deleteContents(File folder) {
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * 清除缓存的列表: the chat records and notification messages kept from the server, which
     * the app fetches again.
     */
    public void clearLists() {
        // Chat goes first, so that its voice files are removed, and then all notifications. Unread
        // counts, the watch list, config, contacts and remote resources are left untouched.
        clearChatMessages();
        clearMsgNotifications();
    }

    /**
     * 删除指定手表的消息通知
     */
    public void deleteMsgNotificationsByWatch(String watchId) {
        String where = "watch_id=?";
        String[] whereValue = { watchId };
        db.delete("tb_msg_notification", where, whereValue);
    }

    /**
     * 删除指定类型的消息通知
     */
    public void deleteMsgNotificationsByType(String watchId, List<Integer> msgTypes) {
        if(msgTypes == null || msgTypes.isEmpty()){
            // 构建条件不满足，直接返回
            return;
        }
        // Unlike the read queries, this method binds each type as a parameter. params[0] is the
        // watch id and the types follow. For example, types [51, 53] give the clause watch_id=?
        // and (type=? or type=?) with params {watchId, "51", "53"}.
        StringBuilder where = new StringBuilder();
        int paramCount = msgTypes.size()+1;
        String[] params = new String[paramCount];
        params[0] = watchId;
        for (int i = 0; i < msgTypes.size(); i++) {
            if (i == 0) {
                where.append("type").append("=?");
                params[i+1] = String.valueOf(msgTypes.get(i));
            } else {
                where.append(" or ").append("type").append("=?");
                params[i+1] = String.valueOf(msgTypes.get(i));
            }
        }

        // The parentheses keep the OR chain from escaping the watch_id condition. Without them,
        // rows of other watches matching a later type would also be deleted.
        db.delete("tb_msg_notification", "watch_id=? and ("+where.toString()+")", params);
    }

    /**
     * 删除一条消息通知
     */
    public void deleteMsgNotification(String watchId, String msgId) {
        db.delete("tb_msg_notification", "watch_id=? and msg_id=?", new String[]{watchId, msgId});
    }

    public int getUnreadMsgCount(String watchId){
        // The count is the number of rows the cursor holds, with is_read = "0" for this watch.
        // Every matching row is selected just to be counted.
        String query = String.format("select * from %s where %s = \"%s\" and %s = ? ", "tb_msg_notification", "is_read", 0, "watch_id");
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(watchId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getUnreadMsgCountByType(String watchId, List<Integer> msgTypes){
        if(msgTypes == null || msgTypes.isEmpty()){
            // 构建条件不满足，直接返回
            return 0;
        }
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < msgTypes.size(); i++) {
            if (i == 0) {
                where.append("type").append(" = ").append("\"").append(msgTypes.get(i)).append("\"");
            } else {
                where.append(" or ").append("type").append(" = ").append("\"").append(msgTypes.get(i)).append("\"");
            }
        }
        // This adds the same OR chain of quoted type literals as getMsgNotifications, inside
        // parentheses, to the unread and watch filter. An empty type list returns 0 without a
        // query.
        String query = String.format("select * from %s where %s = \"%s\" and %s = ? and (%s)", "tb_msg_notification", "is_read", 0, "watch_id", where);
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(watchId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The match is by msg_id only, so every notification with that id is marked read, whatever its
     * watch.
     */
    public void markMsgReadById(String msgId){
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db.update("tb_msg_notification", values, "msg_id=?", new String[]{msgId});
    }

    public void markMsgsReadByWatch(String watchId){
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db.update("tb_msg_notification", values, "watch_id=?", new String[]{watchId});
    }

    /**
     * The parameters are built exactly as in deleteMsgNotificationsByType, with the watch id first
     * and then one bound value per type. Only the is_read column is changed.
     */
    public void markMsgsReadByType(String watchId,List<Integer> msgTypes){
        if(msgTypes == null || msgTypes.isEmpty()){
            // 构建条件不满足，直接返回
            return;
        }
        StringBuilder where = new StringBuilder();
        int paramCount = msgTypes.size()+1;
        String[] params = new String[paramCount];
        params[0] = watchId;
        for (int i = 0; i < msgTypes.size(); i++) {
            if (i == 0) {
                where.append("type").append("=?");
                params[i+1] = String.valueOf(msgTypes.get(i));
            } else {
                where.append(" or ").append("type").append("=?");
                params[i+1] = String.valueOf(msgTypes.get(i));
            }
        }
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db.update("tb_msg_notification", values, "watch_id=? and ("+where.toString()+")", params);
    }

    // 手表列表
    public List<WatchInfo> getWatchList() {

        List<WatchInfo> watchList = new ArrayList<>();

        // Every stored watch is returned, with no ordering clause.
        String selectSQL = String.format("select * from %s", "tb_watch_list");

        Cursor cursor = db.rawQuery(selectSQL, null);

        if (cursor.moveToFirst()) {

            do {
                WatchInfo model = new WatchInfo();

                model.setId(cursor.getString(cursor.getColumnIndex("watch_id")));
                model.setName(cursor.getString(cursor.getColumnIndex("nickname")));
                model.setWatchPhone(cursor.getString(cursor.getColumnIndex("phone")));
                model.setShortPhoneNum(cursor.getString(cursor.getColumnIndex("short_phone")));
                model.setSecondPhoneNum(cursor.getString(cursor.getColumnIndex("another_phone")));
                model.setIsOnline(cursor.getInt(cursor.getColumnIndex("is_online")) != 0);
                model.setBirth(cursor.getString(cursor.getColumnIndex("birthday")));
                model.setElectricity(cursor.getInt(cursor.getColumnIndex("electric")));
                model.setHeight(cursor.getString(cursor.getColumnIndex("height")));
                model.setWeight(cursor.getString(cursor.getColumnIndex("weight")));
                model.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmware_version")));
                model.setHeadImageUrl(cursor.getString(cursor.getColumnIndex("headimage_url")));
                model.setIsAdmin(cursor.getInt(cursor.getColumnIndex("is_admin")) != 0);
                model.setProductType(cursor.getString(cursor.getColumnIndex("product_type")));
                model.setRelation(cursor.getString(cursor.getColumnIndex("relation")));
                // sex and grade_level are stored as ints by saveWatch through toIntValue and
                // turned back here through valueOf. is_online and is_admin are stored as 0/1, and
                // any non-zero value reads as true.
                model.setSex(Sex.valueOf( cursor.getInt(cursor.getColumnIndex("sex"))));
                model.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
                model.setGradeLevel(GradeLevel.valueOf(cursor.getInt(cursor.getColumnIndex("grade_level"))));
                model.setClassNumber(cursor.getString(cursor.getColumnIndex("class_number")));
                model.setImei(cursor.getString(cursor.getColumnIndex("imei")));

                watchList.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return watchList;
    }

    /**
     * 保存手表列表
     * 先清空手表列表再整表保存，并删除已不存在的手表的配置和状态数据
     * @param datas
     */
    public void saveWatchList(List<WatchInfo> datas) {
        // The table is emptied first. A null list therefore leaves no watches and also skips the
        // orphan cleanup, so config and status rows of earlier watches remain.
        clearWatchList();
        if (datas != null) {
            for (WatchInfo watchInfo : datas) {
                saveWatch(watchInfo);
            }
            // The cleanup runs after every insert, so config and status rows whose watch_id is in
            // the new list survive.
            deleteOrphanWatchData();
        }
    }

    /**
     * 删除孤儿数据
     * 手表列表中已不存在的手表的配置和状态
     */
    public void deleteOrphanWatchData(){

        // Config and status rows whose watch_id is missing from tb_watch_list are deleted.
        // Contacts, notifications, remote resources and read counts of removed watches are not
        // touched here; clearWatchData and the other clear methods handle those.
        String sql1 = String.format("delete from %s where %s not in (select %s from %s)",
                "tb_watch_config_new","watch_id","watch_id","tb_watch_list");
        db.execSQL(sql1);

        String sql2 = String.format("delete from %s where %s not in (select %s from %s)",
                "tb_watch_status", "watch_id", "watch_id","tb_watch_list");
        db.execSQL(sql2);

    }

    /**
     * 删除所有手表列表数据
     * 除了状态数据
     */
    public void clearWatchList() {
        // Only the list table is cleared. Status and config rows stay until deleteOrphanWatchData
        // runs.
        db.execSQL("delete from tb_watch_list");
    }

    /**
     * 保存手表数据（单条），已存在的手表不进行覆盖
     */
    public void saveWatch(WatchInfo watch) {
        // An existing watch_id is never overwritten. When the same id appears twice in one
        // saveWatchList batch, the first entry is kept.
        String query = String.format("select * from %s where %s = ?", "tb_watch_list", "watch_id");
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(watch.getId())});
        if (cursor.moveToFirst()) {
            // 已经存在的手表，不进行覆盖保存
            cursor.close();
            return;
        }
        cursor.close();
        ContentValues values = new ContentValues();

        values.put("watch_id", watch.getId());
        values.put("nickname",watch.getName());
        values.put("phone",watch.getWatchPhoneNum());
        values.put("short_phone",watch.getShortPhoneNum());
        values.put("another_phone",watch.getSecondPhoneNum());
        values.put("is_online",watch.isOnline()?1:0);
        values.put("birthday",watch.getBirth());
        values.put("electric",watch.getElectricity());
        values.put("height",watch.getHeight());
        values.put("weight",watch.getWeight());
        values.put("firmware_version",watch.getFirmwareVersion());
        values.put("headimage_url",watch.getHeadImageUrl());
        values.put("is_admin",watch.isAdmin()?1:0);
        values.put("product_type",watch.getProductType());
        values.put("relation",watch.getRelation());
        // getSex() and getGradeLevel() must be non-null, because their int codes are read
        // directly.
        values.put("sex",watch.getSex().toIntValue());
        values.put("timestamp",watch.getTime());
        values.put("grade_level",watch.getGradeLevel().toIntValue());
        values.put("class_number",watch.getClassNumber());
        values.put("imei",watch.getImei());

        db.insert("tb_watch_list", null, values);
    }

    /**
     * 获取手表状态
     */
    public WatchStatusInfo getWatchStatus(String watchId) {
        // A null or empty id returns null without a query. The method also returns null when no
        // status row exists.
        if(TextUtils.isEmpty(watchId)) return null;
        String query = String.format("select * from %s where %s = ?","tb_watch_status","watch_id");
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(watchId)});
        WatchStatusInfo watchStatusInfo = null;
        if (cursor.moveToFirst()) {
            watchStatusInfo = new WatchStatusInfo();

            watchStatusInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
            watchStatusInfo.setAccuracy(cursor.getInt(cursor.getColumnIndex("accuracy")));
            watchStatusInfo.setElectricity(cursor.getInt(cursor.getColumnIndex("electric")));

            watchStatusInfo.setGpsTime(cursor.getLong(cursor.getColumnIndex("gps_time")));

            watchStatusInfo.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));

            watchStatusInfo.setIsOnline(cursor.getInt(cursor.getColumnIndex("is_online")) != 0);
            watchStatusInfo.setLat(cursor.getString(cursor.getColumnIndex("lat")));
            watchStatusInfo.setLon(cursor.getString(cursor.getColumnIndex("lon")));
            watchStatusInfo.setNetType(cursor.getString(cursor.getColumnIndex("net_type")));
            watchStatusInfo.setLocationType(cursor.getInt(cursor.getColumnIndex("location_type")));
            watchStatusInfo.setWalkNum(cursor.getInt(cursor.getColumnIndex("walk_num")));

            // The address column holds the JSON text written by insertWatchStatus or
            // updateWatchStatus. When parsing yields null, the geocode info stays null.
            JSONObject jsonObject = JSONObject.parseObject(
                    cursor.getString(cursor.getColumnIndex("address")));
            if (jsonObject != null) {
                watchStatusInfo.setGeoCodeResultInfo(new GeoCodeResultInfo(jsonObject));
            } else {
                watchStatusInfo.setGeoCodeResultInfo(null);
            }
            watchStatusInfo.setHasMoreData(cursor.getInt(cursor.getColumnIndex("has_more_data")));
            watchStatusInfo.setIndoor(cursor.getInt(cursor.getColumnIndex("is_indoor")) == 1);
            watchStatusInfo.setSdkProvider(cursor.getInt(cursor.getColumnIndex("sdk_provider")));
            watchStatusInfo.setIndoorBuildingId(cursor.getString(cursor.getColumnIndex("indoor_building_id")));
            watchStatusInfo.setIndoorFloor(cursor.getString(cursor.getColumnIndex("indoor_floor")));
            watchStatusInfo.setIndoorAddress(cursor.getString(cursor.getColumnIndex("indoor_address")));
            watchStatusInfo.setEncryptWifiList(cursor.getString(cursor.getColumnIndex("encrypt_wifi_list")));
        }
        cursor.close();
        return watchStatusInfo;
    }

    /**
     * 保存手表状态
     * 对于表中已经存在的手表状态进行更新操作，不存在的执行插入操作
     */
    public void saveWatchStatus(WatchStatusInfo model){
        // This is an upsert keyed by the model's watch id: an existing row is updated, and a
        // missing one is inserted.
        if (hasWatchStatus(model)) {
            updateWatchStatus(model);
        } else {
            insertWatchStatus(model);
        }
    }

    private boolean hasWatchStatus(WatchStatusInfo model){
        Cursor cursor = db.query("tb_watch_status", null, "watch_id=?", new String[]{model.getWatchId()},null,null,null);
        boolean b = cursor.moveToFirst();
        cursor.close();
        return b;
    }

    /**
     * The existence check is repeated here, so inserting never adds a second row for the same
     * watch.
     */
    private void insertWatchStatus(WatchStatusInfo model){
        String query = String.format("select * from %s where %s = ?", "tb_watch_status", "watch_id");
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(model.getWatchId())});
        if (cursor.moveToFirst()) {
            // 已经存在的手表，不进行覆盖保存
            cursor.close();
            return;
        }

        cursor.close();

        ContentValues values = new ContentValues();
        values.put("watch_id",model.getWatchId());
        values.put("accuracy",model.getAccuracy());

        values.put("electric",model.getElectricity());
        values.put("gps_time",model.getGpsTime());
        values.put("timestamp",model.getTime());
        values.put("is_online",model.isOnline()?1:0);

        values.put("lat",model.getLat());
        values.put("lon",model.getLon());
        values.put("net_type",model.getNetType());
        values.put("location_type",model.getLocationType());
        values.put("walk_num",model.getWalkNum());

        // The geocode result is stored as JSON text so that getWatchStatus can rebuild a
        // GeoCodeResultInfo from it.
        if(model.getGeoCodeResultInfo()!=null){
            values.put("address",model.getGeoCodeResultInfo().toJSONString());
        }else{
            values.put("address","");
        }
        values.put("has_more_data",model.getHasMoreData());
        values.put("is_indoor",model.isIndoor()?1:0);
        values.put("sdk_provider",model.getSdkProvider());
        values.put("indoor_building_id",model.getIndoorBuildingId());
        values.put("indoor_floor",model.getIndoorFloor());
        values.put("indoor_address",model.getIndoorAddress());
        values.put("encrypt_wifi_list",model.getEncryptWifiList());

        db.insert("tb_watch_status", null, values);
    }

    /**
     * Every column is rewritten, including watch_id. The column list must stay in step with
     * insertWatchStatus and with the reads in getWatchStatus.
     */
    private void updateWatchStatus(WatchStatusInfo model){

        ContentValues values = new ContentValues();
        values.put("watch_id",model.getWatchId());
        values.put("accuracy",model.getAccuracy());

        values.put("electric",model.getElectricity());
        values.put("gps_time",model.getGpsTime());
        values.put("timestamp",model.getTime());
        values.put("is_online",model.isOnline()?1:0);

        values.put("lat",model.getLat());
        values.put("lon",model.getLon());
        values.put("net_type",model.getNetType());
        values.put("location_type",model.getLocationType());
        values.put("walk_num",model.getWalkNum());

        if(model.getGeoCodeResultInfo()!=null){
            values.put("address",model.getGeoCodeResultInfo().toJSONString());
        }else{
            values.put("address","");
        }
        values.put("has_more_data",model.getHasMoreData());
        values.put("is_indoor",model.isIndoor()?1:0);
        values.put("sdk_provider",model.getSdkProvider());
        values.put("indoor_building_id",model.getIndoorBuildingId());
        values.put("indoor_floor",model.getIndoorFloor());
        values.put("indoor_address",model.getIndoorAddress());
        values.put("encrypt_wifi_list",model.getEncryptWifiList());

        db.update("tb_watch_status", values, "watch_id=?",new String[]{model.getWatchId()});
    }

    // 相册图片未读记录
    /**
     * 获取未读指定类型图片数量
     */
    public int getUnreadPictureCount(String watchId, int albumType) {
        // Counts are kept per pair of watch and album type. The result is 0 when no row exists for
        // that pair.
        String selectSQL = String.format("select %s from %s where %s = ? and %s = \"%s\" ", "unread_picture_count", "tb_album_picture_read_statues", "watch_id", "album_type", albumType);
        Cursor cursor = db.rawQuery(selectSQL, new String[]{String.valueOf(watchId)});

        int count = 0;
        if(cursor.moveToFirst()){
            count = cursor.getInt(cursor.getColumnIndex("unread_picture_count"));
        }

        cursor.close();
        return count;
    }

    /**
     * This is an upsert keyed by (watch_id, album_type). The existence check runs before the
     * values are built, and both branches write the same three columns.
     */
    public void saveUnreadPictureCount(String watchId, int albumType, int unreadPictureCount){
        boolean hasPictureReadStatus = hasPictureReadStatus(watchId, albumType);
        ContentValues values = new ContentValues();
        values.put("watch_id",watchId);
        values.put("album_type", albumType);
        values.put("unread_picture_count",unreadPictureCount);

        if (hasPictureReadStatus) {
            db.update("tb_album_picture_read_statues", values, "watch_id = ? and album_type = ?", new String[]{watchId, String.valueOf(albumType)});
        } else {
            db.insert("tb_album_picture_read_statues", null, values);
        }
    }

    /**
     * 判断图片读取状态是否存在
     */
    public boolean hasPictureReadStatus(String watchId, int albumType) {
        // Only whether a row exists is returned. The selected count column is never read.
        String selectSQL = String.format("select %s from %s where %s = ? and %s = \"%s\" ", "unread_picture_count", "tb_album_picture_read_statues", "watch_id", "album_type", albumType);
        Cursor cursor = db.rawQuery(selectSQL, new String[]{String.valueOf(watchId)});

        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    /**
     * The count is written as 0, which creates the row when it is missing, rather than deleting
     * it.
     */
    public void resetUnreadPictureCount(String watchId, int albumType) {
        saveUnreadPictureCount(watchId,albumType,0);
    }

    /**
     * 删除图片未读记录
     */
    public void deletePictureReadStatus(String watchId) {
        String where = "watch_id=?";
        String[] whereValue = { watchId };
        db.delete("tb_album_picture_read_statues", where, whereValue);
    }

    // 远程资源未读记录
    /**
     * 获取未读远程资源数量
     */
    public int getUnreadRemoteResCount(String watchId, int remoteResType) {
        // This mirrors getUnreadPictureCount for remote resource types. It returns 0 when the
        // watch and type pair has no row.
        String selectSQL = String.format("select %s from %s where %s = ? and %s = \"%s\" ", "unread_remote_res_count", "tb_remote_res_read_statues", "watch_id", "remote_res_type", remoteResType);
        Cursor cursor = db.rawQuery(selectSQL, new String[]{String.valueOf(watchId)});

        int count = 0;
        if(cursor.moveToFirst()){
            count = cursor.getInt(cursor.getColumnIndex("unread_remote_res_count"));
        }
        cursor.close();

        return count;
    }

    /**
     * This is an upsert keyed by (watch_id, remote_res_type), built the same way as
     * saveUnreadPictureCount.
     */
    public void saveUnreadRemoteResCount(String watchId, int remoteResType, int unreadRemoteResCount){
        boolean hasPictureReadStatus = hasRemoteResReadStatus(watchId, remoteResType);
        ContentValues values = new ContentValues();
        values.put("watch_id",watchId);
        values.put("remote_res_type", remoteResType);
        values.put("unread_remote_res_count",unreadRemoteResCount);

        if (hasPictureReadStatus) {
            db.update("tb_remote_res_read_statues", values, "watch_id = ? and remote_res_type = ?", new String[]{watchId, String.valueOf(remoteResType)});
        } else {
            db.insert("tb_remote_res_read_statues", null, values);
        }
    }

    /**
     * 判断远程资源未读状态是否存在
     */
    public boolean hasRemoteResReadStatus(String watchId, int remoteResType) {
        String selectSQL = String.format("select %s from %s where %s = ? and %s = \"%s\" ", "unread_remote_res_count", "tb_remote_res_read_statues", "watch_id", "remote_res_type", remoteResType);
        Cursor cursor = db.rawQuery(selectSQL, new String[]{String.valueOf(watchId)});

        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    public void resetUnreadRemoteResCount(String watchId, int remoteResType) {
        saveUnreadRemoteResCount(watchId,remoteResType,0);
    }

    /**
     * 删除远程资源未读记录
     */
    public void deleteRemoteResReadStatus(String watchId) {
        String where = "watch_id=?";
        String[] whereValue = { watchId };
        db.delete("tb_remote_res_read_statues", where, whereValue);
    }

    // 远程资源信息保存

    /**
     * 更新未删除的远程资源信息
     * @param watchId 手表id
     * @param remoteResInfo 保存远程资源
     */
    public void updateRemoteRes(String watchId,RemoteResInfo remoteResInfo){

        // Only rows not soft-deleted (tb_is_delete = 0) match, so a soft-deleted record is left
        // unchanged. getCreateTime() must be non-null, and its millisecond value is what gets
        // stored.
        ContentValues values = new ContentValues();

        values.put("watch_id", watchId);
        values.put("remote_res_type", remoteResInfo.getResType());
        values.put("remote_res_id", remoteResInfo.getId());
        values.put("cache_remote_res_uri", remoteResInfo.getUri());

        values.put("remote_res_size", remoteResInfo.getSize());
        values.put("remote_res_duration", remoteResInfo.getDuration());
        values.put("remote_res_create_time", remoteResInfo.getCreateTime().getTime());
        values.put("remote_res_cache_file_path", remoteResInfo.getCacheFilePath());
        values.put("remote_res_thumbnail_file_path", remoteResInfo.getThumbnailFilePath());
        values.put("remote_res_download_state", remoteResInfo.getDownloadState());
        values.put("tb_is_delete",0);

        // The key is watch id, resource id and resource type. Zero matching rows means nothing
        // happens, with no insert.
        db.update("tb_remote_res", values, "watch_id=? and remote_res_id=? and remote_res_type=? and tb_is_delete= 0",
                new String[]{watchId,String.valueOf(remoteResInfo.getId()),String.valueOf(remoteResInfo.getResType())});

    }

    /**
     * 保存远程资源到本地数据库
     */
    public void insertRemoteRes(String watchId, RemoteResInfo remoteResInfo) {
        // hasRemoteRes ignores tb_is_delete, so a soft-deleted record with the same key also
        // blocks the insert. New rows start with tb_is_delete set to 0.
        if(hasRemoteRes(watchId,String.valueOf(remoteResInfo.getId()),String.valueOf(remoteResInfo.getResType()))){
            return;
        }
        ContentValues values = new ContentValues();

        values.put("watch_id", watchId);
        values.put("remote_res_type", remoteResInfo.getResType());
        values.put("remote_res_id", remoteResInfo.getId());
        values.put("cache_remote_res_uri", remoteResInfo.getUri());

        values.put("remote_res_size", remoteResInfo.getSize());
        values.put("remote_res_duration", remoteResInfo.getDuration());
        values.put("remote_res_create_time", remoteResInfo.getCreateTime().getTime());
        values.put("remote_res_cache_file_path", remoteResInfo.getCacheFilePath());
        values.put("remote_res_thumbnail_file_path", remoteResInfo.getThumbnailFilePath());
        values.put("remote_res_download_state", remoteResInfo.getDownloadState());
        values.put("tb_is_delete", 0);

        db.insert("tb_remote_res", null, values);
    }

    /**
     * This is a soft delete: the row stays but drops out of getRemoteResList. getRemoteRes and the
     * min/max id queries still see it.
     */
    public void markRemoteResDeleted(String watchId, String remoteResId,String remoteResType) {
        ContentValues values = new ContentValues();

        values.put("tb_is_delete", 1);
        db.update("tb_remote_res", values, "watch_id=? and remote_res_id=? and remote_res_type=? and tb_is_delete= 0",
                new String[]{watchId,remoteResId,remoteResType});
    }

    /**
     * 获取该手表的远程发现资源
     */
    public List<RemoteResInfo> getRemoteResList(String watchId,
                                                RemoteResInfo.RemoteResCategory remoteResCategory,
                                                long currentRemoteIdentification,
                                                int pageCount) {

        // Each row's type is mapped to a category name in SQL: type 1 gives REMOTE_CAMERA, type 3
        // gives REMOTE_VOICE, and any other type gives WATCH_ALBUM. The result is compared with
        // the requested category's toString(). Only rows not soft-deleted are selected.
        List<RemoteResInfo> remoteList = new ArrayList<>();

        // 选择出属于该手表并且属于相同资源的数据
        String part1 = String.format("select * from %s where %s = ? and (case when %s = %s then \"%s\" " +
                        "when %s = %s then \"%s\" else \"%s\" end) = \"%s\" " +
                        "and %s = 0",
                "tb_remote_res",
                "watch_id",
                // 当该资源是被区分为相机拍摄区别对待
                "remote_res_type", 1,
                RemoteResInfo.RemoteResCategory.REMOTE_CAMERA.toString(),
                // 当该资源是被区分为语音录制区别对待
                "remote_res_type", 3,
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE.toString(),
                RemoteResInfo.RemoteResCategory.WATCH_ALBUM.toString(),
                remoteResCategory.toString(),
                "tb_is_delete");

        // -1 means the page starts at the smallest id and runs ascending; -2 means it starts at
        // the largest and runs descending. Any other value is an anchor id: a negative pageCount
        // pages below it, a positive one above it. The limit is always abs(pageCount).
        String part2 = "";
        if(currentRemoteIdentification == -1L){
            // 从最小的资源id开始查询
            part2 = String.format(" order by cast(%s as LONG) limit %s","remote_res_id",Math.abs(pageCount));
        }else if(currentRemoteIdentification == -2L){
            // 从最大的资源id开始查询
            part2 = String.format(" order by cast(%s as LONG) desc limit %s","remote_res_id",Math.abs(pageCount));
        }else{
            // 向标识之前查询
            if(pageCount<0){
                // For example, anchor 50 with pageCount -20 selects ids below 50, largest first,
                // at most 20. Ids are cast for numeric ordering.
                part2 = String.format(" and %s < %s order by cast(%s as LONG) desc limit %s",
                        "remote_res_id", currentRemoteIdentification, "remote_res_id", Math.abs(pageCount));
            }else{
                // 向标识之后查询
                part2 = String.format(" and %s > %s order by cast(%s as LONG) limit %s",
                        "remote_res_id", currentRemoteIdentification, "remote_res_id", Math.abs(pageCount));
            }

        }

        String selectSQL = part1 + part2;
        // Rows are added in query order, so the list is ascending for -1 and for positive counts,
        // and descending for -2 and for negative counts. Unlike the chat methods, nothing is
        // reversed here.
        Cursor moveToLastcursor = db.rawQuery(selectSQL, new String[]{String.valueOf(watchId)});
        if(moveToLastcursor.moveToFirst()) {
            do
            {
                RemoteResInfo remoteResInfo = new RemoteResInfo();
                remoteResInfo.setResType(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("remote_res_type")));
                remoteResInfo.setId(moveToLastcursor.getLong(moveToLastcursor.getColumnIndex("remote_res_id")));
                remoteResInfo.setUri(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("cache_remote_res_uri")));
                remoteResInfo.setSize(moveToLastcursor.getLong(moveToLastcursor.getColumnIndex("remote_res_size")));
                remoteResInfo.setDuration(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("remote_res_duration")));
                Date createDate = new Date(moveToLastcursor.getLong(moveToLastcursor.getColumnIndex("remote_res_create_time")));
                remoteResInfo.setCreateTime(createDate);
                remoteResInfo.setCacheFilePath(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("remote_res_cache_file_path")));
                remoteResInfo.setThumbnailFilePath(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("remote_res_thumbnail_file_path")));
                remoteResInfo.setDownloadState(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("remote_res_download_state")));
                remoteResInfo.setPlaying(false);

                remoteList.add(remoteResInfo);
            } while (moveToLastcursor.moveToNext());
        }
        moveToLastcursor.close();
        return remoteList;
    }

    public RemoteResInfo getRemoteRes(String watchId, String resType, String resId){
        // Column order in the SQL is watch_id, remote_res_id, remote_res_type, and the argument
        // array must follow that order. The soft-delete flag is ignored, and null is returned when
        // nothing matches.
        String sql = String.format("select * from %s where %s = ? and %s = ? and %s = ?", "tb_remote_res", "watch_id", "remote_res_id", "remote_res_type");

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(watchId), String.valueOf(resId), String.valueOf(resType)});
        RemoteResInfo remoteResInfo = null;
        if (cursor.moveToFirst()) {
            remoteResInfo = new RemoteResInfo();
            remoteResInfo.setResType(cursor.getInt(cursor.getColumnIndex("remote_res_type")));
            remoteResInfo.setId(cursor.getLong(cursor.getColumnIndex("remote_res_id")));
            remoteResInfo.setUri(cursor.getString(cursor.getColumnIndex("cache_remote_res_uri")));
            remoteResInfo.setSize(cursor.getLong(cursor.getColumnIndex("remote_res_size")));
            remoteResInfo.setDuration(cursor.getInt(cursor.getColumnIndex("remote_res_duration")));
            Date createDate = new Date(cursor.getLong(cursor.getColumnIndex("remote_res_create_time")));
            remoteResInfo.setCreateTime(createDate);
            remoteResInfo.setCacheFilePath(cursor.getString(cursor.getColumnIndex("remote_res_cache_file_path")));
            remoteResInfo.setThumbnailFilePath(cursor.getString(cursor.getColumnIndex("remote_res_thumbnail_file_path")));
            remoteResInfo.setDownloadState(cursor.getInt(cursor.getColumnIndex("remote_res_download_state")));
            remoteResInfo.setPlaying(false);
        }
        cursor.close();
        return remoteResInfo;
    }

    private boolean hasRemoteRes(String watchId, String remoteResId,String remoteResType){

        // The same three-column lookup as getRemoteRes, used only for presence. It counts rows
        // whether or not they are soft-deleted.
        String sql = String.format("select * from %s where %s = ? and %s = ? and %s = ?", "tb_remote_res", "watch_id", "remote_res_id", "remote_res_type");

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(watchId), String.valueOf(remoteResId), String.valueOf(remoteResType)});
        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    /**
     * 根据远程资源类型和手表获取，已经存储的最大值identification
     * @param watchId
     * @param remoteResCategory
     * @return
     */
    public long getMaxRemoteResId(String watchId,RemoteResInfo.RemoteResCategory remoteResCategory) {
        return queryRemoteResId(watchId,remoteResCategory,"desc");
    }

    /**
     * 根据远程资源类型和手表获取，已经存储的最小值identification
     */
    public long getMinRemoteResId(String watchId,RemoteResInfo.RemoteResCategory remoteResCategory) {
        return queryRemoteResId(watchId,remoteResCategory,"asc");
    }

    /**
     * This uses the same type-to-category mapping as getRemoteResList, and orderMethod ("desc" or
     * "asc") is appended to the numeric ordering. The first row's id is returned, or 0 when the
     * watch has none in that category. Soft-deleted rows are included.
     */
    private long queryRemoteResId(String watchId,RemoteResInfo.RemoteResCategory remoteResCategory,String orderMethod){
        long resIdentification = 0;

        String sql = String.format("select * from %s where %s = ? and (case when %s = %s then \"%s\" " +
                        "when %s = %s then \"%s\" else \"%s\" end) = \"%s\" " +
                        "order by cast(%s as LONG) %s ",
                "tb_remote_res",
                "watch_id",
                // 当该资源是被区分为相机拍摄区别对待
                "remote_res_type", 1,
                RemoteResInfo.RemoteResCategory.REMOTE_CAMERA.toString(),
                // 当该资源是被区分为语音录制区别对待
                "remote_res_type", 3,
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE.toString(),
                RemoteResInfo.RemoteResCategory.WATCH_ALBUM.toString(),
                remoteResCategory.toString(),
                "remote_res_id", orderMethod);

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(watchId)});
        if(cursor.moveToFirst()){
            resIdentification = cursor.getLong(cursor.getColumnIndex("remote_res_id"));

        }
        cursor.close();

        return resIdentification;
    }

    public void deleteRemoteRes(String watchId){

        // All resource rows of the watch are removed, soft-deleted ones included. Cached files
        // named in those rows are not deleted from disk.
        db.delete("tb_remote_res", "watch_id=?",new String[]{ watchId });


    }

    // 手表配置表
    /**
     * 保存手表最新的配置表数据
     */
    public void saveWatchConfig(String watchId,String key,String json){

        // The config is stored as one JSON text per pair of watch_id and key. An existing pair is
        // updated in place; otherwise a row is inserted.
        ContentValues values = new ContentValues();
        values.put("watch_id",watchId);
        values.put("key",key);
        values.put("data",json);
        if(hasWatchConfig(watchId,key)){
            //存在这个手表的配置数据，就进行更新操作。
            db.update("tb_watch_config_new", values,  "watch_id=? and key=?",  new String[]{watchId,key});
        }else{
            //数据库中没有这条配置数据，就插入。
            db.insert("tb_watch_config_new", null, values);
        }
    }

    public boolean hasWatchConfig(String watchId,String key) {
        String sql = String.format("select * from %s where %s = ? and %s = ? ", "tb_watch_config_new", "watch_id", "key");
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(watchId), String.valueOf(key)});

        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    /**
     * This returns "" rather than null when the pair has no row, so callers must check for empty
     * text before parsing.
     */
    public String getWatchConfig(String watchId,String key) {
        String sql = String.format("select %s from %s where %s = ? and %s = ?", "data","tb_watch_config_new","watch_id", "key");

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(watchId), String.valueOf(key)});

        String json = "";

        if (cursor.moveToFirst()) {
            json = cursor.getString(cursor.getColumnIndex("data"));
        }
        cursor.close();
        return json;
    }

    // shared attribute 表
    /**
     * 获取共享属性
     * @param key 键
     * @return json
     */
    public JSONObject getSharedAttribute(String key){
        // This returns null when the key is absent. Otherwise the stored text is parsed with
        // fastjson, and a parse error propagates.
        String sql = String.format("select %s from %s where %s = ? ", "data","tb_shared_attributes", "key");

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});
        JSONObject jsonObject = null;

        if (cursor.moveToFirst()) {
            String json = cursor.getString(cursor.getColumnIndex("data"));
            jsonObject = JSONObject.parseObject(json);
        }
        cursor.close();
        return jsonObject;
    }

    /**
     * 保存共享属性值
     * @param key 键
     * @param attribute json
     */
    public void saveSharedAttribute(String key,JSONObject attribute){

        ContentValues values = new ContentValues();
        values.put("key",key);
        // attribute must be non-null, because it is serialized before the existence check. The
        // whole JSON value for the key is replaced each time.
        values.put("data",attribute.toJSONString());
        if(hasSharedAttribute(key)){
            //存在这个共享属性，就进行更新操作。
            db.update("tb_shared_attributes", values,  "key=?",  new String[]{key});
        }else{
            //数据库中没有这个共享属性，就插入。
            db.insert("tb_shared_attributes", null, values);
        }
    }

    /**
     * 判断是否存在共享属性
     * @param key 键
     * @return boolean
     */
    public boolean hasSharedAttribute(String key){
        String sql = String.format("select * from %s where %s = ? ", "tb_shared_attributes", "key");
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});

        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    // 亲情号码表

    /**
     * 加载该手表联系人信息
     * @param watchId 手表id
     * @return list<ContactsInfo>
     */
    public List<ContactsInfo> getContacts(String watchId){
        // Every contact of the watch is returned, with no ordering clause. The boolean permission
        // and display flags are stored as 0/1 and read back as value == 1.
        List<ContactsInfo> contactsList = new ArrayList<>();
        String selectSQL = String.format("select * from %s where %s = ? ", "tb_contacts", "watch_id");
        Cursor moveToLastcursor = db.rawQuery(selectSQL, new String[]{String.valueOf(watchId)});
        if(moveToLastcursor.moveToFirst())
        {
            do
            {
                ContactsInfo model = new ContactsInfo();
                model.setId(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("contacts_id")));
                model.setName(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("name")));
                model.setPhone(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("phone")));
                model.setShortNumber(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("short_number")));
                model.setPhone2(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("phone2")));
                model.setShortNumber2(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("short_number_2")));
                model.setIsHaveAuthorityEmergency(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_have_authority_emergency"))==1);
                model.setIsHaveAuthorityNormal(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_have_authority_normal"))==1);
                model.setIsHaveAuthorityMonitor(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_have_authority_monitor"))==1);
                model.setIsHaveAuthorityRemoteShoot(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_have_authority_remote_shoot"))==1);
                model.setIsHaveAuthorityRemoteRecord(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_have_authority_remote_record"))==1);
                model.setHeadImageUrl(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("headimage_url")));
                model.setDisplayPhoneNumber(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_display_phone_number"))==1);
                model.setDisplayShortNumber(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("is_display_short_number"))==1);
                model.setAutoAnswerTime(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("auto_answer_time")));
                model.setOrderNum(moveToLastcursor.getInt(moveToLastcursor.getColumnIndex("order_num")));
                model.setFriendWatchId(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("friend_watch_id")));
                model.setUserId(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("user_id")));
                model.setGroupId(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("group_id")));
                model.setGroupType(moveToLastcursor.getString(moveToLastcursor.getColumnIndex("group_type")));
                contactsList.add(model);
            }while(moveToLastcursor.moveToNext());
        }
        moveToLastcursor.close();
        return contactsList;
    }

    /**
     * 保存联系人列表到本地数据库
     * 先将该手表的联系人全部删除，然后再进行保存
     * @param watchId 手表id
     * @param contactsList 联系人列表
     */
    public void saveContacts(String watchId,List<ContactsInfo> contactsList){

        // 删除本地该手表的所有联系人，再保存最新的联系人
        db.delete("tb_contacts", "watch_id=?", new String[]{ watchId });

        // contactsList must be non-null. Because the watch's rows were just deleted, hasContact in
        // saveContact only finds an earlier entry of this same list with the same id, and that
        // entry is then overwritten by the later one.
        for (ContactsInfo contactsModel: contactsList){
            saveContact(watchId,contactsModel);
        }

    }

    /**
     * 保存联系人信息到本地数据库
     * 如果本地存在，就对数据进行更新操作，如果没有，就进行保存操作
     * @param watchId 手表id
     * @param contactsModel 联系人实体对象
     */
    public void saveContact(String watchId, ContactsInfo contactsModel) {

        // The values are built before the existence check, so the update and insert branches write
        // the same columns. The update matches on the pair of watch_id and contacts_id.
        ContentValues values = new ContentValues();

        values.put("watch_id", watchId);
        values.put("contacts_id",contactsModel.getId());
        values.put("name", contactsModel.getName());
        values.put("phone", contactsModel.getPhone());
        values.put("short_number", contactsModel.getShortNumber());
        values.put("phone2", contactsModel.getPhone2());
        values.put("short_number_2", contactsModel.getShortNumber2());
        values.put("is_have_authority_emergency", contactsModel.isHaveAuthorityEmergency()?1:0);
        values.put("is_have_authority_normal", contactsModel.isHaveAuthorityNormal()?1:0);
        values.put("is_have_authority_monitor", contactsModel.isHaveAuthorityMonitor()?1:0);
        values.put("is_have_authority_remote_shoot", contactsModel.isHaveAuthorityRemoteShoot()?1:0);
        values.put("is_have_authority_remote_record", contactsModel.isHaveAuthorityRemoteRecord()?1:0);
        values.put("headimage_url", contactsModel.getHeadImageUrl());
        values.put("is_display_phone_number", contactsModel.isDisplayPhoneNumber()?1:0);
        values.put("is_display_short_number", contactsModel.isDisplayShortNumber()?1:0);
        values.put("auto_answer_time",contactsModel.getAutoAnswerTime());
        values.put("order_num",contactsModel.getOrderNum());
        values.put("friend_watch_id",contactsModel.getFriendWatchId());
        values.put("user_id",contactsModel.getUserId());
        values.put("group_id",contactsModel.getGroupId());
        values.put("group_type",contactsModel.getGroupType());

        if (hasContact(watchId,contactsModel.getId())) {
            //说明存在这个手表的亲情号码数据，我们就进行更新操作。
            db.update("tb_contacts", values, "watch_id=? and contacts_id=?", new String[]{watchId, contactsModel.getId()});
        } else {
            //说明数据库中没有手表的亲情号码。我们自己加进去。
            db.insert("tb_contacts", null, values);
        }
    }

    /**
     * 判断联系人信息是否存在于本地数据库
     * @param watchId 手表id
     * @param contactsId 联系人id
     * @return boolean
     */
    public boolean hasContact(String watchId,String contactsId) {
        String sql = String.format("select * from %s where %s = ? and %s = ? ", "tb_contacts", "watch_id","contacts_id");
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(watchId), String.valueOf(contactsId)});

        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    /**
     * 删除联系人
     * @param watchId 手表id
     * @param contactsId 联系人id
     */
    public void deleteContact(String watchId,String contactsId){
        db.delete("tb_contacts","watch_id=? and contacts_id=?",new String[]{watchId,contactsId});
    }


    // 移除手表时的清理
    /**
     * 清除手表的缓存数据：消息、远程资源及其未读数
     */
    public void clearWatchData(String watchId) {
        // Notifications, remote resources, and both album and remote-resource unread counts are
        // deleted for the watch. Contacts, config and status have separate methods below. Chat
        // rows and the watch list row are not touched here.
        deleteMsgNotificationsByWatch(watchId);
        deleteRemoteRes(watchId);
        deletePictureReadStatus(watchId);
        deleteRemoteResReadStatus(watchId);
    }

    /**
     * 清除手表的联系人
     */
    public void clearWatchPhone(String watchId) {
        db.delete("tb_contacts", "watch_id=?", new String[]{watchId});
    }

    /**
     * 清除手表的配置
     */
    public void clearWatchSettings(String watchId) {
        db.delete("tb_watch_config_new", "watch_id=?", new String[]{watchId});
    }

    /**
     * 清除手表的状态
     */
    public void clearWatchStats(String watchId) {
        db.delete("tb_watch_status", "watch_id=?", new String[]{watchId});
    }

    /**
     * 保存手表的绑定列表，存为共享属性
     */
    public void saveWatchBindInfos(String watchId, List<WatchBindInfo> watchBindInfos) {
        // The list is stored under "list" in a new JSON object, using the key prefix plus the
        // watch id. Each call replaces the watch's whole stored bind list.
        JSONObject attribute = new JSONObject();
        attribute.put("list", JSON.toJSON(watchBindInfos));
        saveSharedAttribute("USER_SA_KEY_WATCH_BIND_INFOS_" + watchId, attribute);
    }
}
