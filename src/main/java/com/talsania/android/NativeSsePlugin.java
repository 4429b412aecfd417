/*
 * Opens HTTP server-sent-event streams through OkHttp for the web layer and relays each parsed
 * event to JavaScript as an "sseEvent" notification tagged with the caller's requestId. start
 * registers the call in runningCalls, and the callback parses the body line by line. It settles
 * the plugin call only once the stream ends or fails. cancel and handleOnDestroy look calls up in
 * that same map to abort them, which surfaces in the callbacks as an ABORTED rejection.
 */
package com.talsania.android;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

@CapacitorPlugin(name = "NativeSse")
public class NativeSsePlugin extends Plugin {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    // A read timeout of 0 disables it so long-lived event streams are not cut off.
    private final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build();

    /**
     * Maps requestId to its in-flight call so cancel can find it; entries are removed on every
     * completion path, and a repeated requestId overwrites the earlier entry, leaving only the
     * newer call reachable by cancel.
     */
    private final Map<String, Call> runningCalls = new ConcurrentHashMap<>();

    @PluginMethod
    public void start(PluginCall pluginCall) {
        final String requestId = pluginCall.getString("requestId", "");
        final String url = pluginCall.getString("url", "");
        final String method = pluginCall.getString("method", "POST");
        final String body = pluginCall.getString("body", "");
        final JSObject headers = pluginCall.getObject("headers", new JSObject());

        if (requestId.isEmpty() || url.isEmpty()) {
            pluginCall.reject("SSE 请求参数不完整");
            return;
        }

        Request.Builder builder = new Request.Builder().url(url);
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = headers.optString(key, "");
            // Headers with empty values are skipped; header() replaces any earlier value for the
            // same name.
            if (!value.isEmpty()) {
                builder.header(key, value);
            }
        }
        // GET and HEAD can carry no body, so they go without one; other methods send the body with
        // the JSON media type, so an empty string goes out as an empty JSON-typed body.
        boolean bodyless = method.equals("GET") || method.equals("HEAD");
        builder.method(method, bodyless ? null : RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();

        Call nativeCall = client.newCall(request);
        // Registered before enqueue so a cancel arriving right after start already finds the call.
        runningCalls.put(requestId, nativeCall);

        nativeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runningCalls.remove(requestId);
                // A cancelled call lands here or in the read catch below, and both reject with
                // code ABORTED so JavaScript can tell a cancel from a network failure.
                if (call.isCanceled()) {
                    pluginCall.reject("请求已取消", "ABORTED", e);
                } else {
                    pluginCall.reject(e.getMessage() == null ? "网络连接失败" : e.getMessage(), e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every exit, releasing the connection.
                try (response) {
                    if (!response.isSuccessful()) {
                        String errorText = response.body() == null ? "" : response.body().string();
                        // The rejection code is the HTTP status as a string, for example "404"; an
                        // empty error body falls back to a message containing that status.
                        pluginCall.reject(errorText.isEmpty() ? "请求失败（" + response.code() + "）" : errorText, String.valueOf(response.code()));
                        return;
                    }

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        pluginCall.reject("服务端没有返回数据流");
                        return;
                    }

                    // Blocks this callback thread until the server closes the stream, so resolve
                    // means the stream finished, not that it opened.
                    consumeStream(requestId, responseBody.source());
                    pluginCall.resolve();
                } catch (IOException error) {
                    if (call.isCanceled()) {
                        pluginCall.reject("请求已取消", "ABORTED", error);
                    } else {
                        pluginCall.reject(error.getMessage() == null ? "读取数据流失败" : error.getMessage(), error);
                    }
                } finally {
                    runningCalls.remove(requestId);
                }
            }
        });
    }

    /**
     * Groups lines into events: a blank line dispatches one. Only event: and data: lines are read,
     * and id:, retry: and comment lines are ignored.
     */
    private void consumeStream(String requestId, BufferedSource source) throws IOException {
        StringBuilder dataLines = new StringBuilder();
        String eventName = "message";

        while (!source.exhausted()) {
            String line = source.readUtf8Line();
            if (line == null) break;

            if (line.isEmpty()) {
                emitEvent(requestId, eventName, dataLines.toString());
                dataLines.setLength(0);
                // Each event's name resets to "message" unless its own event: line sets one.
                eventName = "message";
                continue;
            }

            if (line.startsWith("event:")) {
                eventName = line.substring(6).trim();
            }

            if (line.startsWith("data:")) {
                // Several data lines join with newlines, so "data: a", "data: b", then a blank
                // line emits "a\nb".
                if (dataLines.length() > 0) {
                    dataLines.append('\n');
                }
                String value = line.substring(5);
                // Only one leading space is dropped, so "data:  x" yields " x".
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                dataLines.append(value);
            }
        }

        // Flushes a final event the server sent without a closing blank line.
        emitEvent(requestId, eventName, dataLines.toString());
    }

    private void emitEvent(String requestId, String event, String data) {
        // Drops events with no data, including those carrying only an event: line and runs of
        // blank lines.
        if (data.isEmpty()) {
            return;
        }
        JSObject payload = new JSObject();
        payload.put("requestId", requestId);
        payload.put("event", event);
        payload.put("data", data);
        // The true flag asks Capacitor to keep the event until a listener consumes it.
        notifyListeners("sseEvent", payload, true);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String requestId = call.getString("requestId", "");
        Call nativeCall = runningCalls.remove(requestId);
        if (nativeCall != null) {
            nativeCall.cancel();
        }
        // Resolves even for an unknown or finished requestId; the start call itself rejects with
        // ABORTED.
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels every open stream so none keeps running after the plugin is destroyed.
        for (Call call : runningCalls.values()) {
            call.cancel();
        }
        runningCalls.clear();
        super.handleOnDestroy();
    }
}
