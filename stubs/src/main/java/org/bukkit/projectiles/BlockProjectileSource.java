// Stand-in for the Bukkit API's BlockProjectileSource: a block that shoots, such as a dispenser.
package org.bukkit.projectiles;

import org.bukkit.block.Block;

public interface BlockProjectileSource {
	
	Block getBlock();
}
