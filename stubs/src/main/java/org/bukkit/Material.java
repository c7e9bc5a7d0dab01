// Stand-in for the Bukkit API's Material: a few block and item types for the console's lines.
package org.bukkit;

public enum Material {
	AIR, STONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, WATER, LAVA, MAGMA_BLOCK, CACTUS, ANVIL,
	WOODEN_SWORD, IRON_SWORD, DIAMOND_SWORD, BOW
}
