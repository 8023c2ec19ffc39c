/*
 * Runs RequestManager against the local server that AppHarness starts, using the app's own
 * AppManager. It checks four behaviours: identical requests enqueued together get one server call,
 * and steps run in reverse order of adding. It also checks that cancelling a download ends it as
 * Cancelled, and that RequestClient's base-URL setting rewrites only scheme, host and port.
 */
package ZallaTix.OurRequestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private StandInServer server;
    private RequestManager manager;

    @Before
    public void setUp() throws Exception {
        // startApp clears the AppManager singleton and points the base URL at the new server, so
        // each test gets a fresh manager talking to its own server.
        server = AppHarness.startApp();
        manager = AppManager.getInstance().getRequestManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static OurRequest login() {
        OurRequest request = new OurRequest();
        request.url = "https://tpwatch.openspeech.cn/user/login";
        request.method = OurRequest.ResRequestMethod.Post;
        request.params.put("phone", "13800138000");
        request.params.put("pwd", "parent123");
        return request;
    }

    @Test
    public void duplicateRequestsShareOneAnswer() throws Exception {
        // Each login the server answers issues a new token, so one shared answer means one call.
        OurRequest first = login();
        // Built exactly as the first one, so the two requests match in url, method and params.
        OurRequest second = login();
        manager.enqueue(first);
        manager.enqueue(second);
        AppHarness.idleUntil(() -> first.isDone() && second.isDone());

        assertEquals(OurRequest.ResRequestState.Success, second.state);
        assertTrue(first.responseBody.contains("tk-"));
        assertEquals(first.responseBody, second.responseBody);
    }

    @Test
    public void stepsRunLastAddedFirst() {
        List<String> order = new ArrayList<>();
        OurRequest request = login();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                order.add("caller");
            }
        });
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                order.add("model");
            }
        });
        manager.enqueue(request);

        // The assertion follows enqueue without idling the looper, so both steps ran during
        // enqueue, the one added last first.
        assertEquals(List.of("model", "caller"), order);
    }

    @Test
    public void cancelledDownloadEndsAsCancelled() {
        List<OurRequest.ResRequestState> seen = new ArrayList<>();
        OurRequest request = new OurRequest();
        request.url = "https://files.example/rest/v1/file/f1";
        request.method = OurRequest.ResRequestMethod.Download;
        // The download_file_path param names where the file is written, here a file in the app's
        // cache directory.
        request.params.put("download_file_path",
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "f1").getPath());
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                seen.add(request.state);
            }
        });
        manager.enqueue(request);
        // enqueue has already created the request's call, so cancel has a call to cancel.
        assertNotNull(request.call);
        manager.cancel(request);
        // Idling the main looper delivers the final state to the step; only the last state seen is
        // checked, since earlier ones may come first.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(request.call.isCanceled());
        assertEquals(OurRequest.ResRequestState.Cancelled, seen.get(seen.size() - 1));
    }

    @Test
    public void baseUrlSettingKeepsPathAndQuery() {
        Request original = new Request.Builder().url("https://api.service.example/watch/getwatchlist?support_private_chat=true").build();

        // Only scheme, host and port are replaced; the path /watch/getwatchlist and its query
        // survive.
        RequestClient.setBaseUrl("http://127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123/watch/getwatchlist?support_private_chat=true",
                RequestClient.applyBaseUrl(original).url().toString());

        // An empty base URL turns the rewrite off, and the very same Request object comes back.
        RequestClient.setBaseUrl("");
        assertSame(original, RequestClient.applyBaseUrl(original));
    }
}
