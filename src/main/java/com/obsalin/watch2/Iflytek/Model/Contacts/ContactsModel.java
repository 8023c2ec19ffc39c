/*
 * Keeps a watch's contact list in sync across the server, an in-memory list and a per-watch
 * persisted copy in SharedListModel. Each server method fills in a TokenRequest (url, params,
 * method), appends a step that reads the response after mapResponse, and then enqueues the
 * request. The watch id is captured when the request is built, so a response is always filed under
 * the watch that was asked for. The in-memory list is shared state: getContacts(0) returns the
 * same instance that saveAllContacts sends and deleteContact edits, and cacheContacts replaces it
 * only for the current watch while caching is not suspended.
 */
package com.obsalin.watch2.Iflytek.Model.Contacts;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsModel extends ResultCodeMapper {

    /**
     * Null until getContacts(0) creates it lazily or cacheContacts assigns a list; callers of
     * getContacts(0) receive this very instance.
     */
    private List<ContactsInfo> contactsCache;   // 通讯录联系人当前缓存

    /**
     * While true, server results still go to the persisted store but do not replace the in-memory
     * list. A successful saveAllContacts resets it to false.
     */
    private boolean suspendCache = false;   // 是否暂停缓存

    private rx.subjects.PublishSubject<Integer> countSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Integer> getCountSubject() {
        return countSubject;
    }

    /**
     * The in-memory list follows only the watch currently selected, so a response that arrives
     * after the user switches watches cannot overwrite it. The persisted copy is written
     * unconditionally, keyed by the request's watch id.
     */
    private void cacheContacts(String watchId, List<ContactsInfo> contactsList) {
        if (!suspendCache && watchId.equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
            this.contactsCache = contactsList;
        }

        AppManager.getInstance().getSharedListModel().saveContacts(watchId, contactsList);
    }

    /**
     * Reads from the persisted per-watch store, not from contactsCache.
     */
    public List<ContactsInfo> loadCachedContacts(String watchId) {
        return AppManager.getInstance().getSharedListModel().getContacts(watchId);
    }

    /**
     * The name of the watch's stored contact whose number ends with phone, or null.
     */
    public String getContactName(String watchId, String phone) {
        // Returns the first match in list order, checking phone before phone2 within each contact.
        // For example, a stored "0123456789" matches the query "456789". An empty query matches
        // the first contact with any non-null phone, because every string ends with "".
        for (ContactsInfo contact : loadCachedContacts(watchId)) {
            if ((contact.getPhone() != null && contact.getPhone().endsWith(phone))
                    || (contact.getPhone2() != null && contact.getPhone2().endsWith(phone))) {
                return contact.getName();
            }
        }
        return null;
    }

    /**
     * Source 0 returns the live in-memory list, so adding, removing or reordering items in the
     * result changes what saveAllContacts will send. Any other value reads the current watch's
     * persisted list.
     */
    public List<ContactsInfo> getContacts(int contactsSource) {
        // 0: 返回内存中的缓存; 其他值: 从 SharedListModel 读取
        if (contactsSource == 0) {
            if (contactsCache == null) {
                contactsCache = new ArrayList<>();
            }

            return contactsCache;
        }

        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        return loadCachedContacts(watchId);
    }

    public void clearContacts() {
        // Empties the list in place instead of dropping it, so holders of the getContacts(0)
        // reference also see it empty.
        if (contactsCache != null) {
            contactsCache.clear();
        }
    }

    public boolean isSuspendCache() {
        return suspendCache;
    }

    public void setSuspendCache(boolean suspendCache) {
        this.suspendCache = suspendCache;
    }

    /**
     * The "-1" id returns a new default contact that is not added to any list. Otherwise ids are
     * compared with equals, and null means no contact in the chosen source has that id.
     */
    public ContactsInfo findContact(String contactsId, int contactsSource) {
        if (contactsId.equals(ContactsInfo.CONTACTS_ID_NEW_CONTACTS)) {
            return new ContactsInfo();
        }

        List<ContactsInfo> contacts = getContacts(contactsSource);
        for (ContactsInfo contactsInfo: contacts) {
            if (contactsInfo.getId().equals(contactsId)) {
                return contactsInfo;
            }
        }

        return null;
    }

    // 获取通讯录联系人
    public void fetchContacts(TokenRequest request) {
        // Captured before the request runs, so the step caches under this watch even if the
        // selection changes meanwhile.
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        request.url = "https://server.example/watch/getcontacts";

        request.params = new HashMap<>();
        request.params.put("watchid", watchId);

        request.method = OurRequest.ResRequestMethod.Get;

        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // resultCode is read only after mapResponse, which is inherited from
                // ResultCodeMapper, has handled the response.
                mapResponse(request);

                if (request.resultCode == 10000) {

                    JSONObject resJson = JSON.parseObject(request.responseBody);

                    List<ContactsInfo> contactsInfos = new ArrayList<>();

                    JSONArray contactsJsonArray = resJson.getJSONArray("list");
                    // A missing or empty "list" produces an empty result that is still cached
                    // below, replacing earlier contacts for this watch.
                    if (contactsJsonArray != null
                            && !contactsJsonArray.isEmpty()) {
                        for (int i = 0; i < contactsJsonArray.size(); ++i) {
                            ContactsInfo contactsInfo = new ContactsInfo(contactsJsonArray.getJSONObject(i));

                            contactsInfos.add(contactsInfo);
                        }
                    }

                    cacheContacts(watchId, contactsInfos);

                    // getLongValue returns 0 for a missing key; both values go into request.extras
                    // for whoever handles the finished request.
                    long lastPushTime = resJson.getLongValue("last_push_time");
                    long confirmTime = resJson.getLongValue("confirm_time");

                    request.extras.put("last_push_time", lastPushTime);
                    request.extras.put("confirm_time", confirmTime);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 添加/编辑 通讯录联系人
    public void saveContact(TokenRequest request, final ContactsInfo contactsInfo) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        request.url = "https://server.example/watch/savecontacts";

        request.params = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);

        // A local id means the contact has never been saved, so "-1" asks the server to create it;
        // any other id edits that contact.
        if (contactsInfo.getId().contains(ContactsInfo.APP_LOCAL_ID)) {
            json.put("id", ContactsInfo.CONTACTS_ID_NEW_CONTACTS); // 添加联系人, 服务器生成
        } else {
            json.put("id", contactsInfo.getId()); // 根据id编辑联系人
        }

        json.put("name", contactsInfo.getName());
        json.put("phone", contactsInfo.getPhone());
        json.put("short_num", contactsInfo.getShortNumber());
        json.put("phone2", contactsInfo.getPhone2());
        json.put("short_num2", contactsInfo.getShortNumber2());
        json.put("type", contactsInfo.getType());
        // Flags and numbers are sent here as strings ("1"/"0", String.valueOf), whereas
        // saveAllContacts puts the same keys as JSON numbers.
        json.put("remote_photo", contactsInfo.isHaveAuthorityRemoteShoot() ? "1" : "0");
        json.put("remote_tape", contactsInfo.isHaveAuthorityRemoteRecord() ? "1" : "0");
        json.put("headimageurl", contactsInfo.getHeadImageUrl());
        json.put("is_show_phone_number", String.valueOf(contactsInfo.isDisplayPhoneNumber() ? 1 : 0));
        json.put("is_show_short_phone_number", String.valueOf(contactsInfo.isDisplayShortNumber() ? 1 : 0));
        json.put("auto_answer", String.valueOf(contactsInfo.getAutoAnswerTime()));
        json.put("ordernum", String.valueOf(contactsInfo.getOrderNum()));
        json.put("friend_watchid", contactsInfo.getFriendWatchId());
        json.put("userid", contactsInfo.getUserId());
        json.put("groupid", contactsInfo.getGroupId());
        json.put("group_type", contactsInfo.getGroupType());

        request.params.put("json_string", json.toString());

        request.method = OurRequest.ResRequestMethod.PostWithJson;

        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);

                if (request.resultCode == 10000) {

                    JSONObject resJson = JSON.parseObject(request.responseBody);
                    // The same object passed in is updated, so if it is an entry of contactsCache
                    // that entry now carries the server id and order number. The check still finds
                    // the local prefix here because nothing changes the id before the response.
                    if (contactsInfo.getId().contains(ContactsInfo.APP_LOCAL_ID)) {
                        contactsInfo.setId(resJson.getString("contactid"));
                        contactsInfo.setOrderNum(resJson.getIntValue("ordernum"));
                    }

                    // Only the persisted copy is written here; contactsCache is not replaced.
                    AppManager.getInstance().getSharedListModel().saveContact(watchId, contactsInfo);
                } else if (request.resultCode == 32201
                        || request.resultCode == 32203
                        || request.resultCode == 32204
                        || request.resultCode == 32205) {
                    // For these result codes the response's "limit" value (0 if absent) is passed
                    // on through extras; the body is parsed only in this branch and the success
                    // branch.
                    JSONObject resJson = JSON.parseObject(request.responseBody);
                    int limit = resJson.getIntValue("limit");
                    request.extras.put("limit", limit);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 删除通讯录联系人
    public void deleteContact(TokenRequest request,
                              final String contactsId,
                              int unbindWatchFriendType,
                              final int deleteType) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        request.url = "https://server.example/watch/delcontacts";

        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.params.put("contactid", contactsId);
        // The caller's choice of unbinding is sent to the server, while deleteType below only
        // affects local handling.
        request.params.put("unbind_and_dismiss_group", String.valueOf(unbindWatchFriendType));

        request.method = OurRequest.ResRequestMethod.Post;

        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);

                if (request.resultCode == 10000) {

                    // Only a normal delete removes the entry from the in-memory list; with the
                    // other delete type the entry stays in memory, while the persisted copy is
                    // updated either way.
                    if (deleteType == ContactsInfo.CONTACTS_DELETE_TYPE_NORMAL) {
                        for (ContactsInfo contactsInfo: contactsCache) {
                            if (contactsInfo.getId().equals(contactsId)) {
                                // Leaving the loop right after remove() means the for-each
                                // iterator is not advanced over the modified list.
                                contactsCache.remove(contactsInfo);

                                break;
                            }
                        }
                    }

                    AppManager.getInstance().getSharedListModel().deleteContact(watchId, contactsId);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 保存所有联系人
    public void saveAllContacts(TokenRequest request) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        request.url = "https://server.example/watch/saveallcontacts";

        request.params = new HashMap<>();

        JSONArray contactsArray = new JSONArray();

        // With no in-memory list, an empty "list" array is still sent.
        if (contactsCache != null
                && contactsCache.size() > 0) {
            for (ContactsInfo contactsInfo: contactsCache) {
                JSONObject json = new JSONObject();

                if (contactsInfo.getId().contains(ContactsInfo.APP_LOCAL_ID)) {
                    json.put("id", ContactsInfo.CONTACTS_ID_NEW_CONTACTS); // 添加联系人, 服务器生成
                } else {
                    json.put("id", contactsInfo.getId()); // 根据id编辑联系人
                }

                json.put("name", contactsInfo.getName());
                json.put("phone", contactsInfo.getPhone());
                json.put("short_num", contactsInfo.getShortNumber());
                json.put("phone2", contactsInfo.getPhone2());
                json.put("short_num2", contactsInfo.getShortNumber2());
                json.put("type", contactsInfo.getType());
                json.put("remote_photo", contactsInfo.isHaveAuthorityRemoteShoot() ? "1" : "0");
                json.put("remote_tape", contactsInfo.isHaveAuthorityRemoteRecord() ? "1" : "0");
                json.put("headimageurl", contactsInfo.getHeadImageUrl());
                // Unlike saveContact, these values are put as JSON numbers, not strings.
                json.put("is_show_phone_number", contactsInfo.isDisplayPhoneNumber() ? 1 : 0);
                json.put("is_show_short_phone_number", contactsInfo.isDisplayShortNumber() ? 1 : 0);
                json.put("auto_answer", contactsInfo.getAutoAnswerTime());

                // indexOf uses equals, which ContactsInfo does not override, so it finds this
                // object by identity. The cached object's orderNum is rewritten to its 1-based
                // position, so the third entry gets 3 both in the request and in memory.
                int contactsPosition = contactsCache.indexOf(contactsInfo);
                contactsInfo.setOrderNum(contactsPosition + 1);
                json.put("ordernum", contactsInfo.getOrderNum());

                json.put("friend_watchid", contactsInfo.getFriendWatchId());
                json.put("userid", contactsInfo.getUserId());
                json.put("groupid", contactsInfo.getGroupId());
                json.put("group_type", contactsInfo.getGroupType());

                contactsArray.add(json);
            }
        }
        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", contactsArray);
        jsonObject.put("watchid", watchId);
        jsonObject.put("keep_special", "true");
        
        request.params.put("json_string", jsonObject.toString());

        request.method = OurRequest.ResRequestMethod.PostWithJson;

        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);

                if (request.resultCode == 10000) {
                    // Cleared before cacheContacts so that the server's returned list can replace
                    // the in-memory list.
                    setSuspendCache(false);

                    JSONObject resJson = JSON.parseObject(request.responseBody);

                    List<ContactsInfo> contactsInfos = new ArrayList<>();

                    JSONArray contactsJsonArray = resJson.getJSONArray("list");
                    if (contactsJsonArray != null
                            && !contactsJsonArray.isEmpty()) {
                        for (int i = 0; i < contactsJsonArray.size(); ++i) {
                            ContactsInfo contactsInfo = new ContactsInfo(contactsJsonArray.getJSONObject(i));

                            contactsInfos.add(contactsInfo);
                        }
                    }

                    // An empty or missing response list leaves both the in-memory and the
                    // persisted copies unchanged, unlike fetchContacts.
                    if (contactsInfos.size() > 0) {
                        cacheContacts(watchId, contactsInfos);
                    }
                } else if (request.resultCode == 32201
                        || request.resultCode == 32203
                        || request.resultCode == 32204
                        || request.resultCode == 32205) {
                    JSONObject resJson = JSON.parseObject(request.responseBody);
                    int limit = resJson.getIntValue("limit");
                    request.extras.put("limit", limit);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 保存联系人顺序到服务器
    public void saveContactOrder(TokenRequest request, final List<ContactsInfo> contactsInfos) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        JSONArray contactsArray = new JSONArray();

        // Only id and ordernum are sent, so callers must set each contact's orderNum before
        // calling; local ids are sent as they are.
        for (ContactsInfo contactsInfo: contactsInfos) {
            JSONObject json = new JSONObject();

            json.put("id", contactsInfo.getId());
            json.put("ordernum", contactsInfo.getOrderNum());

            contactsArray.add(json);
        }

        request.url = "https://server.example/watch/SetContactOrder";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", contactsArray);
        jsonObject.put("watchid", watchId);

        request.params.put("json_string", jsonObject.toString());

        request.method = OurRequest.ResRequestMethod.PostWithJson;

        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);

                if (request.resultCode == 10000) {
                    // The caller's list itself is stored, becoming contactsCache when it is for
                    // the current watch and caching is not suspended.
                    cacheContacts(watchId, contactsInfos);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

}
