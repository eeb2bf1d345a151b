/*
 * Hands each schema statement unchanged to the session it was built with.
 */
package net.ixralia.cql.persistence;

import com.datastax.oss.driver.api.core.CqlSession;

public class CqlSchemaStore {

	private final CqlSession session;

	public CqlSchemaStore(CqlSession session) {
		this.session = session;
	}

	public void apply(String statement) {
		session.execute(statement);
	}
}
