// Stand-in for the Bukkit API's Player: what the console's "player" and "die" lines set, and the
// messages it is sent, printed as "[to NAME] text".
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Player implements LivingEntity, CommandSender {
	
	private final String name;
	public boolean op;
	public final Set<String> permissions = new HashSet<>();
	public Location location;
	public float fallDistance;
	public Vector velocity = new Vector(0, 0, 0);
	public ItemStack itemInHand = new ItemStack(Material.AIR);
	public Player killer;
	public EntityDamageEvent lastDamageCause;
	
	public Player(String name, Location location) {
		this.name = name;
		this.location = location;
	}
	
	public String getName() {
		return name;
	}
	public boolean isOp() {
		return op;
	}
	/**
	 * Only permissions in the set count here, op or not; in Bukkit an op also holds every
	 * permission whose default is op.
	 */
	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}
	public void sendMessage(String message) {
		Bukkit.getServer().out.println("[to " + name + "] " + message);
	}
	public World getWorld() {
		return location.getWorld();
	}
	public Location getLocation() {
		return location;
	}
	/** The eyes are 1.62 blocks above the feet. */
	public Location getEyeLocation() {
		return new Location(location.getWorld(), location.x, location.y + 1.62, location.z);
	}
	public float getFallDistance() {
		return fallDistance;
	}
	public Vector getVelocity() {
		return velocity;
	}
	public ItemStack getItemInHand() {
		return itemInHand;
	}
	public Player getKiller() {
		return killer;
	}
	public EntityDamageEvent getLastDamageCause() {
		return lastDamageCause;
	}
}
