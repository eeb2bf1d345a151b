/*
 * Prepares tests against a ScyllaDB container: beforeClass starts it, loads its topology entries
 * and sets node address properties, while beforeTest initializes keyspaces and then the schema of
 * each returned keyspace.
 */
package net.ixralia.cql.testhelper;

import com.datastax.oss.driver.api.core.CqlSession;

import java.util.List;

import lombok.SneakyThrows;
import net.ixralia.cql.CqlKeyspaceService;
import net.ixralia.cql.CqlSchemaService;
import net.ixralia.cql.CqlSessions;
import net.ixralia.cql.persistence.CqlKeyspaceStore;
import net.ixralia.cql.persistence.CqlSchemaStore;
import net.ixralia.network.topology.Topology;
import net.ixralia.testcontainers.service.BmContainers;
import net.ixralia.testcontainers.service.BmService;

public class CqlTestHelper {

	static {
		// The static block sets these properties once, on class load, before either hook runs.
		System.setProperty("cql.unsafe.for.tests", "true");
		System.setProperty("cql.flavor", "true");
	}

	/**
	 * Private because the helper only offers static hooks.
	 */
	private CqlTestHelper() {

	}

	public static void beforeClass() {
		BmContainers.ensureStarted(BmService.SCYLLADB);
		Topology.update(BmContainers.topoEntries());
		System.setProperty("throttle.disabled", "true");
		// Comma-separated list of three addresses, copied verbatim into the IMAP property below.
		System.setProperty("node.local.ipaddr", "10.1.2.3,10.1.22.33,127.0.0.1");
		// no duplication
		System.setProperty("imap.local.ipaddr", System.getProperty("node.local.ipaddr"));
	}

	@SneakyThrows
	public static void beforeTest() {
		// Repeated here so beforeTest still works when beforeClass was not called first.
		BmContainers.ensureStarted(BmService.SCYLLADB);
		try (CqlSession session = CqlSessions.system()) {
			CqlKeyspaceStore keyspaceStore = new CqlKeyspaceStore(session);
			// Keyspaces must exist before their schemas are initialized, since each schema store
			// is bound to one returned keyspace.
			List<String> allKeyspaces = new CqlKeyspaceService(keyspaceStore).initialize();
			for (String keyspace : allKeyspaces) {
				CqlSchemaStore schemaStore = new CqlSchemaStore(CqlSessions.forKeyspace(keyspace));
				new CqlSchemaService(keyspace, schemaStore).initialize();
			}
		}
	}

	public static void afterTest() {

	}

}
