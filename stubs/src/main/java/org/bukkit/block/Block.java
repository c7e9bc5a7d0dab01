// Stand-in for the Bukkit API's Block: one position in a world and its material.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
	
	private final World world;
	private final int x, y, z;
	
	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Material getType() {
		return world.blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
	}
	public Block getRelative(BlockFace face) {
		return world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ);
	}
}
