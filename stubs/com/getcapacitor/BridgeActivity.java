// Stand-in for Capacitor's BridgeActivity, with no WebView: the page's side is Java code that
// reaches the registered plugins by name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (Class<? extends Plugin> pluginClass : pluginClasses) {
                String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(name, pluginClass.getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void callPlugin(String pluginName, String methodName, PluginCall call) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName);
        }
        // The plugin method runs here on the caller's thread, whereas Capacitor runs plugin calls
        // on its own plugin thread.
        method.invoke(plugin, call);
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }
}
