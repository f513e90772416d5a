package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's PluginManager: registers listeners and delivers events to their
 * @EventHandler methods.
 */
public class PluginManager {

    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    /**
     * Ignores the plugin, unlike Bukkit, which rejects a disabled one.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** Calls each handler whose parameter takes the event; a handler's exception is logged. */
    public void callEvent(PlayerEvent event) {
        // Handlers run in registration order, unlike Bukkit, which orders them by EventHandler
        // priority.
        for (Map.Entry<Listener, Method> handler : handlers) {
            Method method = handler.getValue();
            if (!method.getParameterTypes()[0].isInstance(event)
                    || (event.isCancelled() && method.getAnnotation(EventHandler.class).ignoreCancelled())) {
                continue;
            }
            try {
                method.invoke(handler.getKey(), event);
            } catch (ReflectiveOperationException ex) {
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + method, cause);
            }
        }
    }
}
