/*
 * Turns OurRequest objects into OkHttp calls and tracks them in a list until each is done. enqueue
 * marks a request Getting, runs its steps, and sends it only if no tracked request has the same
 * buildKey, so later duplicates wait on the first call. syncRequests copies each result or
 * progress change to every tracked request with that key and reruns their steps through the
 * handler; done requests are then dropped. Steps run from last to first, and once a request is
 * done a background step runs on an AsyncTask before the chain continues.
 */
package ZallaTix.OurRequestManager;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;

public class RequestManager {

    public static final String TAG = "d";

    /**
     * Requests not yet done, in arrival order; duplicates by buildKey stay here so they receive
     * the first call's result.
     */
    private java.util.List<OurRequest> requests = new ArrayList<>();
    /**
     * Tied to the looper of the thread that creates the manager, which must have one; steps rerun
     * on that thread.
     */
    private Handler handler = new Handler();

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public RequestManager() {
        ZallaTix.common.UtilityStarter.init();
    }

    public void enqueue(final OurRequest request) {
        requests.add(request);
        request.state = OurRequest.ResRequestState.Getting;

        // step interceptor join in.
        runAllSteps(request);

        // The request was added above, so a count of one is itself; a second match means an
        // earlier same-key call is in flight, and this one only waits for syncRequests.
        if (isDuplicate(request)) {
            return;
        }

        // cache policy of the request, depending on timeoutSeconds
        CacheControl cacheControl;
        // timeoutSeconds also sets the cache age: 0 or less bypasses the cache, while 60 lets a
        // cached response up to 60 seconds old answer.
        if (request.timeoutSeconds <= 0) {
            cacheControl = new CacheControl.Builder().noCache().build();
        } else {
            cacheControl = new CacheControl.Builder()
                    .maxAge(request.timeoutSeconds, TimeUnit.SECONDS)
                    .build();
        }

        Request.Builder builder = new Request.Builder()
                .cacheControl(cacheControl);

        if (request.headers != null) {
            for (String key : request.headers.names()) {
                // builder.header replaces earlier values and get returns the last one, so a name
                // added twice is sent once with its latest value.
                builder.header(key, request.headers.get(key));
            }
        }

        // A null or unknown method matches no branch and throws below.
        if (request.method == OurRequest.ResRequestMethod.Get) {
            builder.url(buildUrl(request));
        } else if (request.method == OurRequest.ResRequestMethod.Post) {
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            for (String k : request.params.keySet()) {
                bodyBuilder.add(k, request.params.get(k));
            }
            builder.url(request.url)
                    .post(bodyBuilder.build());
        } else if (request.method == OurRequest.ResRequestMethod.PostWithJson) {
            // Only this entry is sent; the other params are ignored for JSON posts.
            String jsonStr = request.params.get("json_string");

            RequestBody body = RequestBody.create(JSON_TYPE, jsonStr);
            builder.url(request.url)
                    .post(body);
        } else if (request.method == OurRequest.ResRequestMethod.Download) {
            builder.url(request.url);
        } else if (request.method == OurRequest.ResRequestMethod.PutWithFile) {
            MediaType MEDIA_TYPE = MediaType.parse(request.params.get("media_type"));

            String filePath = request.params.get("filePath");
            RequestBody body = RequestBody.create(MEDIA_TYPE, new File(filePath));
            builder.url(request.url)
                    .put(body);
        } else {
            throw new RuntimeException("invalid requestMethod.");
        }

        // A base URL set in RequestClient replaces scheme, host and port here.
        Request _request = RequestClient.applyBaseUrl(builder.build());

        RequestClient.RequestCallback2 callback = new RequestClient.RequestCallback2() {
            @Override
            public void onSuccess(Call call, int statusCode, OurRequest.Headers responseHeaders, String responseBody) {
                request.statusCode = statusCode;
                request.responseHeaders = responseHeaders;
                request.responseBody = responseBody;
                request.state = OurRequest.ResRequestState.Success;
                syncRequests(request);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A SocketTimeoutException, or any IOException whose message is "timeout" in any
                // case, counts as Timeout; in both outcomes the message goes into responseBody.
                if (e instanceof SocketTimeoutException
                        || (e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("timeout"))) {
                    request.state = OurRequest.ResRequestState.Timeout;
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        request.responseBody = e.getMessage();
                    }
                } else {
                    request.state = OurRequest.ResRequestState.Fail;
                    if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                        request.responseBody = e.getMessage();
                    }
                }
                syncRequests(request);
            }

            @Override
            public void onProgress(long currentBytesCount, long totalBytesCount, boolean done) {
                // Example: 512 of 2048 bytes gives 25; an unknown length of -1 is below any count,
                // so progress stays 0 until done.
                int progress = 0;
                if (done) {
                    progress = 100;
                } else {
                    if (totalBytesCount >= currentBytesCount) {
                        progress = (int) (currentBytesCount * 100L / totalBytesCount);
                    }
                }

                // Syncs only when the whole percent changes, so small reads do not rerun steps.
                if (request.progress != progress) {
                    request.progress = progress;

                    syncRequests(request);
                }

            }
        };

        if (request.method == OurRequest.ResRequestMethod.Download) {
            // Only download returns a Call, so only Download requests can be cancelled.
            request.call = RequestClient.download(_request, request.params.get("download_file_path"), callback, request.timeoutMillis);
        } else {
            RequestClient.enqueue(_request, callback, request.timeoutMillis);
        }

    }

    public void cancel(OurRequest request) {
        // A waiting duplicate has no call, so the tracked request with the same key and a call is
        // cancelled instead.
        if (request.call == null) {
            for (OurRequest _request : requests) {
                if (_request.call != null && _request.buildKey().equals(request.buildKey())) {
                    request = _request;
                    break;
                }
            }
        }

        if (request.call != null && !request.isDone()) {
            request.call.cancel();
            // Marked before OkHttp's own failure callback arrives; syncRequests then spreads the
            // state and drops the done requests.
            request.state = OurRequest.ResRequestState.Cancelled;
            syncRequests(request);
        }
    }

    private String buildUrl(OurRequest request) {
        StringBuilder getParamsBuilder = new StringBuilder(request.url);

        if (request.params.isEmpty()) {
            return getParamsBuilder.toString();
        }

        getParamsBuilder.append("?");

        for (Map.Entry<String, String> param : request.params.entrySet()) {
            try {
                getParamsBuilder.append(param.getKey())
                        .append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                throw new AssertionError("jvm not support utf-8, impossible!");
            }

            getParamsBuilder.append("&");
        }

        String url = getParamsBuilder.toString();
        // Strips the separator left after the last pair.
        if (url.endsWith("&")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    private boolean isDuplicate(OurRequest request) {
        if (requests.isEmpty()) {
            return false;
        }

        int countOfSameRequest = 0;
        for (OurRequest ourRequest : requests) {
            if (ourRequest.buildKey().equals(request.buildKey())) {
                countOfSameRequest++;
                if (countOfSameRequest > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    private void syncRequests(OurRequest request) {
        java.util.List<OurRequest> doneRequests = new ArrayList<>();
        // Includes request itself, so its own steps rerun too.
        for (OurRequest _request : requests) {
            if (_request.buildKey().equals(request.buildKey())) {
                // update changes
                _request.statusCode = request.statusCode;
                _request.responseHeaders = request.responseHeaders;
                _request.responseBody = request.responseBody;
                _request.progress = request.progress;
                _request.state = request.state;
                _request.finished = request.finished;
                _request.resultCode = request.resultCode;

                // run steps for these requests
                handler.post(() -> restart(_request));

                // collect the matching requests.
                doneRequests.add(_request);
            }
        }

        // remove done requests.
        if (request.isDone()) {
            // Removed only once done, so progress updates keep waiting duplicates in the list; the
            // posted step runs still see the copied values.
            requests.removeAll(doneRequests);
        }
    }

    private void restart(OurRequest request) {
        runAllSteps(request);
    }

    private void runAllSteps(OurRequest request) {
        // Listeners read the older name requestState.
        request.requestState = request.state;
        // Starts at the last index, so the step added most recently runs first.
        runStep(request, request.steps.size() - 1);
    }

    private static void runStep(final OurRequest request, int step) {
        if (step < 0) {
            return;
        }

        // Before the request is done, every step runs here on the calling thread, whatever its
        // flag.
        if (request.isDone() && request.steps.get(step).isBackground()) {
            // hand over the rest steps to background thread.
            new InterceptorTask(request, step).execute();
        } else {
            RequestStep requestStep = request.steps.get(step);
            requestStep.execute();
            runStep(request, step - 1);
        }
    }

    private static class InterceptorTask extends AsyncTask<Void, Void, Void> {
        private OurRequest request;
        int index;

        private InterceptorTask(OurRequest request, int index) {
            this.request = request;
            this.index = index;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs only this step off the main thread; onPostExecute then resumes the chain at the
            // next lower index on the main thread.
            request.steps.get(index).execute();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            runStep(request, index - 1);
        }
    }
}
