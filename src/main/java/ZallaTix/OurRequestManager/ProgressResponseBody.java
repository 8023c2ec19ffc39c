/*
 * Wraps a response body so that every read of its source also posts a progress report to the given
 * handler. Each report carries the running byte count, the body's content length and whether the
 * end was reached. RequestClient.download installs it through a network interceptor.
 */
package ZallaTix.OurRequestManager;

import android.os.Handler;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final RequestClient.RequestCallback2 callback;
    private Handler handler;
    private BufferedSource source;

    ProgressResponseBody(ResponseBody body, RequestClient.RequestCallback2 callback, Handler handler) {
        this.body = body;
        this.callback = callback;
        this.handler = handler;
    }

    // content type of the wrapped body
    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    // content length of the wrapped body
    @Override
    public long contentLength() {
        return body.contentLength();
    }

    // source of the wrapped body that reports the bytes read so far
    @Override
    public BufferedSource source() {
        // Built once and reused, so the running count carries over between calls.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {

                long bytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long _bytesRead = super.read(sink, byteCount);
                    // End of stream returns -1, which adds nothing to the total but marks the
                    // report as done.
                    bytesRead += (_bytesRead != -1) ? _bytesRead : 0;

                    // The posted task reads the total when it runs, so it may already include
                    // later reads.
                    handler.post(() -> notifyProgress(_bytesRead));
                    return _bytesRead;
                }

                private void notifyProgress(long _bytesRead) {
                    callback.onProgress(bytesRead, body.contentLength(), _bytesRead == -1);
                }
            });
        }

        return source;
    }
}
