// Stand-in for the Bukkit API's Plugin: a loaded plug-in and its description.
package org.bukkit.plugin;

public interface Plugin {
	
	PluginDescriptionFile getDescription();
}
