/*
 * Handles the deathtax command and its single "reload" subcommand. With no arguments it prints the
 * plugin name and version: a player needs deathtax.about or op, while any other sender gets it
 * directly. "reload" needs deathtax.reload or op and rebuilds the plugin's config and messages
 * from disk. Any other first argument gets the invalid-command message. Each player-facing text is
 * read from the messages file under language.<configured language>.<key>, with %prefix% replaced
 * by that language's prefix entry, then colorized.
 */
package me.SelsaRen.DeathTax;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class DeathtaxCommands implements CommandExecutor {
	
    /**
     * Shared plugin instance; its config and messages fields are read on every call and replaced
     * by the reload branch.
     */
    Main plugin;

    public DeathtaxCommands(Main p){
        plugin=p;
    }
	/**
	 * Returning false makes Bukkit show the command's usage text, so only the handled paths return
	 * true.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// commandLabel is the alias as typed, so an invocation under any other alias falls through
		// to the final return false.
		if(commandLabel.equalsIgnoreCase("deathtax")) {
			if(args.length == 0) {
				// Non-player senders such as the console skip the permission check and always see
				// the version lines.
				if(sender instanceof Player) {
					if (!sender.hasPermission("deathtax.about") && !sender.isOp()) {
			    		// With language set to "en", this reads language.en.no_permission and
			    		// substitutes language.en.prefix for %prefix%.
			    		sender.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "no_permission").replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
			    		return true;
			    	} else {
			    		sender.sendMessage(Util.colorize("[&eDeathTax&r] DeathTax by &bExampleAuthor&r: &aVersion " + plugin.getDescription().getVersion()));
			    		sender.sendMessage(Util.colorize("Website: &bhttps://www.spigotmc.org/resources/deathtax.48585/"));
			    		return true;
			    	}
				} else {
					sender.sendMessage(Util.colorize("[&eDeathTax&r] DeathTax by &bExampleAuthor&r: &aVersion " + plugin.getDescription().getVersion()));
		    		sender.sendMessage(Util.colorize("Website: &bhttps://spigotmc.org/resources/deathtax.48585/"));
					return true;
				}
			} else if(args.length >= 1) {
				if(args[0].equalsIgnoreCase("reload")) {
					if (!sender.hasPermission("deathtax.reload") && !sender.isOp()) {
						if (!plugin.messages.getString("language." + plugin.config.getString("language") + "." + "no_permission").isEmpty()) {
				    		sender.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "no_permission").replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
				    	} else {
				    		sender.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "no_permission").replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
				    	}
				    	return true;
				    } else {
				    	// Runs against the config and messages still in memory, so an outdated
				    	// file is backed up and replaced before anything is reread.
				    	plugin.oldConfigVersionBackup(); // version check first
				    	// Writes the bundled config.yml only if the file is now absent, for
				    	// example after the version check moved it to a backup.
				    	plugin.saveDefaultConfig(); // repopulate empty settings
				    	// Points plugin.config at a new object read straight from cFile, separate
				    	// from the one JavaPlugin.getConfig returns.
				    	plugin.config = YamlConfiguration.loadConfiguration(plugin.cFile); // update
				    	// Recreates messages.yml only when missing, then reloads it into the same
				    	// messages object.
				    	plugin.saveDefaultMessages(); // repopulate messages
				    	plugin.loadMessages(); // update
				    	// The language key comes from the freshly loaded config, so a changed
				    	// language setting takes effect in this reply.
				    	if (!plugin.messages.getString("language." + plugin.config.getString("language") + "." + "reload_message").isEmpty()) {
				    		sender.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "reload_message").replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
				    	} else {
				    		sender.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "reload_message").replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
				    	}
				    	return true;
				    }
				} else {
					if (!plugin.messages.getString("language." + plugin.config.getString("language") + "." + "invalid_command").isEmpty()) {
			    		sender.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "invalid_command").replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
			    	} else {
			    		sender.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "invalid_command").replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
			    	}
			        // Returning false also makes Bukkit send the usage text after the
			        // invalid-command message.
			        return false;
				}
			}
			return false;
		}
		return false;
	}
}
