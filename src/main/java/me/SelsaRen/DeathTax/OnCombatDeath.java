/*
 * Handles player deaths caused by another player and moves money through the plugin's economy in
 * four steps. The victim pays a fee, the killer gains a share of it, the killer pays a tax on that
 * gain, and the killer pays a penalty based on their own balance. All amounts come from
 * "death_by_pvp" config entries read through Util.getRand, and player messages come from the
 * "language.<language>" section of the messages file. With "debug" on, each step's equation is
 * written to the console. The loadTime field holds the start time of a handled death and is later
 * replaced by the elapsed milliseconds.
 */
package me.SelsaRen.DeathTax;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Bukkit event listener; it does nothing until it is registered with the plugin manager, and each
 * player death then runs onCombatDeath once.
 */
public class OnCombatDeath
  implements Listener
{
  /**
   * Source of config, messages and econ, which are read fresh on every death, so reloaded values
   * take effect on the next kill.
   */
  Main plugin;
  /**
   * Holds two meanings in turn: the start timestamp in milliseconds after startLoadTime, then the
   * elapsed milliseconds after endLoadTime. Reading it between the two calls gives a raw epoch
   * time, not a duration.
   */
  public long loadTime;
  
  /**
   * Stores the plugin instance; the listener relies on its config, messages and econ fields being
   * set before any death occurs.
   */
  public OnCombatDeath(Main instance)
  {
    this.plugin = instance;
  }
  
  /**
   * Records the current time in milliseconds; must be called before endLoadTime for the later
   * subtraction to give a duration.
   */
  public void startLoadTime() {
    this.loadTime = System.currentTimeMillis();
  }
  
  /**
   * Turns the stored start time into elapsed time, e.g. start 1000 and now 1012 leaves 12. Calling
   * it twice without a new start would subtract a duration from the clock and give a meaningless
   * number.
   */
  public void endLoadTime() {
    this.loadTime = (System.currentTimeMillis() - this.loadTime);
  }
  
  /**
   * Runs the whole PvP tax flow for one death: victim loss, killer gain, killer tax, killer
   * penalty, then negative-balance notices. Every withdrawal and deposit happens inside this
   * method, in that order, and each later step reads balances already changed by the earlier ones.
   */
  @EventHandler
  public void onCombatDeath(PlayerDeathEvent e) {
    // The dying player; getEntity on a PlayerDeathEvent is always a Player.
    Player player = e.getEntity();
    // getKiller returns null when no player is credited with the kill, such as a death to a mob or
    // the environment, which makes the method do nothing.
    Player pvpkiller = e.getEntity().getKiller();
    
    if ((pvpkiller != null) && (pvpkiller != player)) {
      // "#.##" keeps up to two decimals and drops trailing zeros, so 1.5 stays "1.5". "0.00"
      // always shows two, so 1.5 becomes "1.50". "0.0000" shows fractions such as 0.05 as "0.0500"
      // for the debug equations. pmoney writes a point in any locale, as Double.valueOf reads it.
      DecimalFormat pmoney = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
      
      // p2d and p4d use the default locale's symbols, unlike pmoney, and their output is only
      // shown in messages and debug lines and never parsed back into a number.
      DecimalFormat p2d = new DecimalFormat("0.00");
      
      DecimalFormat p4d = new DecimalFormat("0.0000");
      
      // Flat part of the victim's fee, taken from the configured string through Util.getRand.
      double pvplosebasefee = Util.getRand(this.plugin.config.getString("death_by_pvp.base_fee"));
      
      // Config percentages are written as whole numbers, so a configured 5 becomes 0.05 here.
      double pvplosepercentage = Util.getRand(this.plugin.config.getString("death_by_pvp.percentage")) / 100.0D;
      
      // Victim loss = |percentage × balance| + base fee, rounded to two decimals by formatting
      // with pmoney and parsing back. Example: balance 1000, 5 % and base 10 give 50 + 10 = 60.
      // Balance 123.456 at 10 % gives 12.3456, stored as 12.35. The absolute value keeps the
      // percentage part positive when the balance is already negative: -200 at 5 % still gives 10
      // plus the base.
      double pvplosemoney = Double.valueOf(pmoney.format(Math.abs(pvplosepercentage * this.plugin.econ.getBalance(player)) + pvplosebasefee));
      
      // Display strings for the victim's debug equation; they are built before any money moves, so
      // every balance in them is the balance at the moment of death.
      String pvp_losebasefee = this.plugin.econ.format(pvplosebasefee);
      String pvp_losePercentage = p4d.format(pvplosepercentage);
      String pvp_losepercentageAmount = this.plugin.econ.format(Math.abs(pvplosepercentage * this.plugin.econ.getBalance(player)));
      
      String pvp_losepercentage = p2d.format(pvplosepercentage * 100.0D);
      
      // "Post" refers to the balance after death but before the tax is withdrawn at the withdrawal
      // step.
      String victimPostBalance = this.plugin.econ.format(this.plugin.econ.getBalance(player));
      String victimPostBalance_abs = this.plugin.econ.format(Math.abs(this.plugin.econ.getBalance(player)));
      // Predicted balance after the tax, e.g. 1000 - 60 = 940; the economy is not changed here.
      String victimNewBalance = this.plugin.econ.format(this.plugin.econ.getBalance(player) - pvplosemoney);
      

      String pvp_losemoney = this.plugin.econ.format(pvplosemoney);
      
      // Flat amount the killer receives on top of their percentage of the victim's loss.
      double pvpkgainbaseallowance = Util.getRand(this.plugin.config.getString("death_by_pvp.killer_gain_base_allowance"));
      
      // Killer's share as a fraction of the victim's loss, e.g. a configured 50 becomes 0.5.
      double pvpkgainpercentage = Util.getRand(this.plugin.config.getString("death_by_pvp.killer_gain_percentage")) / 100.0D;
      
      // Killer gain = victim loss × share + allowance, not rounded. Example: loss 60, share 0.5
      // and allowance 5 give 35. With allowance 100 it gives 130, more than the loss, which the
      // deposit logic below caps at 60.
      double pvpkmoney = pvplosemoney * pvpkgainpercentage + pvpkgainbaseallowance;
      // An exempt victim loses nothing, so the killer gains nothing.
      if ((player.hasPermission("deathtax.bypassall")) || (player.hasPermission("deathtax.bypasspvptax")) || (player.isOp())) {
        pvpkmoney = 0.0D;
      }
      


      // Display strings for the killer's gain equation, built before the deposit, so
      // killergainPostBalance is the killer's balance before receiving anything.
      String pvp_kgainbasefee = this.plugin.econ.format(pvpkgainbaseallowance);
      String pvp_kgainPercentage = p4d.format(pvpkgainpercentage);
      String pvp_kgainpercentage = p2d.format(pvpkgainpercentage * 100.0D);
      
      String pvp_kgainpercentageAmount = this.plugin.econ.format(pvplosemoney * pvpkgainpercentage);
      
      String killergainPostBalance = this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller));
      String killergainNewBalance = this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller) + pvpkmoney);
      // Killer balance if the deposit is capped at the victim's loss, e.g. 500 + 60 = 560; used
      // only in the debug output for the capped case.
      String killergainNewBalanceMax = this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller) + pvplosemoney);
      

      String pvp_kmoney = this.plugin.econ.format(pvpkmoney);
      

      // Everything above only reads balances and config; when this flag is false, no money moves
      // and no message is sent.
      if (this.plugin.config.getBoolean("death_by_pvp.enabled"))
      {

        // World names are compared with equals, so they must match exactly, including case. A
        // match returns before any debug output or transfer.
        for (String worldName : this.plugin.config.getStringList("death_by_pvp.disabledWorlds")) {
          // Only the victim's world is checked, not the killer's.
          if (player.getWorld().getName().equals(worldName)) {
            return;
          }
        }
        
        // Repeats the killer check from the start of the method; getKiller only returns a Player,
        // so the instanceof test is true whenever it is non-null.
        if ((player.getKiller() != player) && ((player.getKiller() instanceof Player))) {
          // Starts the timer even when debug is off; only the debug branches later call
          // endLoadTime and print the result.
          startLoadTime();
          if (this.plugin.config.getBoolean("debug")) {
            // Header for the debug block. The same three sections (victim's loss, killer's profit,
            // killer's tax) and the penalty section follow in order, each under its own star
            // heading.
            Bukkit.getConsoleSender().sendMessage(
              Util.colorize("- - - - - - - - - - [&eDeathTax Debug&r] - - - - - - - - - -"));
            

            Bukkit.getConsoleSender().sendMessage(Util.colorize("| Death by PvP: " + player.getName()));
            

            // instanceof is false for a null last damage cause, so a missing cause falls through
            // to the null branch instead of failing on the cast.
            if ((e.getEntity().getLastDamageCause() instanceof EntityDamageByEntityEvent)) {
              // Cast is safe only because of the instanceof check above; it gives access to the
              // damaging entity.
              EntityDamageByEntityEvent damageEvent = (EntityDamageByEntityEvent)e.getEntity().getLastDamageCause();
              
              // Melee kill: names the material in the killer's hand, and an empty hand (AIR) is
              // shown as "their hand.".
              if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                Bukkit.getConsoleSender()
                  .sendMessage(
                  Util.colorize("| Reason: " + damageEvent.getCause() + " (" + 
                  player.getKiller().getName() + " using " + 
                  player.getKiller().getItemInHand().getType().name()
                  .replace("AIR", "their hand.") + ")"));
              }
              else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.THORNS) {
                // Thorns damage still credits the killer, so the reason names whose thorns caused
                // the death.
                Bukkit.getConsoleSender()
                  .sendMessage(
                  Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + 
                  player.getName() + " died from " + player.getKiller().getName() + 
                  "'s thorns.)"));

              }
              else if ((damageEvent.getDamager() instanceof Entity)) {
                // Any other entity damage, such as projectiles or potion clouds; the replace calls
                // turn two raw translation keys into readable names.
                Bukkit.getConsoleSender()
                  .sendMessage(
                  Util.colorize("| Reason: " + damageEvent.getCause() + " (" + 
                  damageEvent.getDamager().getName()
                  .replace("entity.AreaEffectCloud.name", "LingeringPotion")
                  .replace("entity.SpectralArrow.name", "SpectralArrow") + " from " + 
                  player.getKiller().getName() + ")"));

              }
              

            }
            else if (player.getLastDamageCause() == null) {
              // No damage was recorded, for example when another plug-in set the health to zero.
            }
            else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.FALL) {
              // The fall distance is the victim's value at the time of death, printed with two
              // decimals through p2d.
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + 
                player.getKiller().getName() + " caused " + player.getName() + " to fall " + 
                p2d.format(player.getFallDistance()) + " m.)"));

            }
            else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.LAVA) {
              // Lava death credited to the killer; no distance or item is shown.
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Reason: " + player.getLastDamageCause().getCause() + " (" + 
                player.getKiller().getName() + " caused " + player.getName() + 
                " to fall in lava.)"));

            }
            else if (player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.CUSTOM) {
              // Custom damage prints only the cause; any cause not matched by these branches
              // prints no reason line at all.
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Reason: " + player.getLastDamageCause().getCause()));
            }
            

            // The location line is printed for every death that reaches this point, whatever cause
            // branch ran.
            Bukkit.getConsoleSender().sendMessage(
              Util.colorize("| Location: " + player.getLocation().getWorld().getName() + " @ (" + 
              player.getLocation().getBlockX() + ", " + player.getLocation().getBlockY() + ", " + 
              player.getLocation().getBlockZ() + ")"));
          }
          


          // Victims with either bypass permission, or operators, pay nothing. This same three-part
          // test appears several more times below and must stay in step with them.
          if ((player.hasPermission("deathtax.bypassall")) || 
            (player.hasPermission("deathtax.bypasspvptax")) || 
            (player.isOp())) {
            // Exact comparison works because the loss was rounded to two decimals; with a zero
            // balance and zero base fee it is 0 and no exemption messages are sent.
            if (pvplosemoney != 0.0D)
            {
              // Every message is looked up as "language.<configured language>.<key>", and an empty
              // template turns that message off. "%prefix%" is filled from the same language's
              // "prefix" entry.
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "player_is_exempt").isEmpty()) {
                player.sendMessage(
                  Util.colorize(this.plugin.messages.getString("language." + this.plugin.config.getString("language") + 
                  "." + "player_is_exempt")
                  .replace("%player%", player.getName())
                  .replace("%prefix%", 
                  this.plugin.messages.getString("language." + this.plugin.config.getString("language") + 
                  "." + "prefix"))));
              }
              
              // Tells the killer why no money changed hands for this victim.
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "pvpkiller_victim_is_exempt").isEmpty()) {
                pvpkiller
                  .sendMessage(
                  Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "pvpkiller_victim_is_exempt")
                  .replace("%player%", player.getName())
                  .replace("%prefix%", 
                  this.plugin.messages.getString("language." + this.plugin.config.getString("language") + 
                  "." + "prefix"))));
              }
            }
          }
          else {
            // Non-exempt victim: a zero loss sends no message and makes no withdrawal.
            if (pvplosemoney != 0.0D) {
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "playerlostpvp").isEmpty()) {
                // "%amount%" is the rounded loss formatted by the economy.
                player.sendMessage(Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "playerlostpvp")
                  .replace("%amount%", pvp_losemoney).replace("%prefix%", 
                  this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "prefix"))));
              }
              
              // Withdraws the rounded loss after the message is sent; the victim's balance may go
              // below zero, which the negative-balance notice at the end reports.
              this.plugin.econ.withdrawPlayer(player, pvplosemoney);
            }
          }
          
          if (this.plugin.config.getBoolean("debug"))
          {
            // Victim's loss debug section; it uses the strings built before the withdrawal, so
            // "Final Balance" for an exempt victim is the unchanged balance.
            Bukkit.getConsoleSender().sendMessage(
              Util.colorize("* [&eVictim's Loss&r] (" + player.getName() + ") *"));
            
            if ((player.hasPermission("deathtax.bypassall")) || 
              (player.hasPermission("deathtax.bypasspvptax")) || 
              (player.isOp())) {
              // Exempt victims always report a total lost of zero, whatever the computed loss.
              Bukkit.getConsoleSender().sendMessage(Util.colorize("| Player has bypass: true"));
              if (pvplosemoney != 0.0D) {
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Lost: " + this.plugin.econ.format(0.0D)));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &aFinal Balance&r: " + victimPostBalance));
              }
              else {
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Lost: " + this.plugin.econ.format(0.0D)));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &aFinal Balance&r: " + victimPostBalance));
              }
              

            }
            else
            {

              // Only the bypass flag is printed here; the amounts for non-exempt victims follow in
              // the next block.
              Bukkit.getConsoleSender().sendMessage(Util.colorize("| Player has bypass: false"));
            }
            
            // Together with the inner test, a zero loss for a non-exempt victim prints zero and
            // the balance. Exempt victims print nothing more, since the block above already did.
            // Every other case prints the full equation.
            if ((pvplosemoney == 0.0D) || 
              (player.hasPermission("deathtax.bypassall")) || 
              (player.hasPermission("deathtax.bypasspvptax")) || 
              (player.isOp())) {
              if ((pvplosemoney == 0.0D) && 
                (!player.hasPermission("deathtax.bypassall")) && 
                (!player.hasPermission("deathtax.bypasspvptax")) && (!player.isOp()))
              {
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Lost: " + this.plugin.econ.format(0.0D)));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &aFinal Balance&r: " + victimPostBalance));
              }
            }
            else
            {
              // Example with the numbers above: "1000 - ((1000 * 0.0500) + 10) = 940". The
              // absolute balance is shown as the base of the percentage, to match the Math.abs
              // used in the calculation.
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Equation: " + victimPostBalance + " - " + "((" + 
                victimPostBalance_abs + " * " + pvp_losePercentage + ")" + " + " + 
                pvp_losebasefee + ") = " + victimNewBalance));
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Post Balance: " + victimPostBalance));
              Bukkit.getConsoleSender()
                .sendMessage(Util.colorize("| Base Fee: " + pvp_losebasefee));
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Percentage: " + pvp_losepercentageAmount + " (" + pvp_losepercentage + 
                "%)"));
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Total Lost: " + pvp_losemoney));
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| &aFinal Balance&r: " + victimNewBalance));
            }
          }
          
          // Killer gains are paid only for non-exempt victims. For exempt victims pvpkmoney was
          // already set to 0, so this test also stops the earn message.
          if ((!player.hasPermission("deathtax.bypassall")) && 
            (!player.hasPermission("deathtax.bypasspvptax")) && (!player.isOp())) {
            // Normal case: the computed gain fits within the victim's loss, e.g. 35 of 60.
            if (pvplosemoney >= pvpkmoney) {
              // A zero gain makes no deposit, but the earn message below is still sent with a zero
              // amount.
              if (pvpkmoney != 0.0D) {
                this.plugin.econ.depositPlayer(pvpkiller, pvpkmoney);
              }
              
              // "%player%" is the victim's name and "%amount%" the computed gain.
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "killer_earn").isEmpty()) {
                pvpkiller
                  .sendMessage(
                  Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "killer_earn")
                  .replace("%amount%", pvp_kmoney)
                  .replace("%player%", player.getName())
                  .replace("%prefix%", 
                  this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "prefix"))));
              }
            }
            // The killer's profit is capped at the victim's loss
            if ((pvplosemoney < pvpkmoney) && (pvpkmoney != 0.0D)) {
              if ((!player.hasPermission("deathtax.bypassall")) || 
                (!player.hasPermission("deathtax.bypasspvptax")) || 
                (!player.isOp())) {
                // Deposits the victim's loss in place of the computed gain, e.g. 60 instead of
                // 130, so the killer never gains more than the victim lost.
                this.plugin.econ.depositPlayer(pvpkiller, pvplosemoney);
              }
              
              // The message shows the amount actually deposited, the victim's loss, not the
              // computed gain.
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "killer_earn").isEmpty()) {
                pvpkiller
                  .sendMessage(Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "killer_earn")
                  .replace("%amount%", pvp_losemoney)
                  .replace("%player%", player.getName())
                  .replace("%prefix%", 
                  this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "prefix"))));
              }
            }
          }
          

          if (this.plugin.config.getBoolean("debug"))
          {
            // Killer's profit debug section; its branch tests repeat the deposit logic above so
            // the log matches what was paid.
            Bukkit.getConsoleSender().sendMessage(
              Util.colorize("* [&eKiller's Profit&r] (" + player.getKiller().getName() + ") *"));
            
            // Prints the equation only when a non-zero gain was paid to a non-exempt victim's
            // killer. When the gain exceeds the loss, nothing is printed here and the capped block
            // below reports it.
            if ((!player.hasPermission("deathtax.bypassall")) && 
              (!player.hasPermission("deathtax.bypasspvptax")) && 
              (!player.isOp()) && (pvpkmoney != 0.0D))
            {
              if (pvplosemoney >= pvpkmoney) {
                if (pvpkmoney != 0.0D) {
                  // Example: "500 + ((60 * 0.5000) + 5) = 535", using the killer's balance before
                  // the deposit.
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Equation: " + killergainPostBalance + " + " + "((" + pvp_losemoney + 
                    " * " + pvp_kgainPercentage + ")" + " + " + pvp_kgainbasefee + ") = " + 
                    killergainNewBalance));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Post Balance: " + killergainPostBalance));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Base Allowance: " + pvp_kgainbasefee));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Percentage: " + pvp_kgainpercentageAmount + " (" + 
                    pvp_kgainpercentage + "%)"));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Total Profit: " + pvp_kmoney));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| New Balance: " + killergainNewBalance));
                }
                else {
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Total Profit:  " + this.plugin.econ.format(0.0D)));
                }
                

              }
              

            }
            else
            {

              // Exempt victim or zero gain: a profit of zero is reported.
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Total Profit: " + this.plugin.econ.format(0.0D)));
            }
            
            // Runs outside the exemption test above; for an exempt victim the gain was set to 0,
            // so this block only prints when the loss itself is below 0.
            if (pvplosemoney < pvpkmoney)
              if (pvpkmoney != 0.0D) {
                // Capped case: the log shows the configured gain was replaced by the victim's
                // loss.
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &cWARNING&r: The killer's profit cannot be higher than the victim's loss. Values in config.yml are void."));
                Bukkit.getConsoleSender()
                  .sendMessage(
                  Util.colorize("| Equation: " + killergainPostBalance + " + " + pvp_losemoney + 
                  " = " + killergainNewBalanceMax));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Post Balance: " + killergainPostBalance));
                // Shown as base 0 and 100 % because the capped deposit equals the whole loss, e.g.
                // 500 + 60 = 560.
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Base Allowance: 0"));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Percentage: 100%"));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Profit: " + pvp_losemoney));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| New Balance: " + killergainNewBalanceMax));

              }
              else
              {

                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Profit: " + this.plugin.econ.format(0.0D)));
              }
            
          }
          
          // Killer tax is read only now, so no config lookup happens for deaths that returned
          // earlier.
          double pvpktaxbasefee = Util.getRand(this.plugin.config.getString("death_by_pvp.killer_tax_base_fee"));
          
          double pvpktaxpercentage = Util.getRand(this.plugin.config.getString("death_by_pvp.killer_tax_percentage")) / 100.0D;
          
          // Tax = killer gain × tax percentage + base, using the uncapped gain. Example: gain 35,
          // 10 % and base 1 give 4.5.
          double pvpktax = pvpkmoney * pvpktaxpercentage + pvpktaxbasefee;
          // Nor is a killer taxed on the gain that an exempt victim did not pay.
          if ((player.hasPermission("deathtax.bypassall")) || (player.hasPermission("deathtax.bypasspvptax")) || (player.isOp())) {
            pvpktax = 0.0D;
          }
          

          // Strings for the tax debug output. killertaxPostBalance is read after the gain was
          // deposited, e.g. 535.
          String pvp_ktaxbasefee = this.plugin.econ.format(pvpktaxbasefee);
          String pvp_ktaxPercentage = p4d.format(pvpktaxpercentage);
          String pvp_ktaxpercentage = p2d.format(pvpktaxpercentage * 100.0D);
          
          String pvp_ktaxpercentageAmount = this.plugin.econ.format(pvpkmoney * pvpktaxpercentage);
          
          String killertaxPostBalance = this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller));
          // Predicted balance after the tax, e.g. 535 - 4.5 = 530.5.
          String killertaxNewBalance = this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller) - pvpktax);
          

          String pvp_ktax = this.plugin.econ.format(pvpktax);
          
          // First case: the tax fits within the gain and the gain within the victim's loss, e.g.
          // 4.5 ≤ 35 ≤ 60, so the computed tax is withdrawn.
          if ((pvpktax <= pvpkmoney) && (pvpkmoney <= pvplosemoney)) {
            // A zero tax skips both the exemption message and the withdrawal.
            if (pvpktax != 0.0D)
              if ((pvpkiller.hasPermission("deathtax.bypassall")) || 
                (pvpkiller.hasPermission("deathtax.bypasspvpktax")) || 
                (pvpkiller.isOp())) {
                if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                  "pvpktax_exempt").isEmpty()) {
                  pvpkiller
                    .sendMessage(
                    Util.colorize(this.plugin.messages
                    .getString("language." + this.plugin.config.getString("language") + "." + 
                    "pvpktax_exempt")
                    .replace("%prefix%", this.plugin
                    .messages.getString("language." + this.plugin.config.getString("language") + 
                    "." + "prefix"))));
                }
              }
              else
              {
                // Withdraws the computed tax from the balance that already includes the deposited
                // gain.
                this.plugin.econ.withdrawPlayer(pvpkiller, pvpktax);
                
                if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                  "killer_tax").isEmpty()) {
                  pvpkiller
                    .sendMessage(Util.colorize(this.plugin.messages
                    .getString("language." + this.plugin.config.getString("language") + "." + 
                    "killer_tax")
                    .replace("%amount%", pvp_ktax)
                    .replace("%prefix%", this.plugin.messages.getString("language." + 
                    this.plugin.config
                    .getString("language") + "." + "prefix"))));
                }
                
              }
            }
          else if ((pvpktax > pvpkmoney) && (pvpkmoney <= pvplosemoney)) {
            // Second case: the tax exceeds the gain while the gain fits the loss, e.g. gain 35 and
            // tax 50. The tax is cut down to the whole gain.
            if (pvpktax != 0.0D)
              if ((pvpkiller.hasPermission("deathtax.bypassall")) || 
                (pvpkiller.hasPermission("deathtax.bypasspvpktax")) || 
                (pvpkiller.isOp())) {
                if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                  "pvpktax_exempt").isEmpty()) {
                  pvpkiller
                    .sendMessage(
                    Util.colorize(this.plugin.messages
                    .getString("language." + this.plugin.config.getString("language") + "." + 
                    "pvpktax_exempt")
                    .replace("%prefix%", this.plugin
                    .messages.getString("language." + this.plugin.config.getString("language") + 
                    "." + "prefix"))));
                }
              }
              else
              {
                // Takes back exactly the gain, so the killer ends at their balance from before the
                // kill, e.g. 535 - 35 = 500.
                this.plugin.econ.withdrawPlayer(pvpkiller, pvpkmoney);
                
                if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                  "killer_tax").isEmpty()) {
                  // The message shows the gain, because that is the amount actually withdrawn, not
                  // the computed tax.
                  pvpkiller
                    .sendMessage(Util.colorize(this.plugin.messages
                    .getString("language." + this.plugin.config.getString("language") + "." + 
                    "killer_tax")
                    .replace("%amount%", pvp_kmoney)
                    .replace("%prefix%", this.plugin.messages.getString("language." + 
                    this.plugin.config
                    .getString("language") + "." + "prefix"))));
                }
                
              }
            }
          else if (((pvpktax > pvpkmoney) || (pvpkmoney > pvplosemoney)) && (pvpkmoney != 0.0D))
          {
            // Third case is reached only when the gain exceeded the victim's loss, which is the
            // capped deposit case, and only for a non-zero gain.
            if ((pvpkiller.hasPermission("deathtax.bypassall")) || 
              (pvpkiller.hasPermission("deathtax.bypasspvpktax")) || 
              (pvpkiller.isOp())) {
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "pvpktax_exempt").isEmpty()) {
                pvpkiller
                  .sendMessage(
                  Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "pvpktax_exempt")
                  .replace("%prefix%", this.plugin
                  .messages.getString("language." + this.plugin.config.getString("language") + 
                  "." + "prefix"))));
              }
            }
            else
            {
              // Withdraws the victim's loss, which is exactly the capped amount deposited earlier,
              // so a non-exempt killer nets zero from the kill.
              this.plugin.econ.withdrawPlayer(pvpkiller, pvplosemoney);
              
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "killer_tax").isEmpty()) {
                pvpkiller
                  .sendMessage(Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "killer_tax")
                  .replace("%amount%", pvp_losemoney)
                  .replace("%prefix%", this.plugin.messages.getString("language." + 
                  this.plugin.config
                  .getString("language") + "." + "prefix"))));
              }
              

            }
            

          }
          

          if (this.plugin.config.getBoolean("debug"))
          {
            // Killer's tax debug section; its three branches use the same tests as the withdrawal
            // branches above, so the log follows the path actually taken.
            Bukkit.getConsoleSender().sendMessage(
              Util.colorize("* [&eKiller's Tax&r] (" + player.getKiller().getName() + ") *"));
            
            if ((pvpktax <= pvpkmoney) && (pvpkmoney <= pvplosemoney)) {
              if ((!pvpkiller.hasPermission("deathtax.bypassall")) && 
                (!pvpkiller.hasPermission("deathtax.bypasspvpktax")) && 
                (!pvpkiller.isOp())) {
                if (pvpktax != 0.0D) {
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Killer has bypass: false"));
                  // Example: "535 - ((35 * 0.1000) + 1) = 530.5", showing the gain as the base of
                  // the tax percentage.
                  Bukkit.getConsoleSender()
                    .sendMessage(
                    Util.colorize("| Equation: " + killertaxPostBalance + " - " + "((" + 
                    pvp_kmoney + " * " + pvp_ktaxPercentage + ")" + " + " + 
                    pvp_ktaxbasefee + ") = " + killertaxNewBalance));
                  
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Post Balance: " + killertaxPostBalance));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Base Fee: " + pvp_ktaxbasefee));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Percentage: " + pvp_ktaxpercentageAmount + " (" + 
                    pvp_ktaxpercentage + "%)"));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Total Tax: " + pvp_ktax));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| New Balance: " + killertaxNewBalance));
                } else {
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Killer has bypass: false"));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Total Tax: " + this.plugin.econ.format(0.0D)));
                }
              }
              else {
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Killer has bypass: true"));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Tax: " + this.plugin.econ.format(0.0D)));
              }
            }
            else if ((pvpktax > pvpkmoney) && (pvpkmoney <= pvplosemoney)) {
              if ((!pvpkiller.hasPermission("deathtax.bypassall")) && 
                (!pvpkiller.hasPermission("deathtax.bypasspvpktax")) && 
                (!pvpkiller.isOp())) {
                if (pvpktax != 0.0D) {
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Killer has bypass: false"));
                  Bukkit.getConsoleSender()
                    .sendMessage(
                    Util.colorize("| &cWARNING&r: The killer's tax cannot be higher than the killer's profit. Values in config.yml are void."));
                  // Ends at killergainPostBalance, the balance before the gain was deposited,
                  // because the whole gain was taken back.
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Equation: " + killertaxPostBalance + " - " + pvp_kmoney + 
                    " = " + killergainPostBalance));
                  
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Post Balance: " + killertaxPostBalance));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Base Fee: 0"));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Percentage: 100%"));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Total Tax: " + pvp_kmoney));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| New Balance: " + killergainPostBalance));
                }
                else {
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Killer has bypass: false"));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Total Tax: " + this.plugin.econ.format(0.0D)));
                }
              }
              else {
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Killer has bypass: true"));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Tax: " + this.plugin.econ.format(0.0D)));
              }
            }
            else if ((pvpktax > pvpkmoney) || (pvpkmoney > pvplosemoney)) {
              // A zero gain here means nothing was deposited or taxed, so only a zero total is
              // printed.
              if (pvpkmoney != 0.0D) {
                if ((pvpkiller.hasPermission("deathtax.bypassall")) || 
                  (pvpkiller.hasPermission("deathtax.bypasspvpktax")) || 
                  (pvpkiller.isOp())) {
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Killer has bypass: true"));
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| Total Tax: " + this.plugin.econ.format(0.0D)));

                }
                else
                {
                  // For a non-exempt killer in the capped case, the tax is reported as the full
                  // capped deposit.
                  Bukkit.getConsoleSender().sendMessage(
                    Util.colorize("| &cWARNING&r: The killer's tax cannot be higher than the killer's profit. Values in config.yml are void."));
                
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Killer has bypass: false"));
                // Example: "560 - 60 = 500", again ending at the balance before the deposit.
                Bukkit.getConsoleSender()
                  .sendMessage(
                  Util.colorize("| Equation: " + killertaxPostBalance + " - " + pvp_losemoney + " = " + 
                  killergainPostBalance));
                
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Post Balance: " + killertaxPostBalance));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Base Fee: 0"));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Percentage: 100%"));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Tax: " + pvp_losemoney));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| New Balance: " + killergainPostBalance));
                }

              }
              else
              {

                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Tax:  " + this.plugin.econ.format(0.0D)));
              }
            }
          }
          
          // The penalty is charged after the gain and tax, and does not check the victim's
          // exemption, so it applies even when no money changed hands for the kill.
          double killerpenaltypercentage = Util.getRand(this.plugin.config.getString("death_by_pvp.killer_penalty_percentage")) / 100.0D;
          
          double killerpenaltybasefee = Util.getRand(this.plugin.config.getString("death_by_pvp.killer_penalty_base_fee"));
          
          // Penalty = |killer balance × percentage| + base, not rounded, using the balance after
          // the gain and tax. Example: 530.5 at 2 % with base 0 gives 10.61.
          double killerpenalty = Math.abs(this.plugin.econ.getBalance(pvpkiller) * killerpenaltypercentage) + killerpenaltybasefee;
          
          String pvp_kpenaltybasefee = this.plugin.econ.format(killerpenaltybasefee);
          String pvp_kpenaltyPercentage = p4d.format(killerpenaltypercentage);
          String pvp_kpenaltypercentage = p2d.format(killerpenaltypercentage * 100.0D);
          
          // Penalty display strings, read before the penalty is withdrawn.
          String pvp_kpenaltypercentageAmount = this.plugin.econ.format(Math.abs(this.plugin.econ.getBalance(pvpkiller) * killerpenaltypercentage));
          
          String killerpenaltyPostBalance = this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller));
          String killerpenaltyPostBalance_abs = this.plugin.econ.format(Math.abs(this.plugin.econ.getBalance(pvpkiller)));
          // Predicted balance after the penalty, e.g. 530.5 - 10.61 = 519.89.
          String killerpenaltyNewBalance = this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller) - killerpenalty);
          

          String killer_penalty = this.plugin.econ.format(killerpenalty);
          
          // A zero penalty skips both the exemption message and the withdrawal.
          if (killerpenalty != 0.0D) {
            // The penalty has its own bypass node, "bypasspvpkpenalty", separate from the tax
            // bypass.
            if ((pvpkiller.hasPermission("deathtax.bypassall")) || 
              (pvpkiller.hasPermission("deathtax.bypasspvpkpenalty")) || 
              (pvpkiller.isOp())) {
              // "%player%" here is the killer's own name.
              if (!this.plugin.messages
                .getString("language." + this.plugin.config.getString("language") + "." + 
                "killer_peanlty_exempt")
                .isEmpty()) {
                pvpkiller
                  .sendMessage(
                  Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "killer_peanlty_exempt")
                  .replace("%player%", pvpkiller.getName())
                  .replace(
                  "%prefix%", this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "prefix"))));
              }
            }
            else
            {
              // Withdraws the penalty; the message below sends the same unrounded amount formatted
              // by the economy.
              this.plugin.econ.withdrawPlayer(pvpkiller, killerpenalty);
              
              if (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
                "killer_penalty").isEmpty()) {
                pvpkiller
                  .sendMessage(Util.colorize(this.plugin.messages
                  .getString("language." + this.plugin.config.getString("language") + "." + 
                  "killer_penalty")
                  .replace("%amount%", killer_penalty)
                  .replace("%prefix%", this.plugin.messages.getString("language." + 
                  this.plugin.config
                  .getString("language") + "." + "prefix"))));
              }
              

            }
            
          }
          


          if (this.plugin.config.getBoolean("debug"))
          {
            // Penalty debug section. Each of its branches closes the debug block with endLoadTime
            // and the timing line, so every debug run reports its duration exactly once.
            Bukkit.getConsoleSender().sendMessage(
              Util.colorize("* [&eKiller's Penalty&r] (" + player.getKiller().getName() + ") *"));
            
            // An exempt killer always shows a zero penalty and the unchanged balance, whatever the
            // computed value.
            if ((pvpkiller.hasPermission("deathtax.bypassall")) || 
              (pvpkiller.hasPermission("deathtax.bypasspvpkpenalty")) || 
              (pvpkiller.isOp())) {
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Killer has bypass: true"));
              if (killerpenalty == 0.0D) {
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Penalty: " + this.plugin.econ.format(0.0D)));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &aFinal Balance&r: " + killerpenaltyPostBalance));
                // Converts loadTime to the time since startLoadTime, covering all transfers and
                // debug output for this death.
                endLoadTime();
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Finished in &b" + this.loadTime + " &rms."));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize(" - - - - - - - - - - [&eEnd of Debug&r] - - - - - - - - - - "));

              }
              else
              {

                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Penalty: " + this.plugin.econ.format(0.0D)));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &aFinal Balance&r: " + killerpenaltyPostBalance));
                endLoadTime();
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Finished in &b" + this.loadTime + " &rms."));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize(" - - - - - - - - - - [&eEnd of Debug&r] - - - - - - - - - - "));
              }
              


            }
            else
            {


              // Non-exempt killer: a non-zero penalty prints the full equation, and a zero penalty
              // prints zero and the current balance.
              Bukkit.getConsoleSender().sendMessage(
                Util.colorize("| Killer has bypass: false"));
              if (killerpenalty != 0.0D)
              {

                // Example: "530.5 - ((530.5 * 0.0200) + 0) = 519.89".
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Equation: " + killerpenaltyPostBalance + " - " + "((" + 
                  killerpenaltyPostBalance_abs + " * " + pvp_kpenaltyPercentage + ")" + " + " + 
                  pvp_kpenaltybasefee + ") = " + killerpenaltyNewBalance));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Post Balance: " + killerpenaltyPostBalance));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Base Fee: " + pvp_kpenaltybasefee));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Percentage: " + pvp_kpenaltypercentageAmount + " (" + 
                  pvp_kpenaltypercentage + "%)"));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Penalty: " + killer_penalty));
                
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &aFinal Balance&r: " + killerpenaltyNewBalance));
                endLoadTime();
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Finished in &b" + this.loadTime + " &rms."));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize(" - - - - - - - - - - [&eEnd of Debug&r] - - - - - - - - - - "));
              }
              else if ((killerpenalty == 0.0D) && 
                (!pvpkiller.hasPermission("deathtax.bypassall")) && 
                (!pvpkiller.hasPermission("deathtax.bypasspvpkpenalty")) && 
                (!pvpkiller.isOp()))
              {
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Total Penalty: " + this.plugin.econ.format(0.0D)));
                // Reads the live balance, which is unchanged because a zero penalty withdrew
                // nothing.
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| &aFinal Balance&r: " + this.plugin.econ.format(this.plugin.econ.getBalance(pvpkiller))));
                endLoadTime();
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize("| Finished in &b" + this.loadTime + " &rms."));
                Bukkit.getConsoleSender().sendMessage(
                  Util.colorize(" - - - - - - - - - - [&eEnd of Debug&r] - - - - - - - - - - "));
              }
            }
          }
          
          // Checked after every transfer, so it reports the victim's final balance; "%amount%" is
          // its absolute value, e.g. -40 is shown as 40.
          if ((this.plugin.econ.getBalance(player) < 0.0D) && 
            (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
            "negative_balance").isEmpty())) {
            player.sendMessage(
              Util.colorize(this.plugin.messages.getString("language." + this.plugin.config.getString("language") + 
              "." + "negative_balance")
              .replace("%amount%", 
              this.plugin.econ.format(Math.abs(this.plugin.econ.getBalance(player))))
              .replace("%prefix%", 
              this.plugin.messages.getString("language." + this.plugin.config.getString("language") + 
              "." + "prefix"))));
          }
          
          // Same notice for the killer, whose balance may have dropped below zero through the tax
          // or penalty.
          if ((this.plugin.econ.getBalance(pvpkiller) < 0.0D) && 
            (!this.plugin.messages.getString("language." + this.plugin.config.getString("language") + "." + 
            "negative_balance").isEmpty())) {
            pvpkiller.sendMessage(
              Util.colorize(this.plugin.messages.getString("language." + this.plugin.config.getString("language") + 
              "." + "negative_balance")
              .replace("%amount%", 
              this.plugin.econ.format(Math.abs(this.plugin.econ.getBalance(pvpkiller))))
              .replace("%prefix%", 
              this.plugin.messages.getString("language." + this.plugin.config.getString("language") + 
              "." + "prefix"))));
          }
        }
      }
    }
  }
}
