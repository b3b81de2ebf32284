// Stand-in for the Capacitor Android runtime (stubs/): holds the loaded plugins and routes the web
// layer's calls to their @PluginMethod methods by name.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = context;
                plugin.load();
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load plugin " + pluginClass.getName(), e);
            }
        }
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            // The method runs at once on the caller's thread, whereas Capacitor's Bridge posts
            // plugin calls to a background thread, so results there arrive later.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }
}
