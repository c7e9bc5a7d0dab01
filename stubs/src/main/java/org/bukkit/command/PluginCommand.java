// Stand-in for the Bukkit API's PluginCommand: a plug-in's command and the executor it sets.
package org.bukkit.command;

public class PluginCommand extends Command {
	
	public CommandExecutor executor;
	
	public PluginCommand(String name, String usage) {
		super(name, usage);
	}
	
	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}
}
