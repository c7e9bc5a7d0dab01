// Stand-in for an economy plug-in: balances per player name, kept in memory. A balance may go
// below zero; amounts are formatted with two decimals.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;

public class MemoryEconomy implements Economy {
	
	public final Map<String, Double> balances = new HashMap<>();
	
	public String getName() {
		return "MemoryEconomy";
	}
	public double getBalance(Player player) {
		return balances.getOrDefault(player.getName(), 0.0);
	}
	public String format(double amount) {
		return String.format(Locale.ROOT, "%.2f", amount);
	}
	public void withdrawPlayer(Player player, double amount) {
		balances.put(player.getName(), getBalance(player) - amount);
	}
	public void depositPlayer(Player player, double amount) {
		balances.put(player.getName(), getBalance(player) + amount);
	}
}
