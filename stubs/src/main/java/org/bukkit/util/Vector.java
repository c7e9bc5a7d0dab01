// Stand-in for the Bukkit API's Vector: a velocity in blocks per tick.
package org.bukkit.util;

public class Vector {
	
	private final double x, y, z;
	
	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}
}
