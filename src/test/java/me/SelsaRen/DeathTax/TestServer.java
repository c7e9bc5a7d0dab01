package me.SelsaRen.DeathTax;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Starts the stand-in server on the built jar in a folder of its own, and answers DeathTax's
 * update check on 127.0.0.1 with the version in {@link #latest}.
 */
class TestServer {
	
	static volatile String latest = "1.0.1";
	static {
		try {
			HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			updates.createContext("/update", exchange -> {
				byte[] body = latest.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			updates.start();
			System.setProperty("deathtax.update-url", "http://127.0.0.1:" + updates.getAddress().getPort() + "/update");
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	final File folder;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private StandInServer server;
	
	TestServer(File folder) throws IOException {
		this.folder = folder;
		new File(folder, "plugins/DeathTax").mkdirs();
		Files.copy(new File("target/DeathTax-1.0.1.jar").toPath(), new File(folder, "plugins/DeathTax.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	File file(String name) {
		return new File(folder, "plugins/DeathTax/" + name);
	}
	/** Replaces text in plugins/DeathTax/NAME, which starts as the jar's file if there is none. */
	TestServer edit(String name, String from, String to) throws IOException {
		File source = file(name).exists() ? file(name) : new File("target/classes/" + name);
		Files.writeString(file(name).toPath(), Files.readString(source.toPath()).replace(from, to));
		return this;
	}
	
	/** Flags as the server's main takes them: --no-vault, --no-economy. */
	TestServer start(String... flags) {
		server = new StandInServer(folder, !Arrays.asList(flags).contains("--no-vault"), !Arrays.asList(flags).contains("--no-economy"), new PrintStream(output, true, StandardCharsets.UTF_8));
		server.start();
		return this;
	}
	
	/** Runs console lines ("stop" stops the server) and returns what was printed since the last call. */
	String run(String... lines) {
		for (String line : lines) {
			if (!server.run(line)) {
				server.stop();
			}
		}
		String printed = output.toString(StandardCharsets.UTF_8);
		output.reset();
		return printed;
	}
}
