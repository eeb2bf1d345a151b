package net.ixralia.cql.persistence;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;

public class CqlKeyspaceStore {

	private final CqlSession session;

	public CqlKeyspaceStore(CqlSession session) {
		this.session = session;
	}

	/**
	 * IF NOT EXISTS lets a repeated name pass without error; each keyspace keeps one replica.
	 */
	public void create(String keyspace) {
		// a keyspace name is an identifier, which CQL can't bind: it is quoted instead
		session.execute("CREATE KEYSPACE IF NOT EXISTS " + CqlIdentifier.fromInternal(keyspace).asCql(true)
				+ " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
	}
}
