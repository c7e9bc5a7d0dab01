// Stand-in for the Bukkit API's PluginManager: the plug-ins, and the event handlers they register.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	
	public final List<Plugin> plugins = new ArrayList<>();
	private final List<Handler> handlers = new ArrayList<>();
	
	private record Handler(Plugin plugin, Listener listener, Method method) { }
	
	public Plugin getPlugin(String name) {
		for (Plugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}
	
	/** Each @EventHandler method with one parameter handles events of that parameter's type. */
	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				handlers.add(new Handler(plugin, listener, method));
			}
		}
	}
	/** Runs every matching handler in the order registered; one that fails is logged. */
	public void callEvent(Object event) {
		for (Handler handler : new ArrayList<>(handlers)) {
			if (handler.method.getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method.invoke(handler.listener, event);
				} catch (IllegalAccessException | InvocationTargetException e) {
					Bukkit.getServer().getLogger().severe("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method + ": " + e.getCause());
					e.printStackTrace();
				}
			}
		}
	}
	
	/** A disabled plug-in's handlers get no more events; disabling it again does nothing. */
	public void disablePlugin(Plugin plugin) {
		if (plugin instanceof JavaPlugin && ((JavaPlugin) plugin).isEnabled()) {
			handlers.removeIf(handler -> handler.plugin == plugin);
			((JavaPlugin) plugin).setEnabled(false);
		}
	}
}
