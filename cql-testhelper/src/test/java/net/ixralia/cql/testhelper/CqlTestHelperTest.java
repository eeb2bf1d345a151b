/*
 * Runs the helper's class and per-test hooks around a test that writes and reads back a row in the
 * sequences keyspace, which shows that the schema is present.
 */
package net.ixralia.cql.testhelper;

import static org.junit.Assert.assertEquals;

import com.datastax.oss.driver.api.core.CqlSession;

import net.ixralia.cql.CqlSessions;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CqlTestHelperTest {

	@BeforeClass
	public static void beforeClass() {
		CqlTestHelper.beforeClass();
	}

	@Before
	public void before() {
		CqlTestHelper.beforeTest();
	}

	@After
	public void after() {
		CqlTestHelper.afterTest();
	}

	@Test
	public void schemaIsInPlaceAndAppliesAgain() {
		// Repeats the per-test setup already run by the @Before hook, so the test only passes if a
		// second pass succeeds.
		CqlTestHelper.beforeTest();
		try (CqlSession session = CqlSessions.forKeyspace("sequences")) {
			String name = "seq-" + System.nanoTime();
			session.execute("INSERT INTO sequence (name, value) VALUES (?, ?)", name, 42L);
			assertEquals(42L, session.execute("SELECT value FROM sequence WHERE name = ?", name).one().getLong(0));
		}
	}
}
