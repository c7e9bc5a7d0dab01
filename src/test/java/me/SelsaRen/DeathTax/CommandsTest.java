/*
 * Drives the /deathtax command through TestServer's console lines and checks both the printed text
 * and the files in the plugin folder. Each run returns only what was printed since the previous
 * call, so each assertion sees only its own commands. The tests cover who may see the info line,
 * reloading both files, an unknown argument, and backing up files whose version line is old or
 * missing.
 */
package me.SelsaRen.DeathTax;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
	
	/**
	 * JUnit makes a new test instance for each test, and each one gets a new empty folder, so
	 * edits and backups never carry over between tests.
	 */
	@TempDir
	File folder;
	
	@Test
	void infoGoesToTheConsoleAndToPlayersWithThePermissionOrOp() throws Exception {
		TestServer server = new TestServer(folder).start();
		// Steve has neither op nor deathtax.about, Alex has that permission, and Ops is op, so
		// only Steve should be refused.
		server.run("player Steve", "player Alex perm=deathtax.about", "player Ops op");
		assertTrue(server.run("deathtax").startsWith("[§eDeathTax§r] DeathTax by §bExampleAuthor§r: §aVersion 1.0.1"));
		assertTrue(server.run("as Alex deathtax").contains("[to Alex] [§eDeathTax§r] DeathTax by"));
		assertTrue(server.run("as Ops deathtax").contains("[to Ops] [§eDeathTax§r] DeathTax by"));
		String out = server.run("as Steve deathtax");
		assertTrue(out.contains("[to Steve] §8[§eDeathTax§8]§r §cYou do not have permission"), out);
		// The refusal must come without the info text.
		assertFalse(out.contains("Version"), out);
	}
	
	@Test
	void reloadReadsTheFilesAgainAndOnlyForThoseAllowed() throws Exception {
		TestServer server = new TestServer(folder).start();
		server.run("player Steve 1000", "player Alex perm=deathtax.reload");
		// The file changes on disk while the old text stays loaded, so after Steve's refused
		// reload the death still uses the old wording and the 60.00 loss.
		server.edit("messages.yml", "You died and lost", "You paid");
		String out = server.run("as Steve deathtax reload", "die Steve FALL");
		assertTrue(out.contains("[to Steve] §8[§eDeathTax§8]§r §cYou do not have permission"), out);
		assertTrue(out.contains("You died and lost §c60.00"), out);
		
		// With the base fee raised to 20, Steve's second death from 940.00 costs 940 × 0.05 + 20 =
		// 67.00, which leaves 873.00, and debug prints the trace.
		server.edit("config.yml", "base_fee: 10", "base_fee: 20").edit("config.yml", "debug: false", "debug: true");
		out = server.run("as Alex deathtax reload", "die Steve FALL", "balance Steve");
		assertTrue(out.contains("[to Alex] §8[§eDeathTax§8]§r §aconfig.yml and messages.yml were reloaded."), out);
		assertTrue(out.contains("You paid §c67.00") && out.contains("Steve: 873.00") && out.contains("Death by PvE"), out);
		
		// With both files gone, a reload still succeeds and writes them again from the jar.
		server.file("config.yml").delete();
		server.file("messages.yml").delete();
		assertTrue(server.run("deathtax reload").contains("were reloaded."));
		assertTrue(server.file("config.yml").exists() && server.file("messages.yml").exists());
	}
	
	@Test
	void anotherArgumentGetsInvalidCommandThenTheUsage() throws Exception {
		String out = new TestServer(folder).start().run("deathtax foo");
		assertTrue(out.endsWith("§8[§eDeathTax§8]§r §cUnknown argument.\n/deathtax [reload]\n"), out);
	}
	
	@Test
	void obsoleteFilesAreKeptAsBackupsAndReplaced() throws Exception {
		// Both files start at version 0.9 before the first start, so startup treats them as
		// obsolete.
		TestServer server = new TestServer(folder).edit("config.yml", "version: 1.0.1", "version: 0.9").edit("messages.yml", "version: 1.0.1", "version: 0.9");
		String out = server.start().run();
		assertTrue(out.contains("Obsolete config.yml detected! Saving backup as: config-v0.9-old.yml"), out);
		assertTrue(out.contains("Obsolete messages.yml detected! Saving backup as: messages-v0.9-old.yml"), out);
		assertTrue(Files.readString(server.file("config-v0.9-old.yml").toPath()).contains("version: 0.9"));
		assertTrue(Files.readString(server.file("config.yml").toPath()).contains("version: 1.0.1"));
		assertTrue(Files.readString(server.file("messages.yml").toPath()).contains("version: 1.0.1"));
		
		// Both files are made obsolete again, each with a marker, while the 0.9 backups still
		// exist: the warning is printed and the backups are overwritten with the marked text.
		server.edit("config.yml", "version: 1.0.1", "version: 0.9").edit("config.yml", "language: en", "language: en # second");
		server.edit("messages.yml", "version: 1.0.1", "version: 0.9").edit("messages.yml", "You died", "You died again");
		out = server.start().run();
		assertTrue(out.contains("A backup named config-v0.9-old.yml already exists!"), out);
		assertTrue(out.contains("A backup named messages-v0.9-old.yml already exists!"), out);
		assertTrue(Files.readString(server.file("config-v0.9-old.yml").toPath()).contains("# second"));
		assertTrue(Files.readString(server.file("messages-v0.9-old.yml").toPath()).contains("You died again"));
		
		// With the version line removed, messages.yml counts as invalid rather than obsolete and
		// is replaced.
		server.edit("messages.yml", "version: 1.0.1", "");
		assertTrue(server.start().run().contains("Invalid messages.yml detected!"));
		assertTrue(Files.readString(server.file("messages.yml").toPath()).contains("version: 1.0.1"));
	}
	
	@Test
	void anObsoleteConfigsBackupKeepsItsSettingsAfterAReload() throws Exception {
		// debug: true exists only in the obsolete file, so after the replacement no trace is
		// printed, and a reload leaves the backup's settings as they were.
		TestServer server = new TestServer(folder).edit("config.yml", "version: 1.0.1", "version: 0.9").edit("config.yml", "debug: false", "debug: true");
		String out = server.start().run("player Steve 1000", "die Steve FALL", "deathtax reload");
		assertFalse(out.contains("Death by PvE"), out);
		String backup = Files.readString(server.file("config-v0.9-old.yml").toPath());
		assertTrue(backup.contains("version: 0.9") && backup.contains("debug: true"), backup);
	}
}
