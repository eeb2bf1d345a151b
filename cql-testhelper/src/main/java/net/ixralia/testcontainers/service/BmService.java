/*
 * Lists the services that can be waited for, each with its topology tag and port.
 */
package net.ixralia.testcontainers.service;

import net.ixralia.cql.CqlSessions;

public enum BmService {

	SCYLLADB(CqlSessions.TAG, 9042);

	final String tag;
	final int port;

	BmService(String tag, int port) {
		this.tag = tag;
		this.port = port;
	}
}
