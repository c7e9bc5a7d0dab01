// Stand-in for the Bukkit API's PluginCommand: a plug-in's command, its plug-in and the executor it
// sets.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
	
	public final JavaPlugin plugin;
	public CommandExecutor executor;
	
	public PluginCommand(String name, String usage, JavaPlugin plugin) {
		super(name, usage);
		this.plugin = plugin;
	}
	
	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}
}
