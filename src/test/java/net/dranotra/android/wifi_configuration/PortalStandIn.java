/*
 * Launches stubs/Portal.java as a separate process with this JVM's own java binary and its
 * trust-store settings, and records the child's pid in a system property. That record makes later
 * start() calls return at once, and a shutdown hook kills the child. control() is the only channel
 * tests use: a plain HTTP GET on the local control port that returns the trimmed body. start()
 * must run before the first control() call, or that call fails with IOException.
 */
package net.dranotra.android.wifi_configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Runs the hotspot-portal stand-in, stubs/Portal.java, in its own JVM: once per test JVM, on first
 * use, until this JVM ends. Its keystore is this JVM's trust store (pom.xml's portal.flags name the
 * file and its password). It logs to target/portal.log.
 */
final class PortalStandIn {
	/**
	 * A static field would not do, because each sandbox loads its own copy of this class.
	 */
	private static final String PID = "portal.stand-in.pid"; // a system property: shared by all Robolectric sandboxes

	private PortalStandIn() {
	}

	/** Starts the stand-in unless this JVM already has, and waits until it answers. */
	static synchronized void start() throws Exception {
		if (System.getProperty(PID) != null) return;
		// An answer before the launch means another process holds the control port. Going on would
		// let tests talk to a portal this JVM did not start.
		try {
			control("/state");
			throw new IllegalStateException("another portal stand-in answers on port 8079: end it first");
		} catch (IOException e) {
			// the ports are free
		}
		// The Portal.java source file runs directly, with key=value arguments that name the
		// keystore, its password and this JVM's pid.
		Process portal = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/Portal.java",
				"keystore=" + System.getProperty("javax.net.ssl.trustStore"),
				"storepass=" + System.getProperty("javax.net.ssl.trustStorePassword"),
				"parent=" + ProcessHandle.current().pid())
				.redirectErrorStream(true).redirectOutput(new File("target/portal.log")).start();
		System.setProperty(PID, String.valueOf(portal.pid()));
		// On JVM exit the child is destroyed and given up to 5 s to end.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			portal.destroy();
			try {
				portal.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// the JVM ends anyway
			}
		}));
		// Polls every 100 ms for up to 60 s, and gives up sooner if the child has already exited.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); ; Thread.sleep(100)) {
			try {
				control("/state");
				return;
			} catch (IOException e) {
				if (!portal.isAlive() || System.nanoTime() > end) {
					throw new IllegalStateException("the portal stand-in did not start (ports 80, 443, 8079 free? root?): see target/portal.log", e);
				}
			}
		}
	}

	/** Asks the stand-in's control endpoint, e.g. "/ssid?set=7SPOT" or "/state"; returns its answer. */
	static String control(String path) throws IOException {
		// A non-2xx status makes getInputStream throw IOException, which start() counts as not
		// ready.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8079" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} finally {
			c.disconnect();
		}
	}
}
