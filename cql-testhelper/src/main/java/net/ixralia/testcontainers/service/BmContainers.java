/*
 * Waits for each service until its port on the configured host accepts a TCP connection, records
 * which services answered, and turns those into topology entries. Both methods lock the class, so
 * the started set is never read while it is being filled.
 */
package net.ixralia.testcontainers.service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import net.ixralia.network.topology.Topology;

/**
 * No Docker engine runs here: each service is started beside the tests (stubs/),
 * and this waits until it answers on this machine.
 */
public class BmContainers {

	private static final String HOST = System.getProperty("bm.containers.host", "127.0.0.1");
	private static final long WAIT_MS = 120_000;
	private static final Set<BmService> started = EnumSet.noneOf(BmService.class);

	private BmContainers() {
	}

	@SneakyThrows
	public static synchronized void ensureStarted(BmService service) {
		long deadline = System.currentTimeMillis() + WAIT_MS;
		// Retries about once a second, each try capped by a one-second connect timeout, until the
		// port answers or two minutes pass; a service that already answered returns at once.
		while (!started.contains(service)) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(HOST, service.port), 1000);
				started.add(service);
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw new IllegalStateException(service + " does not answer on " + HOST + ":" + service.port
							+ " after " + WAIT_MS + " ms: start it first (see README)", e);
				}
				Thread.sleep(1000);
			}
		}
	}

	public static synchronized List<Topology.Entry> topoEntries() {
		return started.stream().map(s -> new Topology.Entry(s.tag, new InetSocketAddress(HOST, s.port))).toList();
	}
}
