/*
 * Holds a process-wide, replaceable list of tagged addresses and resolves a tag to its first
 * match, failing when none is present.
 */
package net.ixralia.network.topology;

import java.net.InetSocketAddress;
import java.util.List;

public class Topology {

	public record Entry(String tag, InetSocketAddress address) {
	}

	private static volatile List<Entry> entries = List.of();

	private Topology() {
	}

	public static void update(List<Entry> entries) {
		// The copy is immutable, and the volatile write publishes it whole to readers on other
		// threads.
		Topology.entries = List.copyOf(entries);
	}

	public static InetSocketAddress address(String tag) {
		return entries.stream().filter(e -> e.tag().equals(tag)).map(Entry::address).findFirst()
				.orElseThrow(() -> new IllegalStateException("no " + tag + " in topology"));
	}
}
