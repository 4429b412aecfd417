/*
 * Tests the NativeSse plugin against a local MockWebServer, launching a fresh MainActivity before
 * each test. A listener records every sseEvent as a "requestId event data" string in a queue. The
 * helpers send a call to the plugin by method name and then wait up to ten seconds for it to
 * settle. The tests check how event-stream bodies become events, what the outgoing request
 * carries, how failures and cancels reject the start call, and that destroying the app ends open
 * streams.
 */
package com.talsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeSsePluginTest {
    /**
     * As a JUnit rule, the server is started before each test and shut down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * A blocking queue lets a test wait, through poll, for events that arrive while the start call
     * is still open.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // A missing key gives an empty string, so a body of "data: hi" with no event line would
        // need the plugin to supply the name itself.
        app.get().getPlugin("NativeSse").addListener("sseEvent", event -> events.add(
            event.optString("requestId") + " " + event.optString("event") + " " + event.optString("data")));
    }

    private PluginCall call(String method, JSObject options) throws Exception {
        PluginCall call = new PluginCall(options);
        app.get().callPlugin("NativeSse", method, call);
        return call;
    }

    private PluginCall start(String url) throws Exception {
        return call("start", new JSObject().put("requestId", "r1").put("url", url).put("method", "GET"));
    }

    private String url() {
        return server.url("/").toString();
    }

    private static String settled(PluginCall call) throws InterruptedException {
        // A call that never settles fails the test after ten seconds instead of hanging it.
        assertTrue(call.await(10, TimeUnit.SECONDS));
        return call.getResult();
    }

    // The server sends one event, then holds the stream open for a second.
    private PluginCall startOpenStream() throws Exception {
        // At 11 bytes per second, the first second carries exactly "data: one\n\n" (4+1+1+3+2
        // bytes); the second event follows a second later, so the stream is still open when the
        // caller acts.
        server.enqueue(new MockResponse().setBody("data: one\n\ndata: two\n\n").throttleBody(11, 1, TimeUnit.SECONDS));
        PluginCall call = start(url());
        // Waiting for the first event ensures that the response is streaming before the test
        // cancels or destroys.
        assertEquals("r1 message one", events.poll(10, TimeUnit.SECONDS));
        return call;
    }

    @Test
    public void streamsEachEventToThePageThenResolves() throws Exception {
        server.enqueue(new MockResponse().setBody("event: greeting\ndata: hi\n\ndata: a\ndata: b\n\ndata:  x\n\n"
            + ": comment\n\nevent: ping\n\ndata: last"));
        JSObject options = new JSObject().put("requestId", "r1").put("url", url())
            .put("method", "PUT").put("body", "{}");
        options.put("headers", new JSObject().put("X-Token", "t").put("X-Empty", ""));

        assertEquals("resolved", settled(call("start", options)));
        assertEquals(List.of("r1 greeting hi", "r1 message a\nb", "r1 message  x", "r1 message last"),
            new ArrayList<>(events));
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT {}", request.getMethod() + " " + request.getBody().readUtf8());
        // No Content-Type was given, so the plugin must supply this one along with the body.
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("t", request.getHeader("X-Token"));
        // A header with an empty value is expected to be left off the request.
        assertNull(request.getHeader("X-Empty"));
    }

    @Test
    public void rejectsIncompleteOrFailedStarts() throws Exception {
        // A blank URL is rejected before any request, with no code.
        assertEquals("rejected null: SSE 请求参数不完整", settled(start("")));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("服务繁忙"));
        // An error status becomes the code and the response body becomes the message; with no body
        // (404), a fallback message carrying the status is used.
        assertEquals("rejected 500: 服务繁忙", settled(start(url())));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("rejected 404: 请求失败（404）", settled(start(url())));

        // Once the server is down, the connect failure's own message is passed on, again with no
        // code.
        server.shutdown();
        assertTrue(settled(start(url())).startsWith("rejected null: Failed to connect"));
    }

    @Test
    public void cancelAbortsTheOpenStream() throws Exception {
        PluginCall start = startOpenStream();

        assertEquals("resolved", settled(call("cancel", new JSObject().put("requestId", "r1"))));
        assertEquals("rejected ABORTED: 请求已取消", settled(start));
        // Cancelling an id that has no open request still resolves.
        assertEquals("resolved", settled(call("cancel", new JSObject().put("requestId", "unknown"))));
    }

    @Test
    public void closingTheAppAbortsOpenStreams() throws Exception {
        PluginCall start = startOpenStream();

        // The stub bridge calls handleOnDestroy on each plugin here, which is expected to abort
        // the open stream just as cancel does.
        app.destroy();

        assertEquals("rejected ABORTED: 请求已取消", settled(start));
    }
}
