// Stand-in for Vault's Economy: the economy plug-in that Vault hands to DeathTax.
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {
	
	String getName();
	double getBalance(Player player);
	String format(double amount);
	void withdrawPlayer(Player player, double amount);
	void depositPlayer(Player player, double amount);
}
