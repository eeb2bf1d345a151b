/*
 * Exercises the etcd-backed sequence store, built through its factory with a null context, against
 * a running etcd. Besides the store's own results, tests read activeSequences, which they expect
 * to report the end of the block kept in etcd rather than the last value handed out.
 */
package net.ixralia.cql.sequences.etcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Vertx;

import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.repository.sequences.IItemSequencesStore;
import net.ixralia.repository.sequences.ISequenceStore.Seq;
import net.ixralia.repository.sequences.ISequenceStore.StoreCapability;
import net.ixralia.repository.sequences.SequencePersistenceException;

import org.junit.Test;

public class EtcdSequenceStoreTest {

	// names of this run, so that a reused etcd holds none of them yet
	private static final String RUN = "-" + System.currentTimeMillis();

	private final IItemSequencesStore store = new EtcdSequenceStore.StoreFactory().instance(null);

	/**
	 * Returns the value that activeSequences lists for the name, or -1 when the name is absent.
	 */
	private long stored(String name) {
		return store.activeSequences().stream().filter(s -> s.name().equals(name)).mapToLong(Seq::value)
				.findFirst().orElse(-1);
	}

	// drop writes to etcd without waiting for it
	private long awaitStored(String name, long expected) throws InterruptedException {
		// Polls at most 50 times, 20 ms apart (about one second), then returns the last reading
		// even if it never matched, so the assertion shows it.
		for (int i = 0; i < 50 && stored(name) != expected; i++) {
			Thread.sleep(20);
		}
		return stored(name);
	}

	@Test
	public void factoryNamesItsType() {
		assertEquals(IItemSequencesStore.class, new EtcdSequenceStore.StoreFactory().factoryClass());
	}

	@Test
	public void nextValCounts() {
		long first = store.nextVal("next" + RUN);
		assertEquals(first + 1, store.nextVal("next" + RUN));
	}

	@Test
	public void nextValsTakesARange() {
		long first = store.nextVals("range" + RUN, 25);
		// A range of 25 from first covers first through first+24, so the next single value is
		// first+25.
		assertEquals(first + 25, store.nextVal("range" + RUN));
		assertThrows(SequencePersistenceException.class, () -> store.nextVals("range" + RUN, 0));
	}

	@Test
	public void curValIsTheLastHandedOut() {
		long last = store.nextVal("cur" + RUN);
		assertEquals(last, store.curVal("cur" + RUN));
	}

	@Test
	public void minimumLiftsANewSequence() {
		// the lifted block is stored once nextVal returns, so no other node takes from below it;
		// a few rounds, as a late write shows in about every other one
		for (int i = 0; i < 5; i++) {
			// Example: if low yields 5, the floor becomes 1005, and the new high sequence must
			// hand out 1006 and store 1015, the end of a ten-value block.
			long minimum = store.nextVal("low" + i + RUN) + 1000;
			store.setMinimumValue(minimum);
			assertEquals(minimum + 1, store.nextVal("high" + i + RUN));
			assertEquals(minimum + 10, stored("high" + i + RUN));
		}
	}

	@Test
	public void prefetchSettingSizesTheStoredBlock() throws Exception {
		// surefire sets sequence.etcd.prefetch to 10
		long first = store.nextVal("block" + RUN);
		// A block of 10 that starts at first ends at first+9; for example, first 1 stores 10.
		assertEquals(first + 9, stored("block" + RUN));
	}

	@Test
	public void dropDeletesTheKey() throws Exception {
		store.nextVal("drop" + RUN);
		assertTrue(stored("drop" + RUN) > 0);
		store.drop("drop" + RUN);
		// -1 means the name has left activeSequences.
		assertEquals(-1, awaitStored("drop" + RUN, -1));
	}

	@Test
	public void capabilities() {
		assertEquals(EnumSet.allOf(StoreCapability.class), store.capabilities());
	}

	@Test
	public void eventLoopIsRefused() throws Exception {
		Vertx vertx = Vertx.vertx();
		CompletableFuture<Throwable> thrown = new CompletableFuture<>();
		// The call runs on a Vert.x event-loop thread; the future captures whatever the call
		// throws, or null if it succeeds, so the test fails unless the store refuses.
		vertx.runOnContext(v -> {
			try {
				store.nextVal("loop" + RUN);
				thrown.complete(null);
			} catch (Throwable t) {
				thrown.complete(t);
			}
		});
		assertTrue(thrown.get(10, TimeUnit.SECONDS) instanceof ServerFault);
		vertx.close();
	}
}
