// Stand-in for the Bukkit API's FallingBlock: a falling block entity and its material.
package org.bukkit.entity;

import org.bukkit.Material;

public interface FallingBlock extends Entity {
	
	Material getMaterial();
}
