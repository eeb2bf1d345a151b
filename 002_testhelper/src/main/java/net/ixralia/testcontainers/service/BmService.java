package net.ixralia.testcontainers.service;

public enum BmService {

	SCYLLADB("bm/cql", 9042);

	final String tag;
	final int port;

	BmService(String tag, int port) {
		this.tag = tag;
		this.port = port;
	}
}
