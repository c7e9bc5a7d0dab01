// Stand-in for the Bukkit API's EntityDamageEvent: damage to an entity and its cause.
package org.bukkit.event.entity;

public class EntityDamageEvent {
	
	public enum DamageCause {
		CONTACT, CRAMMING, CUSTOM, DROWNING, ENTITY_ATTACK, FALL, FIRE, FIRE_TICK, FLY_INTO_WALL,
		HOT_FLOOR, LAVA, POISON, STARVATION, SUFFOCATION, SUICIDE, THORNS, VOID
	}
	
	private final DamageCause cause;
	
	public EntityDamageEvent(DamageCause cause) {
		this.cause = cause;
	}
	
	public DamageCause getCause() {
		return cause;
	}
}
