/*
 * Builds driver sessions to the CQL node, whose address is looked up in the topology by tag,
 * either with no keyspace or bound to one.
 */
package net.ixralia.cql;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;

import net.ixralia.network.topology.Topology;

public class CqlSessions {

	/**
	 * The topology tag of the CQL node.
	 */
	public static final String TAG = "bm/cql";

	private CqlSessions() {
	}

	public static CqlSession system() {
		return builder().build();
	}

	public static CqlSession forKeyspace(String keyspace) {
		return builder().withKeyspace(keyspace).build();
	}

	private static CqlSessionBuilder builder() {
		// The topology must already hold this tag, or the address lookup throws before any session
		// is built.
		return CqlSession.builder().addContactPoint(Topology.address(TAG)).withLocalDatacenter("datacenter1");
	}
}
