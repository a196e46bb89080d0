package com.zalledor.ths;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Runs the server stand-in stubs/server/ThsServer.java as a separate process on port 8089 (the port that
 * R.string.server_base_url names) with a fresh data folder. Use in try-with-resources.
 */
public class ServerProcess implements AutoCloseable {
	public static final int PORT = 8089;
	public final File dataDir;
	private final Process process;

	/** Starts the server with users given as "login:password" lines. */
	public ServerProcess(String... users) throws Exception {
		dataDir = Files.createTempDirectory("ths-server").toFile();
		Files.write(new File(dataDir, "users.txt").toPath(), String.join("\n", users).getBytes("UTF-8"));
		long end = System.currentTimeMillis() + 60000;
		while (answers() && System.currentTimeMillis() < end) Thread.sleep(200); // another test run's server
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/server/ThsServer.java", String.valueOf(PORT), dataDir.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dataDir, "server.log")).start();
		while (!answers()) {
			if (!process.isAlive() || System.currentTimeMillis() > end + 60000) {
				close();
				throw new IllegalStateException("server did not start: "
						+ new String(Files.readAllBytes(new File(dataDir, "server.log").toPath()), "UTF-8"));
			}
			Thread.sleep(100);
		}
	}

	static boolean answers() {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The files the server keeps under posts/. */
	public File[] posts() {
		return new File(dataDir, "posts").listFiles();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
