// Stand-in for the Bukkit API's LivingEntity: a mob or a player.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
