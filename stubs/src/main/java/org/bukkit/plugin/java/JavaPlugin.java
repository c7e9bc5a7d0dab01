// Stand-in for the Bukkit API's JavaPlugin: a plug-in loaded from a jar, its data folder
// (plugins/<name>/), its config.yml and the resources in its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private File jar;
	private FileConfiguration newConfig;
	private boolean enabled;
	
	/** Called by the server once the plug-in's class is created. */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder, File jar) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.jar = jar;
	}
	
	public void onEnable() { }
	public void onDisable() { }
	
	public final boolean isEnabled() {
		return enabled;
	}
	/** The plug-in is marked first, so disabling it from onEnable runs onDisable once. */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			onEnable();
		} else {
			onDisable();
		}
	}
	
	public Server getServer() {
		return server;
	}
	public PluginDescriptionFile getDescription() {
		return description;
	}
	public File getDataFolder() {
		return dataFolder;
	}
	public PluginCommand getCommand(String name) {
		return server.commands.get(name);
	}
	
	public InputStream getResource(String name) throws IOException {
		URLConnection connection = new URL("jar:" + jar.toURI() + "!/" + name).openConnection();
		connection.setUseCaches(false);
		return connection.getInputStream();
	}
	/** Copies a resource of the jar into the data folder; an existing file stays unless replace. */
	public void saveResource(String name, boolean replace) {
		File file = new File(dataFolder, name);
		if (file.exists() && !replace) {
			return;
		}
		file.getParentFile().mkdirs();
		try (InputStream in = getResource(name)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot save " + name + " from " + jar, e);
		}
	}
	
	public FileConfiguration getConfig() {
		if (newConfig == null) {
			reloadConfig();
		}
		return newConfig;
	}
	public void saveDefaultConfig() {
		saveResource("config.yml", false);
	}
	/** A new config from disk, with the jar's config.yml as its defaults. */
	public void reloadConfig() {
		newConfig = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		YamlConfiguration defaults = new YamlConfiguration();
		try (Reader reader = new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)) {
			defaults.load(reader);
		} catch (Exception e) {
			server.getLogger().severe("Cannot load the default config.yml: " + e.getMessage());
		}
		newConfig.setDefaults(defaults);
	}
}
