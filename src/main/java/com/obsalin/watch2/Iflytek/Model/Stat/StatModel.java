/*
 * Holds the latest sport and speech statistics for the watch selected in AppManager, and builds
 * the requests that fetch them and the watch's chat history. Each fetch method fills in the given
 * TokenRequest and appends a step that maps the response and parses the JSON body when resultCode
 * is 10000. It then enqueues the request on the shared request manager. Report results are stored
 * in the fields and announced through the publish subjects, while chat results are only placed in
 * request.extras. A last chat id stored in preferences for each user and watch lets fetchChatList
 * skip requests for older chats.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatModel extends ResultCodeMapper {

    /**
     * Carries the watch id it was fetched for, which getSportInfo compares with the current watch.
     */
    private SportInfo sportInfo;
    private SpeechInfo speechInfo;

    /**
     * Every store emits 0, so an event only signals that the stored info changed; the data itself
     * comes from the getter.
     */
    private rx.subjects.PublishSubject<Integer> sportSubject = rx.subjects.PublishSubject.create();
    private rx.subjects.PublishSubject<Integer> speechSubject = rx.subjects.PublishSubject.create();

    /**
     * Returns null both when nothing has been fetched and when the stored result belongs to
     * another watch. For example, data fetched for watch A is hidden after the user switches to
     * watch B.
     */
    public SportInfo getSportInfo() {
        if (sportInfo == null) {
            return null;
        }

        if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchId().equals(sportInfo.getWatchId())) {
            return sportInfo;
        }

        return null;
    }

    public void setSportInfo(SportInfo info) {
        sportInfo = new SportInfo(info);
        sportSubject.onNext(0);
    }

    public void setSpeechInfo(SpeechInfo info) {
        speechInfo = new SpeechInfo(info);
        speechSubject.onNext(0);
    }

    public rx.subjects.PublishSubject<Integer> getSportSubject() {
        return sportSubject;
    }

    /**
     * watchId is read once, when the request is built, and the step captures it. Results are
     * therefore tagged with that watch even if the selection changes before the response arrives.
     */
    public void fetchReport(final TokenRequest request) {
        request.url = "https://watch-api.example/watch/getreport";
        request.params = new HashMap<>();
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        request.params.put("watchid", watchId);
        //只下载运动信息
        request.params.put("sport_data_only", "true");
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {

                // Maps the response before the code check, so request.resultCode holds the mapped
                // result.
                mapResponse((OurRequest) request);

                // Both the speech and sport objects are parsed even though sport_data_only is
                // sent. The results go into extras for the caller and into the fields for
                // subscribers.
                if (request.resultCode == 10000) {
                    //数据解析
                    JSONObject jObject = JSON.parseObject(request.responseBody);
                    JSONObject speechObject = jObject.getJSONObject("speech");
                    final SpeechInfo speechResult = new SpeechInfo(speechObject, watchId);
                    JSONObject sportObject = jObject.getJSONObject("sport");
                    final SportInfo sportResult = new SportInfo(sportObject, watchId);
                    request.extras.put("speechinfo", speechResult);
                    request.extras.put("sportinfo", sportResult);
                    setSpeechInfo(speechResult);
                    setSportInfo(sportResult);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Older and newer fetches differ only in the sign of count. The latest fetch passes fixed
     * values and leaves out chat_time, because 0 fails the chatTime > 0 check.
     */
    public void fetchLatestChat(final TokenRequest request) {
        fetchChatList(request, -2L, -20, 0L);
    }

    public void fetchOlderChat(final TokenRequest request, long chatId, long chatTime) {
        fetchChatList(request, chatId, -20, chatTime);
    }

    public void fetchNewerChat(final TokenRequest request, long chatId, long chatTime) {
        fetchChatList(request, chatId, 20, chatTime);
    }

    public void fetchChatList(final TokenRequest request, long chatId, int count, long chatTime) {
        request.url = "https://watch-api.example/watch/get_chat_list";
        request.params = new HashMap<>();
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        request.params.put("watchid", watchId);
        request.params.put("chat_id", String.valueOf(chatId));
        request.params.put("count", String.valueOf(count));
        if (chatTime > 0) {
            request.params.put("chat_time", String.valueOf(chatTime));
        }

        // Skips the request when chatId is positive and below the stored last id. With a last id
        // of 500, chatId 300 returns here, while 600, or the -2 from fetchLatestChat, goes ahead.
        // The default of -1 means no positive chatId is skipped until an id has been stored. On
        // return the request has its url and params set, but it has no step and is never enqueued.
        if(chatId > 0 && chatId < getLastChatId(watchId)){
            Log.d("noNeedToGet","chatId:" + chatId + "last:" + getLastChatId(watchId));
            return;
        }

        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {

                mapResponse((OurRequest) request);

                if (request.resultCode == 10000) {
                    //数据解析
                    JSONObject jObject = JSON.parseObject(request.responseBody);
                    List<DeviceChatInfo> chatList = new ArrayList<>();
                    JSONArray array = jObject.getJSONArray("chat_list");
                    // A missing or empty chat_list still puts an empty list in extras, so a
                    // success with no chats can be told apart from a failed code, where no
                    // chat_list extra is set.
                    if (array != null && !array.isEmpty()) {
                        for (int index = 0; index < array.size(); index++) {
                            chatList.add(new DeviceChatInfo(array.getJSONObject(index)));
                        }
                    }
                    request.extras.put("chat_list", chatList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The key joins the current user's id and the watch id, so each pair of user and watch keeps
     * its own last chat id.
     */
    public void setLastChatId(String watchId,long chatId){
        PreferenceUtil.putLong("APP_SP_KEY_LAST_DEVICE_CHAT_ID_" + AppManager.getInstance().getUserModel().getUser().getId() + "_" + watchId ,chatId);
    }

    public long getLastChatId(String watchId){
        return PreferenceUtil.getLong("APP_SP_KEY_LAST_DEVICE_CHAT_ID_" + AppManager.getInstance().getUserModel().getUser().getId() + "_" + watchId,-1L);
    }
}
