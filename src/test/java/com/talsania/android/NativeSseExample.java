/*
 * Drives the real plugin under Robolectric with its inputs taken from system properties, so it can
 * be pointed at a live SSE endpoint by hand. It subscribes to sseEvent and prints each event, then
 * sends start. If -Dsse.cancel milliseconds pass with the call still pending, it sends cancel. If
 * the call is still pending after -Dsse.wait seconds, it destroys the activity. Finally it prints
 * how the call settled.
 */
package com.talsania.android;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: launches the app and plays the web page's part against -Dsse.url (see README). */
@RunWith(RobolectricTestRunner.class)
public class NativeSseExample {
    @Test
    public void run() throws Exception {
        String url = System.getProperty("sse.url");
        // Without -Dsse.url the test is skipped rather than failed, so an ordinary test run passes
        // over it.
        Assume.assumeNotNull(url);
        // The same id is sent with start and with cancel, so cancel targets this request.
        String requestId = System.getProperty("sse.requestId", "1");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().getPlugin("NativeSse").addListener("sseEvent", event -> System.out.println("sseEvent " + event));

        JSObject options = new JSObject().put("requestId", requestId).put("url", url);
        // putOpt adds nothing for a null value, so an unset property leaves the option out
        // entirely.
        options.putOpt("method", System.getProperty("sse.method"));
        options.putOpt("body", System.getProperty("sse.body"));
        // Any text that is not a JSON object fails the run here with a JSONException; unset, it
        // gives no headers.
        options.put("headers", new JSObject(System.getProperty("sse.headers", "{}")));
        PluginCall start = new PluginCall(options);
        app.get().callPlugin("NativeSse", "start", start);

        Long cancelAfter = Long.getLong("sse.cancel");
        // For example, -Dsse.cancel=500 sends cancel only if the call has not settled within 500
        // ms.
        if (cancelAfter != null && !start.await(cancelAfter, TimeUnit.MILLISECONDS)) {
            app.get().callPlugin("NativeSse", "cancel", new PluginCall(new JSObject().put("requestId", requestId)));
        }
        if (!start.await(Long.getLong("sse.wait", 30), TimeUnit.SECONDS)) {
            // As when the app is closed.
            app.destroy();
            start.await(10, TimeUnit.SECONDS);
        }
        // Prints null if the call never settled within the final 10 seconds.
        System.out.println(start.getResult());
    }
}
