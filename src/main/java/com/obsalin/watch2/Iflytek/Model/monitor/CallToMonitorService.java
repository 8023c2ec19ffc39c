/*
 * Sends the current watch id and a phone number as a POST to the setCallToMonitor endpoint through
 * the app's request manager. The single step added to the request maps the response to a result
 * code with the inherited mapResponse. When that code is 10023, the step parses the body again and
 * copies an extra code from the nested push result into the request's extras.
 */
package com.obsalin.watch2.Iflytek.Model.monitor;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.HashMap;

public class CallToMonitorService extends ResultCodeMapper
{
    public void setCallToMonitor(final TokenRequest request, String monitorPhone)
    {
        request.url = "https://watch-api.example/watch/setCallToMonitor";
        // The timeout is read from preferences, with 45000 ms passed as the fallback value.
        request.timeoutMillis = PreferenceUtil.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 45000L);
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("phone", monitorPhone);
        request.method = OurRequest.ResRequestMethod.Post;

        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                // This must run first, because it sets resultCode, and the check below reads it.
                mapResponse(request);

                // Only result 10023 gets this second parse. push_result_data holds a JSON string,
                // not an object, so it is parsed once more. If that string is empty or missing,
                // nothing is added to extras.
                if (request.resultCode == 10023)
                {
                    JSONObject jsonObject = JSONObject.parseObject(request.responseBody);
                    String result = jsonObject.getString("push_result_data");
                    if (! TextUtils.isEmpty(result))
                    {
                        // 手表推送结果中的附加码
                        jsonObject = JSONObject.parseObject(result);
                        // getIntValue gives 0 when the nested object has no extra_code.
                        request.extras.put("extra_code", jsonObject.getIntValue("extra_code"));
                    }
                }
            }
        });
        // The step is added before the request is enqueued, so it is already in place when the
        // request runs.
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
