/*
 * Charges a player money on death when no other player killed them, taking a configured percentage
 * of their balance plus a base fee through the plugin's economy. The handler reacts to
 * PlayerDeathEvent. It first stops for disabled worlds, for a disabled feature and for deaths with
 * a player killer. If debug is on, it then logs the cause and location to the console. Players
 * with a bypass permission or operator status pay nothing and get an exemption notice; others have
 * the amount withdrawn and are told of it. The loadTime field is shared by startLoadTime and
 * endLoadTime to time one death, so they must run in that order within one event.
 */
package me.SelsaRen.DeathTax;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.projectiles.BlockProjectileSource;

public class OnEnvironmentDeath implements Listener {
    /**
     * Gives access to the config, messages and economy objects read throughout the handler.
     */
    Main plugin;

    public OnEnvironmentDeath(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Holds the start timestamp after startLoadTime and the elapsed milliseconds after
     * endLoadTime, so its meaning depends on which was called last.
     */
    public long loadTime;

    public void startLoadTime() {
        loadTime = System.currentTimeMillis();
    }

    public void endLoadTime() {
        // Only gives a duration if startLoadTime ran first in the same event; calling it twice
        // would subtract from a duration instead of a timestamp.
        loadTime = System.currentTimeMillis() - loadTime;
    }

    @EventHandler
    public void onEnvironmentDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();

        // Any world named in this list skips the tax and all debug output, since this check comes
        // before everything else.
        for (final String worldName : plugin.config.getStringList("death_by_pve.disabledWorlds")) {
            if (player.getWorld().getName().equals(worldName)) {
                return;
            }
        }

        // A point in any locale, as Double.valueOf reads it below.
        DecimalFormat pmoney = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Unlike pmoney, these use the default locale and serve only for display.
        DecimalFormat p2d = new DecimalFormat("0.00");
        DecimalFormat p4d = new DecimalFormat("0.0000");

        // A config value such as "10" gives a fixed fee, and one such as "5-15" gives a random fee
        // in that range for each death.
        double pvebasefee = Util.getRand(plugin.config.getString("death_by_pve.base_fee"));
        // Configured in percent: "5" becomes 0.05.
        double pvepercentage = Util.getRand(plugin.config.getString("death_by_pve.percentage")) / 100.0D;
        // The amount is |balance × percentage| + base fee, rounded to at most two decimals through
        // a format-and-parse round trip. Example: balance 1000, 0.05 and fee 10 give 60; balance
        // 123.456 and 0.1 with no fee give 12.3456, stored as 12.35. The absolute value keeps the
        // percentage part positive on a negative balance.
        double pvemoney = Double.valueOf(pmoney.format((Math.abs(plugin.econ.getBalance(player) * pvepercentage)) + (pvebasefee)));

        // All these strings are built before any withdrawal, so postBalance is the balance before
        // the tax and newBalance is that balance minus pvemoney.
        String pve_money = plugin.econ.format(pvemoney);
        String pvePercentage = p4d.format(pvepercentage);
        String pve_percentage = p2d.format(pvepercentage * 100.0D);
        String pve_percentageAmount = plugin.econ.format((Math.abs(plugin.econ.getBalance(player) * pvepercentage)));
        String pve_basefee = plugin.econ.format(pvebasefee);
        String postBalance = plugin.econ.format(plugin.econ.getBalance(player));
        String newBalance = plugin.econ.format(plugin.econ.getBalance(player) - pvemoney);
        String newBalance_abs = plugin.econ.format(Math.abs(plugin.econ.getBalance(player) - pvemoney));

        // The amount and strings above are computed even when the feature is off, then discarded
        // here.
        if (!plugin.config.getBoolean("death_by_pve.enabled")) {
            return;
        }

        // Returns when getKiller yields a Player other than the dying one, so deaths with a player
        // killer are not taxed here; the instanceof test also rules out null.
        if (e.getEntity() != player.getKiller() && player.getKiller() instanceof Player && player.getKiller() != null) {
            return;
        }

        // Timing starts only after the early returns, so skipped deaths never touch loadTime.
        startLoadTime();

        if (plugin.config.getBoolean("debug")) {
            Bukkit.getConsoleSender().sendMessage(Util.colorize("- - - - - - - - - - [&eDeathTax Debug&r] - - - - - - - - - -"));
            Bukkit.getConsoleSender().sendMessage(Util.colorize("| Death by PvE: " + player.getName()));

            // Entity-caused deaths get a reason line naming the damager. For projectiles it also
            // names the shooter; for falling blocks it names the block material.
            if (e.getEntity().getLastDamageCause() instanceof EntityDamageByEntityEvent) {
                EntityDamageByEntityEvent damageEvent = (EntityDamageByEntityEvent) e.getEntity().getLastDamageCause();

                if (!(damageEvent.getDamager() instanceof FallingBlock) && !(damageEvent.getDamager() instanceof Projectile)) {
                    // Two damager names can come back as untranslated keys, so they are swapped
                    // for readable names.
                    Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + damageEvent.getCause() + " (" + damageEvent.getDamager().getName() + ")")
                            .replace("entity.AreaEffectCloud.name", "LingeringPotion")
                            .replace("entity.SpectralArrow.name", "SpectralArrow"));

                } else if (damageEvent.getDamager() instanceof FallingBlock) {
                    Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + damageEvent.getCause() + " (" + ((FallingBlock) damageEvent.getDamager()).getMaterial().name() + ")"));

                } else if (damageEvent.getDamager() instanceof Projectile) {
                    Projectile proj = (Projectile) damageEvent.getDamager();

                    // A shooter may be a living entity, a block such as a dispenser, or absent; a
                    // shooter of any other kind prints no reason line.
                    if (proj.getShooter() instanceof LivingEntity) {
                        Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + damageEvent.getCause() + " (" + damageEvent.getDamager().getName() + " from " + ((LivingEntity)proj.getShooter()).getName() + ")"));

                    } else if (proj.getShooter() instanceof BlockProjectileSource) {
                        Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + damageEvent.getCause() + " (" + damageEvent.getDamager().getName() + " from " + ((BlockProjectileSource)proj.getShooter()).getBlock().getType() + ")"));

                    } else if (proj.getShooter() == null) {
                        Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + damageEvent.getCause() + " (" + damageEvent.getDamager().getName() + " from NULL)"));
                    }
                }
            }

            // Causes not listed here, and no recorded cause, add no reason line. Some listed causes
            // get an extra detail, others print only the cause name.
            if (player.getLastDamageCause() == null) {
            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.SUICIDE) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.FALL) {
                // The fall distance is read at death and printed with two decimals, e.g. 23.5
                // prints "23.50 m".
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + p2d.format(player.getFallDistance()) + " m)"));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.CONTACT) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.FIRE) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + player.getName() + " went up in flames.)"));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.FIRE_TICK) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + player.getName() + " burned to death.)"));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.LAVA) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.SUFFOCATION) {
                // Names the block at the player's eye level, which is what they were stuck in.
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + player.getEyeLocation().getBlock().getType() + ")"));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.CRAMMING) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.CUSTOM) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.DROWNING) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + player.getName() + " drowned.)"));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.FLY_INTO_WALL) {
                // Velocity is per game tick and the game runs 20 ticks a second, so a length of
                // 0.5 prints "10.00 m/s".
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + p2d.format(player.getVelocity().length() * 20D) + " m/s)"));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.VOID) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + player.getName() + " fell out of the world."));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.HOT_FLOOR) {
                // Names the block directly under the player's feet.
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + player.getLocation().getBlock().getRelative(BlockFace.DOWN).getType().name() + ")"));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.POISON) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));

            } else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.STARVATION) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));
            }

            Bukkit.getConsoleSender().sendMessage(Util.colorize("| Location: " + player.getLocation().getWorld().getName() + " @ (" + player.getLocation().getBlockX() + ", " + player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ() + ")"));
        }

        // Any one of the two permissions or operator status exempts the player; they keep their
        // balance and the handler returns before any withdrawal.
        if (player.hasPermission("deathtax.bypassall") || (player.hasPermission("deathtax.bypasspvetax")) || (player.isOp())) {
            // An empty message template turns this notice off; the language setting picks which
            // message set is used.
            if (!plugin.messages.getString("language." + plugin.config.getString("language") + "." + "player_is_exempt").isEmpty()) {
                player.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "player_is_exempt")
                        .replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
            }

            // This uses the live balance, which is unchanged for exempt players.
            if ((plugin.econ.getBalance(player)) < 0 && !plugin.messages.getString("language." + plugin.config.getString("language") + "." + "negative_balance").isEmpty()) {
                player.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "negative_balance")
                        .replace("%amount%", plugin.econ.format(Math.abs(plugin.econ.getBalance(player))))
                        .replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
            }

            if (plugin.config.getBoolean("debug")) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Player has bypass: true"));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Total Lost: " + plugin.econ.format(0.000)));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| &aFinal Balance&r: " + postBalance));

                // The duration is only computed and printed when debug is on.
                endLoadTime();
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Finished in &b" + loadTime + " &rms."));
                Bukkit.getConsoleSender().sendMessage(Util.colorize(" - - - - - - - - - - [&eEnd of Debug&r] - - - - - - - - - - "));
            }

            return;

        } else {
            if (plugin.config.getBoolean("debug")) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Player has bypass: false"));
            }
        }

        // Withdraws even when pvemoney is 0, and the economy decides how a balance below the
        // amount is handled.
        plugin.econ.withdrawPlayer(player, pvemoney);

        // No loss message is sent when nothing was charged or when the template is empty.
        if (!((pvemoney == 0.000) || (plugin.messages.getString("language." + plugin.config.getString("language") 
        		+ "." + "playerlostpve").isEmpty()))) {
            player.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "playerlostpve")
                    .replace("%amount%", pve_money)
                    .replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
        }

        // The test reads the balance after withdrawal, but the amount shown is newBalance_abs,
        // computed beforehand as |balance − pvemoney|.
        if ((plugin.econ.getBalance(player)) < 0 && !plugin.messages.getString("language." + plugin.config.getString("language") + "." + "negative_balance").isEmpty()) {
            player.sendMessage(Util.colorize(plugin.messages.getString("language." + plugin.config.getString("language") + "." + "negative_balance")
                    .replace("%amount%", newBalance_abs)
                    .replace("%prefix%", plugin.messages.getString("language." + plugin.config.getString("language") + "." + "prefix"))));
        }

        if (plugin.config.getBoolean("debug")) {
            // A zero charge prints a short summary, with the unchanged balance as the final one.
            if (pvemoney == 0.000) {
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Total Lost: " + plugin.econ.format(0.000)));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| &aFinal Balance&r: " + postBalance));
                endLoadTime();
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Finished in &b" + loadTime + " &rms."));
                Bukkit.getConsoleSender().sendMessage(Util.colorize(" - - - - - - - - - - [&eEnd of Debug&r] - - - - - - - - - - "));
            }
            if (pvemoney != 0.000) {
                // Shows the percentage as a fraction with four decimals. For example, balance
                // 1000, fee 10 and 5% print 1000 - ((1000 * 0.0500) + 10) = 940.
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Equation: " + postBalance + " - ((" + postBalance + " * " + pvePercentage + ")" + " + " + pve_basefee + ") = " + newBalance));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Post Balance: " + postBalance));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Base Fee: " + pve_basefee));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Percentage: " + pve_percentageAmount + " (" + pve_percentage + "%)"));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Total Lost: " + pve_money));
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| &aFinal Balance&r: " + newBalance));
                endLoadTime();
                Bukkit.getConsoleSender().sendMessage(Util.colorize("| Finished in &b" + loadTime + " &rms."));
                Bukkit.getConsoleSender().sendMessage(Util.colorize(" - - - - - - - - - - [&eEnd of Debug&r] - - - - - - - - - - "));
            }
        }
    }
}
