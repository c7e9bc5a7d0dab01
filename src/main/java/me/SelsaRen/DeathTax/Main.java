/*
 * Plugin entry point that loads config.yml and messages.yml, checks for updates, registers the two
 * death listeners and the deathtax command, and hooks into a Vault Economy provider. In onEnable,
 * config and messages are loaded before oldConfigVersionBackup, because it compares each file's
 * version key with the plugin description version. If the version differs, the file is renamed to
 * a backup and the bundled default is written. Vault is checked last, and the plugin disables
 * itself when Vault or an economy provider is absent. Its config, messages, file handles and econ
 * are passed, through this instance, to the listeners and command executor.
 */
package me.SelsaRen.DeathTax;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	
	/**
	 * Set early in onEnable; oldConfigVersionBackup reads the description through it, so it must
	 * be assigned before that call.
	 */
	public static Main plugin;
	
	/**
	 * Stays null until setupEconomy finds a registered provider.
	 */
	public Economy econ;
	
	/**
	 * Must be set before saveDefaultMessages or loadMessages is called.
	 */
	public File mFile = null;
	
	/**
	 * Both initializers run at construction through the static Bukkit server.
	 */
	public Server server = Bukkit.getServer();
	public Logger log = server.getLogger();
	
	/**
	 * One object reused for the plugin's life; each load refills it from mFile.
	 */
	public YamlConfiguration messages = new YamlConfiguration();
	/**
	 * Starts as getConfig(), but the reload command replaces it with a separately loaded object.
	 */
	FileConfiguration config;
	File cFile;
	
	/**
	 * Holds the start timestamp after startLoadTime and the elapsed milliseconds after
	 * endLoadTime: a start of 10000 and an end of 11250 leave 1250.
	 */
	public long loadTime;
	public void startLoadTime() {
		this.loadTime = System.currentTimeMillis();
	}
	public void endLoadTime() {
		this.loadTime = System.currentTimeMillis() - this.loadTime;
	}
	
	public void onEnable() {
		startLoadTime();
		Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] DeathTax v1.0.1 &ris &aenabled&r!" ));
		
		plugin = this;

    	this.config = getConfig();
    	this.config.options().copyDefaults(true);
    	// Writes the bundled config.yml only when none exists yet, so edits to an existing file
    	// are kept.
    	this.saveDefaultConfig();
    	
    	// Same path saveDefaultConfig writes to; used by the version check and by the reload
    	// command.
    	this.cFile = new File(getDataFolder(), "config.yml");
    	
    	if (config.getBoolean("debug")) { Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Loading resources...")); }
    	
    	// Load the messages configuration
    	mFile = new File(this.getDataFolder(), "messages.yml");
    	// Messages must be loaded here, because the version check on the next step reads their
    	// version key.
    	saveDefaultMessages();
    	loadMessages();
    	
    	// Check for outdated version and replace
    	oldConfigVersionBackup();
    	
    	if (config.getBoolean("update-check")) { Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Checking for updates...")); }
    	
    	// Built regardless of the setting, but queried only when update-check is true.
    	SpigotUpdater updater = new SpigotUpdater(this, 48585);
        if (!config.getBoolean("update-check")) {
        	Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Update-Check is &cdisabled&r."));
        } else {
            // Any failure of the check is logged and enabling continues.
            try {
                if (updater.checkForUpdates()) {
                    Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &aAn update was found! &rNew version: v" + updater.getLatestVersion()));
                    Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Download: &b" + updater.getResourceURL()));
                } else { Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &aYou are using the latest version.")); }
            } catch (Exception e) { log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Update-Check failed! Printing stacktrace..."); e.printStackTrace(); }
        }
		
        // Registering events
        if (config.getBoolean("debug")) { Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Registering events...")); }
        Bukkit.getPluginManager().registerEvents(new OnCombatDeath(this), this);
        Bukkit.getPluginManager().registerEvents(new OnEnvironmentDeath(this), this);
        
        getCommand("deathtax").setExecutor(new DeathtaxCommands(this));
        // Check if Vault even exists (required depend)
        if (config.getBoolean("debug")) { Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Searching for Vault...")); }
        // Called here so econ is set before the debug output below, and called again in the Vault
        // check, which assigns econ once more.
        this.setupEconomy();
        if (config.getBoolean("debug")) {
			if (getServer().getPluginManager().getPlugin("Vault") != null) {
        		Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Hooked into Vault v" + getServer().getPluginManager().getPlugin("Vault").getDescription().getVersion()));
        	}
			if (plugin.econ != null) {
				Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &aVault dependency found! &r(" + econ.getName() + ")"));
			}
        }
		// Returning here skips endLoadTime, so no load time is printed for a disabled plugin.
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Vault was not found! Disabling...");
			getServer().getPluginManager().disablePlugin(this);
        	return;
        } else if (!setupEconomy()) {
        	log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Economy plugin was not found! Disabling...");
        	getServer().getPluginManager().disablePlugin(this);
            return;
        } else {
        	endLoadTime();
        	if (config.getBoolean("debug")) {
        		// Example: 1250 ms prints as "1.250 s", while 800 ms prints as "800 ms".
        		if (this.loadTime > 1000) {
        			DecimalFormat p3d = new DecimalFormat("0.000");
        			Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Enabled in &b" + p3d.format(this.loadTime / 1000.0) + " &rs."));
        		} else {
        			Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] Enabled in &b" + this.loadTime + " &rms."));
        		}
        	}
        }
		
	}
	
	//#####################
	//# Config and Messages
	//#####################
	public void saveDefaultMessages() {
		
		// saveResource with replace false, and only for a missing file, so a user's edited
		// messages.yml is never overwritten here.
		if (!mFile.exists()) {
			this.saveResource("messages.yml", false);
		}
	}
	public void loadMessages() {
		// Load errors are logged and not rethrown, so callers carry on with whatever the messages
		// object holds.
		try {
			this.messages.load(mFile);
		} catch (FileNotFoundException e) { log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Failed to access file: messages.yml. Printing stacktrace..."); e.printStackTrace();
		} catch (IOException e) { log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Read/Write error occured: messages.yml. Printing stacktrace..."); e.printStackTrace();
		} catch (InvalidConfigurationException e) { log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Invalid or corupted file: messages.yml. Printing stacktrace..."); e.printStackTrace(); }
	}
	public void loadConfig() {
		try {
			this.config.load(cFile);
		} catch (FileNotFoundException e) { log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Failed to access file: config.yml. Printing stacktrace..."); e.printStackTrace();
		} catch (IOException e) { log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Read/Write error occured: config.yml. Printing stacktrace..."); e.printStackTrace();
		} catch (InvalidConfigurationException e) { log.severe("[\033[33;1mDeathTax\033[0m] \033[31;1mERROR\033[0m: Invalid or corupted file: config.yml. Printing stacktrace..."); e.printStackTrace(); }
	}
	//#################
	//# File Versioning
	//#################
	//if there is no version key, the file is deleted and replaced with the default resource.
	//if the version written in the file is not equal to the one currently running,
	//the file is renamed to a backup and a new default one is written.
	public void oldConfigVersionBackup() {
		
		// A config without a version key is deleted and regenerated; reloadConfig rereads it from
		// disk, and config is pointed at the fresh object.
		if (this.config.getString("version") == null) {
			cFile.delete();
			
			this.saveDefaultConfig();
			
			this.reloadConfig();
			this.config = getConfig();
			
			Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &cWARNING&r: Invalid config.yml detected! Replacing with default resource..."));
		}
		// Example: a file version of 1.0.0 under plugin version 1.0.1 moves config.yml to
		// config-v1.0.0-old.yml and writes a new default.
		if (!(this.config.getString("version").equals(plugin.getDescription().getVersion()))) {
			
			File configFile_old = new File(plugin.getDataFolder(), "config-v" + this.config.getString("version") + "-old.yml");
			// The rename must come before saveDefaultConfig, which writes only when config.yml is
			// absent.
			if (!configFile_old.exists()) {
				
				Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &eCAUTION&r: Obsolete config.yml detected! Saving backup as: config-v" + this.config.getString("version") + "-old.yml"));
				cFile.renameTo(configFile_old);
				this.saveDefaultConfig();
				
				this.reloadConfig();
				this.config = getConfig();
				
			} else {
				Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &cWARNING&r: A backup named config-v" + this.config.getString("version") + "-old.yml already exists! It has been overwritten to reflect changes."));
				// An existing backup is deleted first, because File.renameTo onto an existing file
				// can fail on some platforms.
				configFile_old.delete();
				cFile.renameTo(configFile_old);
				this.saveDefaultConfig();
				
				this.reloadConfig();
				this.config = getConfig();
				
			}
		}
		// Same steps as for the config, with saveDefaultMessages and loadMessages in place of the
		// config calls.
		if (messages.getString("version") == null) {
			mFile.delete();
			
			this.saveDefaultMessages();
			this.loadMessages();
			
			Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &cWARNING&r: Invalid messages.yml detected! Replacing with default resource..."));
		}
		if (!(messages.getString("version").equals(plugin.getDescription().getVersion()))) {
			
			File messagesBackup = new File(plugin.getDataFolder(), "messages-v" + this.messages.getString("version") + "-old.yml");
			if (!messagesBackup.exists()) {
				
				Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &eCAUTION&r: Obsolete messages.yml detected! Saving backup as: messages-v" + messages.getString("version") + "-old.yml"));
				// Moving the file away lets saveDefaultMessages write the bundled default, and
				// loadMessages then refills the messages object from it.
				mFile.renameTo(messagesBackup);
				this.saveDefaultMessages();
				this.loadMessages();
				
			} else {
				Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] &cWARNING&r: A backup named messages-v" + messages.getString("version") + "-old.yml already exists! It has been overwritten to reflect changes."));
				messagesBackup.delete();
				mFile.renameTo(messagesBackup);
				this.saveDefaultMessages();
				this.loadMessages();
			}
		}
	}
	
	// Setup our Economy system
	public boolean setupEconomy() {
		// Returns true only when Vault is present and the services manager holds an Economy
		// registration with a non-null provider.
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return (econ != null);
	}
	
	@Override
	public void onDisable() {
		
		this.getServer().getPluginManager().disablePlugin(this);
		Bukkit.getConsoleSender().sendMessage(Util.colorize("[&eDeathTax&r] DeathTax v1.0.1 &ris &cdisabled&r!" ));
	}
	
}
