// Stand-in for the Bukkit API's Projectile: an arrow and the like, and who shot it.
package org.bukkit.entity;

public interface Projectile extends Entity {
	
	Object getShooter();
}
