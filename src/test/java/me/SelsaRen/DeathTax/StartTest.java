/*
 * Checks the plugin's startup: the files are written and the Vault economy is hooked, and without
 * Vault or an economy the plugin disables itself. The update check runs against the local HTTP
 * server that TestServer starts. A restart uses a new TestServer on the same folder, so the files
 * the first start wrote are edited and read by the next one.
 */
package me.SelsaRen.DeathTax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
	
	@TempDir
	File folder;
	
	@Test
	void startWritesTheFilesHooksTheEconomyAndAnswers() throws Exception {
		TestServer server = new TestServer(folder).start();
		assertTrue(server.file("config.yml").exists() && server.file("messages.yml").exists());
		assertTrue(server.run("deathtax").contains("DeathTax by §bExampleAuthor§r: §aVersion 1.0.1"));
		assertTrue(server.run("stop").contains("DeathTax v1.0.1 §ris §cdisabled"));
		
		// This start edits the config.yml that the first start wrote into the same folder.
		String out = new TestServer(folder).edit("config.yml", "debug: false", "debug: true").start().run();
		assertTrue(out.contains("Hooked into Vault v1.7.3"), out);
		assertTrue(out.contains("Vault dependency found! §r(MemoryEconomy)"), out);
		assertTrue(out.matches("(?s).*Enabled in §b\\d+ §rms.*"), out);
	}
	
	@Test
	void withoutVaultOrAnEconomyItDisablesItself() throws Exception {
		String out = new TestServer(folder).start("--no-vault").run("stop");
		assertTrue(out.contains("Vault was not found! Disabling..."), out);
		// The disable message must appear exactly once, counted as the split's pieces minus one,
		// so the later stop must not print it again.
		assertEquals(1, out.split("§cdisabled").length - 1, out);
		
		out = new TestServer(folder).start("--no-economy").run("stop");
		assertTrue(out.contains("Economy plugin was not found! Disabling..."), out);
		assertEquals(1, out.split("§cdisabled").length - 1, out);
	}
	
	@Test
	void updateCheckAgainstALocalServer() throws Exception {
		// TestServer's local update server answers with this field. Assigning it also initializes
		// TestServer, whose static block sets deathtax.update-url, so url below is not null.
		TestServer.latest = "1.0.2";
		String out = new TestServer(folder).start().run();
		assertTrue(out.contains("An update was found! §rNew version: v1.0.2"), out);
		assertTrue(out.contains("Download: §bhttps://www.spigotmc.org/resources/48585/"), out);
		
		TestServer.latest = "1.0.1";
		out = new TestServer(folder).start().run();
		assertTrue(out.contains("You are using the latest version."), out);
		assertFalse(out.contains("An update was found!"), out);
		
		String url = System.getProperty("deathtax.update-url");
		int closed;
		// A socket opened on port 0 and closed at once leaves a port with nothing listening, so
		// the update check cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("deathtax.update-url", "http://127.0.0.1:" + closed + "/update");
		try {
			TestServer server = new TestServer(folder).start();
			// The failed check is reported, and the tax is still taken.
			out = server.run("player Steve 1000", "die Steve FALL", "balance Steve");
			assertTrue(out.contains("Update-Check failed!"), out);
			assertTrue(out.contains("Steve: 940.00"), out);
		} finally {
			// Points the property back at TestServer's update server for later tests.
			System.setProperty("deathtax.update-url", url);
		}
		
		out = new TestServer(folder).edit("config.yml", "update-check: true", "update-check: false").start().run();
		assertTrue(out.contains("Update-Check is §cdisabled"), out);
	}
}
