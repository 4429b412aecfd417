// Stand-in for Capacitor's Plugin: hands events to the page's listeners; the bridge calls its
// lifecycle hooks.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    // Retained events wait here until the first listener for their name is added.
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public synchronized void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) {
            kept.forEach(listener);
        }
    }

    protected synchronized void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        if (listeners.containsKey(eventName)) {
            listeners.get(eventName).forEach(listener -> listener.accept(data));
        } else if (retainUntilConsumed) {
            retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        }
    }

    protected void handleOnDestroy() {
    }
}
