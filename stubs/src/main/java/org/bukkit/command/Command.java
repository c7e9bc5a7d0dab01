// Stand-in for the Bukkit API's Command: a command's name and its usage line from plugin.yml.
package org.bukkit.command;

public class Command {
	
	public final String name;
	public final String usage;
	
	public Command(String name, String usage) {
		this.name = name;
		this.usage = usage;
	}
}
