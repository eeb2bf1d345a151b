/*
 * Applies one keyspace's schema script from the classpath, statement by statement, through the
 * store; its resource reader is also used by the keyspace service.
 */
package net.ixralia.cql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.ixralia.cql.persistence.CqlSchemaStore;

public class CqlSchemaService {

	private final String keyspace;
	private final CqlSchemaStore store;

	public CqlSchemaService(String keyspace, CqlSchemaStore store) {
		this.keyspace = keyspace;
		this.store = store;
	}

	/**
	 * Applies resource cql/KEYSPACE.cql, statements ended by ';', each IF NOT
	 * EXISTS so that it can run again.
	 */
	public void initialize() throws IOException {
		// The text after the final ';' is normally only whitespace, which the blank check skips.
		for (String statement : resource(keyspace + ".cql").split(";")) {
			if (!statement.isBlank()) {
				store.apply(statement);
			}
		}
	}

	/**
	 * Loads /cql/NAME from the classpath as UTF-8 and turns a missing resource into an IOException
	 * instead of a null.
	 */
	static String resource(String name) throws IOException {
		try (InputStream in = CqlSchemaService.class.getResourceAsStream("/cql/" + name)) {
			if (in == null) {
				throw new IOException("missing resource cql/" + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
