package me.SelsaRen.DeathTax;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the resource's update address for the latest version string. The base of that address is
 * the system property "deathtax.update-url", so a run or a test can point it at this machine.
 */
public class SpigotUpdater {
	
	private JavaPlugin plugin;
	private int resourceId;
	private String latestVersion;
	
	public SpigotUpdater(JavaPlugin plugin, int resourceId) {
		this.plugin = plugin;
		this.resourceId = resourceId;
	}
	
	/**
	 * Whether the latest version differs from plugin.yml's. Throws when the address does not
	 * answer with a version.
	 */
	public boolean checkForUpdates() throws Exception {
		URL url = new URL(System.getProperty("deathtax.update-url", "https://api.spigotmc.org/legacy/update.php") + "?resource=" + resourceId);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			this.latestVersion = reader.readLine().trim();
		}
		return !latestVersion.equals(plugin.getDescription().getVersion());
	}
	
	public String getLatestVersion() {
		return latestVersion;
	}
	
	public String getResourceURL() {
		return "https://www.spigotmc.org/resources/" + resourceId + "/";
	}
}
