// Stand-in for the Bukkit API's Bukkit: static access to the one running server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
	
	private static Server server;
	
	public static Server getServer() {
		return server;
	}
	public static void setServer(Server server) {
		Bukkit.server = server;
	}
	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}
	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}
}
