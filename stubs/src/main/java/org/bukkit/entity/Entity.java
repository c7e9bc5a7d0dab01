// Stand-in for the Bukkit API's Entity: anything in a world with a name.
package org.bukkit.entity;

public interface Entity {
	
	String getName();
}
