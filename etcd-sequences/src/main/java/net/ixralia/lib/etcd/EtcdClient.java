package net.ixralia.lib.etcd;

import io.etcd.jetcd.Client;

public class EtcdClient {

	private static Client client;

	private EtcdClient() {
	}

	/**
	 * The shared client, built on first use from system property etcd.endpoints
	 * (comma-separated).
	 */
	public static synchronized Client client() {
		// Built once and shared; the property is read only on the first call.
		if (client == null) {
			String endpoints = System.getProperty("etcd.endpoints", "http://127.0.0.1:2379");
			client = Client.builder().endpoints(endpoints.split(",")).build();
		}
		return client;
	}
}
