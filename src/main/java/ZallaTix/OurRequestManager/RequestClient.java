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
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds one shared OkHttpClient. Every callback is posted to the main looper.
 */
public class RequestClient {

    private static Context context;
    private static OkHttpClient client = new OkHttpClient();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context ctx) {
        // Keeps the application context, so holding it statically does not keep an Activity alive.
        context = ctx.getApplicationContext();
    }

    /**
     * Rebuilds the shared client. The cache is attached only if init() ran first.
     */
    public static void setTimeout(long milliseconds) {
        OkHttpClient.Builder clientBuilder = client.A();
        clientBuilder.a(milliseconds, TimeUnit.MILLISECONDS)
                .b(milliseconds, TimeUnit.MILLISECONDS)
                .c(milliseconds, TimeUnit.MILLISECONDS)
                .d(milliseconds, TimeUnit.MILLISECONDS);

        if (context != null) {
            File cacheDirectory = new File(context.getCacheDir(), "our_request_cache");
            // 50 * 1024 * 1024 = 52,428,800 bytes.
            int cacheSize = 50 * 1024 * 1024;
            clientBuilder.cache(new Cache(cacheDirectory, cacheSize));
        }

        // Calls already in flight keep the previous client.
        client = clientBuilder.a();
    }

    public static void setMaxRequests(int number) {
        client.u().a(number);
    }

    public interface RequestCallback2 {
        void onProgress(long bytesRead, long contentLength, boolean done);

        void onSuccess(Call call, int statusCode, OurRequest.Headers responseHeaders, String responseBody);

        void onFailure(Call call, IOException exception);
    }

    /**
     * Sends asynchronously and delivers the whole body as a String on the main thread.
     */
    static void enqueue(@NonNull Request request, @NonNull final RequestCallback2 callback, long timeoutMilliSeconds) {
        // May return a new client derived from the shared one. The shared client itself is never
        // replaced here.
        OkHttpClient client = buildClient(timeoutMilliSeconds);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(() -> notifyFailure(callback, call, e));
            }

            @Override
            public void onResponse(final Call call, Response response)  {
                try {
                    if (response != null && response.h() != null) {
                        int statusCode = response.c();
                        OurRequest.Headers responseHeaders = new OurRequest.Headers();
                        for (int i = 0; i < response.g().a(); i++) {
                            responseHeaders.add(response.g().a(i), response.g().b(i));
                        }
                        // The body is read here, on the callback thread, so the main thread only
                        // receives finished values.
                        String responseBody = response.h().e();

                        mainHandler.post(() -> notifySuccess(callback, call, statusCode, responseHeaders, responseBody));
                    } else {
                        // A missing response or body is reported through onFailure, with an
                        // IOException that has no message.
                        throw new IOException();
                    }
                } catch (IOException e) {
                    mainHandler.post(() -> {
                        notifyFailure(callback, call, e);
                    });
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
     * is built fresh, so the cache and u() setting of the shared client do not apply.
     */
    static Call download(@NonNull Request request,
                     @NonNull final String filePath,
                     @NonNull final RequestCallback2 callback,
                     long timeoutMilliSeconds) {
        OkHttpClient tempClient = new OkHttpClient.Builder()
                .a(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .b(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .c(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .d(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .a(chain -> intercept(callback, chain))
                .a();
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
                    // Copies in 2048-byte chunks. Each read also posts progress through
                    // ProgressResponseBody.
                    byte[] fileBytes = new byte[2048];

                    if (response != null && response.h() != null) {
                        int statusCode = response.c();
                        OurRequest.Headers responseHeaders = new OurRequest.Headers();
                        for (int i = 0; i < response.g().a(); i++) {
                            responseHeaders.add(response.g().a(i), response.g().b(i));
                        }

                        inputStream = response.h().d();
                        // Any existing file at filePath is overwritten.
                        outputStream = new FileOutputStream(filePath);

                        int read;
                        while ((read = inputStream.read(fileBytes)) != -1) {
                            outputStream.write(fileBytes, 0, read);
                        }

                        mainHandler.post(() -> notifySuccess(callback, call, statusCode, responseHeaders, filePath));
                    } else {
                        throw new IOException();
                    }

                } catch (IOException e) {
                    // A failure partway through leaves whatever was already written in the file.
                    mainHandler.post(() -> {
                        notifyFailure(callback, call, e);
                    });
                } finally {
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

        // Returned so the caller can cancel the download. enqueue() returns no Call.
        return call;
    }

    // wraps the response body so that reading it reports progress
    private static Response intercept(@NonNull final RequestCallback2 callback, Interceptor.Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.a());
        return originalResponse.i().body(new ProgressResponseBody(originalResponse.h(),
                callback, mainHandler)).a();
    }

    /**
     * Reuses the shared client when all four values set through a() to d() already equal
     * milliSeconds. Otherwise a new client is derived for this call.
     */
    private static OkHttpClient buildClient(long milliSeconds) {
        if ((client.a() != milliSeconds)
                || (client.b() != milliSeconds)
                || (client.c() != milliSeconds)
                || (client.d() != milliSeconds)) {
            OkHttpClient.Builder newClientBuilder = client.A();
            newClientBuilder.a(milliSeconds, TimeUnit.MILLISECONDS)
                    .b(milliSeconds, TimeUnit.MILLISECONDS)
                    .c(milliSeconds, TimeUnit.MILLISECONDS)
                    .d(milliSeconds, TimeUnit.MILLISECONDS);

            OkHttpClient newClient = newClientBuilder.a();
            // Copies the shared client's u() setting, which setMaxRequests() writes, onto the new
            // client.
            newClient.u().a(client.u().b());

            return newClient;
        } else {
            return client;
        }
    }
}
