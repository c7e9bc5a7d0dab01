// Stand-in for the Minecraft server: loads the jars in plugins/ by their plugin.yml, has Vault and
// an economy, then reads console lines from standard input until "stop" or the end of input.
// README.md lists the console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {
	
	private final File folder;
	private final boolean vault;
	private final boolean registerEconomy;
	public final MemoryEconomy economy = new MemoryEconomy();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, World> worlds = new HashMap<>();
	
	public StandInServer(File folder, boolean vault, boolean registerEconomy, PrintStream out) {
		super(out);
		this.folder = folder;
		this.vault = vault;
		this.registerEconomy = registerEconomy;
	}
	
	/** Arguments: the server folder (default: the current one), --no-vault, --no-economy. */
	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		String folder = options.stream().filter(arg -> !arg.startsWith("--")).findFirst().orElse(".");
		StandInServer server = new StandInServer(new File(folder), !options.contains("--no-vault"), !options.contains("--no-economy"), System.out);
		server.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && server.run(line)) { }
		server.stop();
	}
	
	/** Bukkit's server is set before any plug-in's class is created; all are loaded, then enabled. */
	public void start() {
		Bukkit.setServer(this);
		if (vault) {
			getPluginManager().plugins.add(() -> new PluginDescriptionFile("Vault", "1.7.3"));
		}
		if (registerEconomy) {
			getServicesManager().register(Economy.class, economy);
		}
		// Jars are loaded, then enabled, in the order listFiles returns them, which is
		// unspecified, and any depend or softdepend in plugin.yml is ignored; Bukkit orders
		// loading so that a plug-in comes after the plug-ins it depends on.
		File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		List<JavaPlugin> loaded = new ArrayList<>();
		for (File jar : jars == null ? new File[0] : jars) {
			try {
				loaded.add(load(jar));
			} catch (Exception e) {
				getLogger().severe("Could not load " + jar + ": " + e);
			}
		}
		for (JavaPlugin plugin : loaded) {
			try {
				plugin.setEnabled(true);
			} catch (RuntimeException e) {
				getLogger().severe("Error while enabling " + plugin.getDescription().getName() + ": " + e);
				e.printStackTrace();
				getPluginManager().disablePlugin(plugin);
			}
		}
		out.println("Done! Type a console line, or stop.");
	}
	
	private JavaPlugin load(File jar) throws Exception {
		Map<?, ?> yml;
		try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
			yml = new Yaml().load(in);
		}
		PluginDescriptionFile description = new PluginDescriptionFile(yml.get("name").toString(), String.valueOf(yml.get("version")));
		// Each jar gets its own class loader whose parent is the server's, so one plug-in cannot
		// load classes from another plug-in's jar; Bukkit's plug-in class loaders can find the
		// classes of other loaded plug-ins.
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.get("main").toString()).getDeclaredConstructor().newInstance();
		if (yml.get("commands") instanceof Map<?, ?> commands) {
			commands.forEach((name, command) -> this.commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString(),
					command instanceof Map<?, ?> keys && keys.get("usage") != null ? keys.get("usage").toString() : "", plugin)));
		}
		plugin.init(this, description, new File(folder, "plugins/" + description.getName()), jar);
		getPluginManager().plugins.add(plugin);
		return plugin;
	}
	
	public void stop() {
		// Plug-ins are disabled in the order they were added, whereas Bukkit disables them in
		// reverse order.
		for (Plugin plugin : getPluginManager().plugins) {
			getPluginManager().disablePlugin(plugin);
		}
		out.flush();
	}
	
	/** Runs one console line; false once it is "stop". */
	public boolean run(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "":
				break;
			case "stop":
				return false;
			case "player":
				player(words);
				break;
			case "block":
				world(words[1]).blocks.put(Integer.parseInt(words[2]) + "," + Integer.parseInt(words[3]) + "," + Integer.parseInt(words[4]), Material.valueOf(words[5]));
				break;
			case "die":
				die(player(words[1]), DamageCause.valueOf(words[2]), words.length > 3 ? words[3] : null);
				break;
			case "balance":
				out.println(words[1] + ": " + economy.format(economy.getBalance(player(words[1]))));
				break;
			case "as":
				dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
				break;
			default:
				dispatch(getConsoleSender(), words);
			}
		} catch (RuntimeException e) {
			out.println("Cannot run \"" + line + "\": " + e);
		}
		return true;
	}
	
	private World world(String name) {
		return worlds.computeIfAbsent(name, World::new);
	}
	private Player player(String name) {
		if (!players.containsKey(name)) {
			throw new IllegalArgumentException("no player named " + name);
		}
		return players.get(name);
	}
	
	/** player NAME [BALANCE] [op] [perm=P]... [world=W] [at=X,Y,Z] [fall=M] [speed=V] [hand=MATERIAL] */
	private void player(String[] words) {
		Player player = players.computeIfAbsent(words[1], name -> new Player(name, new Location(world("world"), 0, 64, 0)));
		for (String option : Arrays.copyOfRange(words, 2, words.length)) {
			String value = option.substring(option.indexOf('=') + 1);
			switch (option.split("=")[0]) {
			case "op":
				player.op = true;
				break;
			case "perm":
				player.permissions.add(value);
				break;
			case "world":
				player.location.world = world(value);
				break;
			case "at":
				String[] at = value.split(",");
				player.location = new Location(player.location.world, Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]));
				break;
			case "fall":
				player.fallDistance = Float.parseFloat(value);
				break;
			case "speed":
				player.velocity = new Vector(Double.parseDouble(value), 0, 0);
				break;
			case "hand":
				player.itemInHand = new ItemStack(Material.valueOf(value));
				break;
			default:
				economy.balances.put(player.getName(), Double.parseDouble(option));
			}
		}
	}
	
	/** A damager that names a player is the killer, and the damager only of a hit (ENTITY_ATTACK, THORNS); any other is a mob of that name. */
	private void die(Player victim, DamageCause cause, String damager) {
		victim.killer = damager == null ? null : players.get(damager);
		LivingEntity entity = victim.killer != null ? victim.killer : () -> damager;
		boolean byEntity = damager != null && (victim.killer == null || cause == DamageCause.ENTITY_ATTACK || cause == DamageCause.THORNS);
		victim.lastDamageCause = byEntity ? new EntityDamageByEntityEvent(entity, cause) : new EntityDamageEvent(cause);
		getPluginManager().callEvent(new PlayerDeathEvent(victim));
	}
	
	/** Runs a command of an enabled plug-in; when its executor returns false, the sender gets the usage line. */
	private void dispatch(CommandSender sender, String[] words) {
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command");
		} else if (!command.plugin.isEnabled()) {
			sender.sendMessage("Cannot run command '" + words[0] + "': plug-in " + command.plugin.getDescription().getName() + " is disabled");
		} else if (command.executor == null || !command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.usage.replace("<command>", words[0]));
		}
	}
}
