/*
 * Checks the money moved on each death by reading the messages sent to players and the balances
 * TestServer prints. Each test starts from the jar's default config.yml with some texts replaced.
 * With those defaults a PvE death from 1000.00 costs 5% plus 10, which is 60.00. In PvP the victim
 * loses the same amount, while the killer gains, then pays a killer tax and a killer penalty.
 * Other tests cover debug traces, bypass permissions, switched-off sections, disabled worlds, a
 * decimal-comma locale, random ranges and negative balances.
 */
package me.SelsaRen.DeathTax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathTest {
	
	@TempDir
	File folder;
	
	/** Starts on the default config.yml, each pair of texts replaced in it first. */
	private TestServer start(String... edits) throws Exception {
		TestServer server = new TestServer(folder);
		// Deleting the file makes edit read the jar's copy under target/classes, so a test that
		// calls start twice never inherits the first call's edits.
		server.file("config.yml").delete();
		// Edits come in pairs of text to find and its replacement; an odd count runs past the end
		// of the array.
		for (int i = 0; i < edits.length; i += 2) {
			server.edit("config.yml", edits[i], edits[i + 1]);
		}
		// An empty run drains the startup output, so the caller's first run returns only its own
		// lines.
		server.start().run();
		return server;
	}
	
	@Test
	void pveDeathTakesTheTax() throws Exception {
		String out = start().run("player Steve 1000", "die Steve FALL", "balance Steve");
		assertTrue(out.contains("[to Steve] §8[§eDeathTax§8]§r You died and lost §c60.00§r."), out);
		assertTrue(out.endsWith("Steve: 940.00\n"), out);
	}
	
	@Test
	void pvpDeathMovesTheLossGainTaxAndPenalty() throws Exception {
		// Alex's 500.00 becomes 535.00 with the gain and 529.50 after the 5.50 tax. The penalty is
		// 1 plus 2% of 529.50, which is 11.59, and that leaves 517.91.
		String out = start().run("player Steve 1000", "player Alex 500", "die Steve ENTITY_ATTACK Alex", "balance Steve", "balance Alex");
		assertTrue(out.contains("[to Steve] §8[§eDeathTax§8]§r You were killed and lost §c60.00§r."), out);
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r You killed Steve and gained §a35.00§r."), out);
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r You paid §c5.50§r in killer tax."), out);
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r You paid a killer penalty of §c11.59§r."), out);
		// A PvP victim gets the kill message instead of the PvE one.
		assertFalse(out.contains("You died and lost"), out);
		assertTrue(out.endsWith("Steve: 940.00\nAlex: 517.91\n"), out);
	}
	
	@Test
	void debugTracesEachDeath() throws Exception {
		TestServer server = start("debug: false", "debug: true");
		// At y 70 the eyes are at 71.62, inside the SAND block at y 71 for SUFFOCATION, and
		// MAGMA_BLOCK lies just below the feet for HOT_FLOOR. The speed of 1.5 is reported twenty
		// times over, as 30.00 m/s.
		String out = server.run("player Steve 1000 at=5,70,-3 fall=12.5 speed=1.5", "player Alex 500 hand=DIAMOND_SWORD",
				"block world 5 71 -3 SAND", "block world 5 69 -3 MAGMA_BLOCK",
				"die Steve FALL", "die Steve SUFFOCATION", "die Steve HOT_FLOOR", "die Steve FLY_INTO_WALL", "die Steve ENTITY_ATTACK Zombie");
		// The equation and totals match only the first of the five deaths, taken at 1000.00; the
		// later deaths start from lower balances.
		for (String line : new String[] { "| Death by PvE: Steve", "| Reason: FALL (12.50 m)", "| Reason: SUFFOCATION (SAND)",
				"| Reason: HOT_FLOOR (MAGMA_BLOCK)", "| Reason: FLY_INTO_WALL (30.00 m/s)", "| Reason: ENTITY_ATTACK (Zombie)",
				"| Location: world @ (5, 70, -3)", "| Player has bypass: false", "| Equation: 1000.00 - ((1000.00 * 0.0500) + 10.00) = 940.00",
				"| Total Lost: 60.00", "| §aFinal Balance§r: 940.00" }) {
			assertTrue(out.contains(line), line + "\n" + out);
		}
		// A FALL death with a killer counts as PvP and names who caused the fall.
		out = server.run("die Steve ENTITY_ATTACK Alex", "die Steve FALL Alex");
		for (String line : new String[] { "| Death by PvP: Steve", "| Reason: ENTITY_ATTACK (Alex using DIAMOND_SWORD)",
				"| Reason: FALL (Alex caused Steve to fall 12.50 m.)",
				"| Total Profit: ", "| Total Tax: ", "| Total Penalty: " }) {
			assertTrue(out.contains(line), line + "\n" + out);
		}
		// Each debug trace ends with its time in milliseconds and a dashed line.
		assertTrue(out.matches("(?s).*\\| Finished in §b\\d{1,4} §rms\\.\n - - .*"), out);
	}
	
	@Test
	void aLocaleWithADecimalCommaStillTakesATaxWithCents() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally so that later tests in the same JVM do not
		// inherit the decimal comma.
		Locale.setDefault(Locale.GERMANY);
		try {
			// 5% of 1000.20 is 50.01, so each loss is 60.01, and both the PvE victim Steve and the
			// PvP victim Bob end at 940.19 with the cents kept.
			String out = start().run("player Steve 1000.2", "player Bob 1000.2", "player Alex 500", "die Steve FALL", "die Bob ENTITY_ATTACK Alex", "balance Steve", "balance Bob");
			assertTrue(out.endsWith("Steve: 940.19\nBob: 940.19\n"), out);
		} finally {
			Locale.setDefault(locale);
		}
	}
	
	@Test
	void pveTakesNothingWhenSwitchedOffInADisabledWorldOnAKillOrForTheExempt() throws Exception {
		String[] deaths = { "player Steve 1000", "die Steve FALL", "balance Steve" };
		// String.replace changes every match, so the text runs on to disabledWorlds to switch off
		// only the PvE section, whose lines continue differently from the PvP one.
		assertTrue(start("enabled: true\n  base_fee: 10\n  percentage: 5\n  disabledWorlds: []", "enabled: false\n  base_fee: 10\n  percentage: 5\n  disabledWorlds: []")
				.run(deaths).endsWith("Steve: 1000.00\n"));
		// Only the list directly followed by the death_by_pvp section changes, so the world is
		// disabled for PvE alone.
		assertTrue(start("disabledWorlds: []\n\ndeath_by_pvp", "disabledWorlds: [world]\n\ndeath_by_pvp").run(deaths).endsWith("Steve: 1000.00\n"));
		// A kill charges Steve only the PvP 60.00 and no PvE tax on top, so he ends at 940.00
		// rather than 880.00.
		assertTrue(start().run("player Steve 1000", "player Alex", "die Steve ENTITY_ATTACK Alex", "balance Steve").endsWith("Steve: 940.00\n"));
		// Op alone, and each of the two bypass permissions alone, exempts a PvE death.
		for (String exempt : new String[] { "op", "perm=deathtax.bypassall", "perm=deathtax.bypasspvetax" }) {
			String out = start().run("player Steve 1000 " + exempt, "die Steve FALL", "balance Steve");
			assertTrue(out.contains("You are exempt from the death tax.") && out.endsWith("Steve: 1000.00\n"), out);
		}
	}
	
	@Test
	void pvpTakesNothingWhenSwitchedOffOrInADisabledWorld() throws Exception {
		String[] deaths = { "player Steve 1000", "player Alex 500", "die Steve ENTITY_ATTACK Alex", "balance Steve", "balance Alex" };
		// Ending the text at killer selects the PvP section's enabled line.
		assertTrue(start("enabled: true\n  base_fee: 10\n  percentage: 5\n  killer", "enabled: false\n  base_fee: 10\n  percentage: 5\n  killer")
				.run(deaths).endsWith("Steve: 1000.00\nAlex: 500.00\n"));
		// With no text after it, the replacement changes every disabledWorlds list, so the world
		// is disabled for both kinds of death.
		assertTrue(start("disabledWorlds: []\n", "disabledWorlds: [world]\n").run(deaths).endsWith("Steve: 1000.00\nAlex: 500.00\n"));
	}
	
	@Test
	void aRangeGivesValuesWithinIt() {
		Set<Double> values = new HashSet<>();
		for (int i = 0; i < 100; i++) {
			// Over 100 draws, each value must be at least 5 and below 10, and at least two
			// distinct values are expected.
			double value = Util.getRand("5-10");
			assertTrue(value >= 5 && value < 10, "" + value);
			values.add(value);
		}
		assertTrue(values.size() > 1);
		// A plain number comes back unchanged and null gives 0.0.
		assertEquals(7.5, Util.getRand("7.5"));
		assertEquals(0.0, Util.getRand(null));
	}
	
	@Test
	void theKillersGainIsCappedAtTheLossAndTheTaxAtTheGain() throws Exception {
		// At 200% the gain is held at Steve's 60.00 loss and the tax at that gain; with the
		// penalty set to zero, Alex ends where he began.
		String out = start("killer_gain_percentage: 50", "killer_gain_percentage: 200", "killer_penalty_base_fee: 1", "killer_penalty_base_fee: 0",
				"killer_penalty_percentage: 2", "killer_penalty_percentage: 0").run("player Steve 1000", "player Alex 500", "die Steve ENTITY_ATTACK Alex", "balance Alex");
		assertTrue(out.contains("gained §a60.00§r.") && out.contains("You paid §c60.00§r in killer tax.") && out.endsWith("Alex: 500.00\n"), out);
		
		// A tax base fee of 50 alone exceeds the 35.00 gain, so the tax is cut to 35.00.
		out = start("killer_tax_base_fee: 2", "killer_tax_base_fee: 50", "killer_penalty_base_fee: 1", "killer_penalty_base_fee: 0",
				"killer_penalty_percentage: 2", "killer_penalty_percentage: 0").run("player Steve 1000", "player Alex 500", "die Steve ENTITY_ATTACK Alex", "balance Alex");
		assertTrue(out.contains("gained §a35.00§r.") && out.contains("You paid §c35.00§r in killer tax.") && out.endsWith("Alex: 500.00\n"), out);
		
		out = start("killer_gain_percentage: 50", "killer_gain_percentage: 200", "debug: false", "debug: true")
				.run("player Steve 1000", "player Alex 500 perm=deathtax.bypasspvpktax", "die Steve ENTITY_ATTACK Alex");
		// The debug text between the Killer's Tax and Killer's Penalty headings must report the
		// bypass only as true.
		String tax = out.substring(out.indexOf("Killer's Tax"), out.indexOf("Killer's Penalty"));
		assertTrue(tax.contains("| Killer has bypass: true") && !tax.contains("| Killer has bypass: false"), tax);
	}
	
	@Test
	void anExemptVictimLosesNothingAndTheKillerGainsNothing() throws Exception {
		// The victim's bypass cancels both the loss and the gain, but Alex still pays the penalty:
		// 1 plus 2% of 500.00 is 11.00, which leaves 489.00.
		String out = start().run("player Steve 1000 perm=deathtax.bypasspvptax", "player Alex 500", "die Steve ENTITY_ATTACK Alex", "balance Steve", "balance Alex");
		assertTrue(out.contains("[to Steve] §8[§eDeathTax§8]§r You are exempt from the death tax."), out);
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r Steve is exempt from the death tax: you gain nothing."), out);
		assertFalse(out.contains("gained") || out.contains("killer tax"), out);
		assertTrue(out.endsWith("Steve: 1000.00\nAlex: 489.00\n"), out);
	}
	
	@Test
	void theKillerTaxAndPenaltyHaveTheirOwnBypasses() throws Exception {
		// With the penalty bypassed, Alex keeps 500 + 35 − 5.50 = 529.50. With the tax bypassed,
		// the penalty is 1 plus 2% of 535.00, which is 11.70, and that leaves 523.30.
		String out = start().run("player Steve 1000", "player Alex 500 perm=deathtax.bypasspvpkpenalty", "die Steve ENTITY_ATTACK Alex", "balance Alex");
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r You are exempt from the killer penalty.") && out.endsWith("Alex: 529.50\n"), out);
		out = start().run("player Steve 1000", "player Alex 500 perm=deathtax.bypasspvpktax", "die Steve ENTITY_ATTACK Alex", "balance Alex");
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r You are exempt from the killer tax.") && out.endsWith("Alex: 523.30\n"), out);
	}
	
	@Test
	void aBalanceBelowZeroIsAnnounced() throws Exception {
		// From -100.00 the loss is 15.00, so Steve owes 115.00 after the death.
		String out = start().run("player Steve -100", "die Steve FALL");
		assertTrue(out.contains("[to Steve] §8[§eDeathTax§8]§r §cYour balance is negative: you owe 115.00."), out);
		out = start().run("player Steve -100", "player Alex -1000", "die Steve ENTITY_ATTACK Alex");
		assertTrue(out.contains("[to Steve] §8[§eDeathTax§8]§r §cYour balance is negative: you owe 115.00."), out);
		// Alex starts below zero and is warned as well; only the start of his warning is checked.
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r §cYour balance is negative"), out);
	}
	
	@Test
	void anExemptPlayerInDebtIsToldTheBalanceAsItIs() throws Exception {
		// Being op spares the tax, so the warning gives the unchanged debt of 100.00.
		String out = start().run("player Steve -100 op", "die Steve FALL", "balance Steve");
		assertTrue(out.contains("you owe 100.00.") && out.endsWith("Steve: -100.00\n"), out);
	}
}
