// Stand-in for the Bukkit API's World: a name and the blocks set in it (every other block is AIR).
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
	
	private final String name;
	public final Map<String, Material> blocks = new HashMap<>();
	
	public World(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	public Block getBlockAt(int x, int y, int z) {
		return new Block(this, x, y, z);
	}
}
