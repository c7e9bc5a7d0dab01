// Stand-in for the Bukkit API's Server: its logger, console, plug-ins, services and commands.
// standin.StandInServer is the server that runs them.
package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/**
 * Bukkit's Server is an interface; here it is a class with public out and commands fields, which
 * that interface lacks.
 */
public class Server {
	
	/** Where the console, the log and what players are sent print. */
	public final PrintStream out;
	public final Map<String, PluginCommand> commands = new HashMap<>();
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) { out.println(message); }
		public boolean hasPermission(String permission) { return true; }
		public boolean isOp() { return true; }
	};
	
	public Server(PrintStream out) {
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) { out.println("[" + record.getLevel() + "] " + record.getMessage()); }
			public void flush() { out.flush(); }
			public void close() { }
		});
	}
	
	public Logger getLogger() {
		return logger;
	}
	public CommandSender getConsoleSender() {
		return console;
	}
	public PluginManager getPluginManager() {
		return pluginManager;
	}
	public ServicesManager getServicesManager() {
		return servicesManager;
	}
}
