/*
 * Sends OkHttp requests from static shared state: an application context, a shared client whose
 * timeouts and cache setTimeout rebuilds, a main-thread handler and an optional base URL. enqueue
 * reads the whole body as a string, while download streams it to a file. Both run on OkHttp's
 * threads and post onSuccess or onFailure to the main thread through the handler. Timeouts come
 * with each call, so buildClient reuses or derives a client to match them. Call init before
 * setTimeout, or the cache is left out.
 */
package ZallaTix.OurRequestManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestClient {

    /**
     * Application context, so holding it statically does not keep an Activity alive.
     */
    private static Context context;
    /**
     * Replaced as a whole by setTimeout; buildClient reads it on every enqueue.
     */
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so every result and progress report is delivered on the main
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Preference key of the server base URL, for example "http://127.0.0.1:8080". Read once at
     * start by AppManager.init.
     */
    public static final String PREF_KEY_BASE_URL = "APP_SP_KEY_SERVER_BASE_URL";
    /**
     * Volatile, so a value written by setBaseUrl on one thread is seen by applyBaseUrl on another.
     */
    private static volatile HttpUrl baseUrl;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setTimeout(long milliseconds) {
        OkHttpClient.Builder clientBuilder = client.newBuilder();
        clientBuilder.connectTimeout(milliseconds, TimeUnit.MILLISECONDS)
                .readTimeout(milliseconds, TimeUnit.MILLISECONDS)
                .writeTimeout(milliseconds, TimeUnit.MILLISECONDS)
                .callTimeout(milliseconds, TimeUnit.MILLISECONDS);

        // Without init the cache is skipped, but the timeouts still apply.
        if (context != null) {
            File cacheDirectory = new File(context.getCacheDir(), "our_request_cache");
            // 50 MiB, that is 52,428,800 bytes, kept in the app's cache folder.
            int cacheSize = 50 * 1024 * 1024;
            clientBuilder.cache(new Cache(cacheDirectory, cacheSize));
        }

        client = clientBuilder.build();
    }

    /**
     * When the base URL is set, every request goes to its scheme, host and port; the path and
     * query of the request stay. Null, empty or unparsable clears it, so URLs are sent unchanged.
     */
    public static void setBaseUrl(String url) {
        baseUrl = (url == null || url.trim().isEmpty()) ? null : HttpUrl.parse(url.trim());
    }

    static Request applyBaseUrl(@NonNull Request request) {
        // Read once into a local, so one request uses one consistent value.
        HttpUrl base = baseUrl;
        if (base == null) {
            return request;
        }
        HttpUrl url = request.url().newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build();
        return request.newBuilder().url(url).build();
    }

    public static void setMaxRequests(int number) {
        // Acts on the current shared client's dispatcher; buildClient copies the limit onto each
        // client it derives.
        client.dispatcher().setMaxRequests(number);
    }

    /**
     * Results for one request, each posted to the main thread by RequestClient.
     */
    public interface RequestCallback2 {
        /**
         * Only download reports progress; done is true for the report of the read that hit the end
         * of the stream.
         */
        void onProgress(long bytesRead, long contentLength, boolean done);

        void onSuccess(Call call, int statusCode, OurRequest.Headers responseHeaders, String responseBody);

        void onFailure(Call call, IOException exception);
    }

    static void enqueue(@NonNull Request request, @NonNull final RequestCallback2 callback, long timeoutMilliSeconds) {
        // Chosen per call so that its timeouts match timeoutMilliSeconds.
        OkHttpClient client = buildClient(timeoutMilliSeconds);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(() -> notifyFailure(callback, call, e));
            }

            @Override
            public void onResponse(final Call call, Response response)  {
                try {
                    // Any status code counts as a response here, so 404 or 500 reaches onSuccess
                    // with that code.
                    if (response != null && response.body() != null) {
                        int statusCode = response.code();
                        OurRequest.Headers responseHeaders = new OurRequest.Headers();
                        for (int i = 0; i < response.headers().size(); i++) {
                            // add() validates each header, so a value with a non-ASCII character
                            // throws IllegalArgumentException, which the RuntimeException branch
                            // turns into onFailure.
                            responseHeaders.add(response.headers().name(i), response.headers().value(i));
                        }
                        // Reads the whole body into memory on OkHttp's thread before posting,
                        // because the body is closed in finally.
                        String responseBody = response.body().string();

                        mainHandler.post(() -> notifySuccess(callback, call, statusCode, responseHeaders, responseBody));
                    } else {
                        // An IOException with no message, so listeners see a failure with no text.
                        throw new IOException();
                    }
                } catch (IOException e) {
                    mainHandler.post(() -> {
                        notifyFailure(callback, call, e);
                    });
                } catch (RuntimeException e) {
                    // Wraps unchecked errors so the callback gets a failure instead of the
                    // exception escaping on OkHttp's thread.
                    IOException failure = new IOException(e);
                    mainHandler.post(() -> notifyFailure(callback, call, failure));
                } finally {
                    // Closes the body on every path, releasing the connection.
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                }
            }

            private void notifySuccess(@NonNull final RequestCallback2 callback,
                                       Call call,
                                       int statusCode,
                                       OurRequest.Headers responseHeaders,
                                       String responseBody) {
                callback.onSuccess(call, statusCode, responseHeaders, responseBody);
            }

            private void notifyFailure(@NonNull final RequestCallback2 callback, Call call, IOException e) {
                callback.onFailure(call, e);
            }
        });
    }

    /**
     * Streams the body into filePath. onSuccess receives the path in place of a body. The client
     * is built fresh, so the cache and dispatcher setting of the shared client do not apply.
     */
    static Call download(@NonNull Request request,
                     @NonNull final String filePath,
                     @NonNull final RequestCallback2 callback,
                     long timeoutMilliSeconds) {
        // Built fresh for each download so the progress interceptor applies to this call alone.
        OkHttpClient tempClient = new OkHttpClient.Builder()
                .connectTimeout(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(chain -> intercept(callback, chain))
                .build();
        Call call = tempClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(() -> notifyFailure(callback, call, e));
            }

            @Override
            public void onResponse(final Call call, Response response) {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;

                try {
                    // Copy buffer: the file is written at most 2048 bytes at a time.
                    byte[] fileBytes = new byte[2048];

                    if (response != null && response.body() != null) {
                        int statusCode = response.code();
                        OurRequest.Headers responseHeaders = new OurRequest.Headers();
                        for (int i = 0; i < response.headers().size(); i++) {
                            responseHeaders.add(response.headers().name(i), response.headers().value(i));
                        }

                        inputStream = response.body().byteStream();
                        // Overwrites any existing file at filePath.
                        outputStream = new FileOutputStream(filePath);

                        int read;
                        // Each read passes through ProgressResponseBody and posts progress, so on
                        // the main thread all progress reports run before the success posted
                        // below.
                        while ((read = inputStream.read(fileBytes)) != -1) {
                            outputStream.write(fileBytes, 0, read);
                        }

                        // Reports the file path in place of the body, whatever the status code, so
                        // an error page is saved like any other file.
                        mainHandler.post(() -> notifySuccess(callback, call, statusCode, responseHeaders, filePath));
                    } else {
                        throw new IOException();
                    }

                } catch (IOException e) {
                    mainHandler.post(() -> {
                        notifyFailure(callback, call, e);
                    });
                } catch (RuntimeException e) {
                    IOException failure = new IOException(e);
                    mainHandler.post(() -> notifyFailure(callback, call, failure));
                } finally {
                    // Closes the body and then both streams, ignoring close errors so they do not
                    // hide the result already posted.
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }

            private void notifySuccess(@NonNull final RequestCallback2 callback,
                                       Call call,
                                       int statusCode,
                                       OurRequest.Headers responseHeaders,
                                       @NonNull String filePath) {
                callback.onSuccess(call, statusCode, responseHeaders, filePath);
            }

            private void notifyFailure(@NonNull final RequestCallback2 callback, Call call, IOException e) {
                callback.onFailure(call, e);
            }
        });

        return call;
    }

    // wraps the response body so that reading it reports progress
    private static Response intercept(@NonNull final RequestCallback2 callback, Interceptor.Chain chain) throws IOException {
        // Sends the request on, then swaps in a body that reports each read.
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(),
                callback, mainHandler)).build();
    }

    /**
     * Reuses the shared client when its call, connect, read and write timeouts already equal
     * milliSeconds. Otherwise a new client is derived for this call.
     */
    private static OkHttpClient buildClient(long milliSeconds) {
        // Example: after setTimeout(5000), a call asking for 5000 reuses the shared client, while
        // one asking for 3000 gets a derived client with all four timeouts at 3000 that keeps the
        // shared cache.
        if ((client.callTimeoutMillis() != milliSeconds)
                || (client.connectTimeoutMillis() != milliSeconds)
                || (client.readTimeoutMillis() != milliSeconds)
                || (client.writeTimeoutMillis() != milliSeconds)) {
            OkHttpClient.Builder newClientBuilder = client.newBuilder();
            newClientBuilder.connectTimeout(milliSeconds, TimeUnit.MILLISECONDS)
                    .readTimeout(milliSeconds, TimeUnit.MILLISECONDS)
                    .writeTimeout(milliSeconds, TimeUnit.MILLISECONDS)
                    .callTimeout(milliSeconds, TimeUnit.MILLISECONDS);

            OkHttpClient newClient = newClientBuilder.build();
            // Copies the shared client's request limit, which setMaxRequests() writes, onto the new
            // client.
            newClient.dispatcher().setMaxRequests(client.dispatcher().getMaxRequests());

            return newClient;
        } else {
            return client;
        }
    }
}
