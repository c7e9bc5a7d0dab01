/*
 * Static helpers for the tax. getRand reads a config value either as one number or as a min-max
 * range and returns a uniform random value within the range. colorize turns '&' colour codes into
 * chat colours.
 */
package me.SelsaRen.DeathTax;

import java.text.DecimalFormat;
import java.util.Random;

import org.bukkit.ChatColor;

public class Util {
	
    static DecimalFormat p2d = new DecimalFormat("#0.00");
    static DecimalFormat p3d = new DecimalFormat("#0.000");
    static DecimalFormat p4d = new DecimalFormat("#0.0000");
    
    public static double getRand(String path) {
        if (path != null) {
            if (path.contains("-")) {
                Random rand = new Random();
                String[] parts = path.split("-");

                // For "2-8" the parts are 2 and 8, and the result lies in [2, 8) because
                // nextDouble is below 1; null yields 0.0.
                double min = Double.parseDouble(parts[0]);
                double max = Double.parseDouble(parts[1]);
                // Retourner la valeur aléatoire
                return min + (max - min) * rand.nextDouble();
            }
            return Double.valueOf(path);
        }
        return 0.0;

    }
    
    public static String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
