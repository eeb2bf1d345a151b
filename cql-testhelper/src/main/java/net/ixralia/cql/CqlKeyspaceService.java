/*
 * Reads the keyspaces resource, strips each line and drops empty ones, then has the store create
 * each name in file order and returns those names.
 */
package net.ixralia.cql;

import java.io.IOException;
import java.util.List;

import net.ixralia.cql.persistence.CqlKeyspaceStore;

public class CqlKeyspaceService {

	private final CqlKeyspaceStore store;

	public CqlKeyspaceService(CqlKeyspaceStore store) {
		this.store = store;
	}

	/**
	 * Creates each keyspace named in resource cql/keyspaces, one a line.
	 */
	public List<String> initialize() throws IOException {
		List<String> keyspaces = CqlSchemaService.resource("keyspaces").lines().map(String::strip)
				.filter(l -> !l.isEmpty()).toList();
		keyspaces.forEach(store::create);
		return keyspaces;
	}
}
