/*
 * Hands out numbered values for named sequences kept as decimal strings under "sequences/" keys in
 * etcd, and lists or deletes those keys. Each name maps to a cached WithPrefetch that reserves a
 * block of values with an optimistic etcd transaction and then serves them from a local queue
 * until it runs out. One static minimum is shared by every sequence in the process: each value
 * served raises it, and each new block starts above it. The public methods block on etcd futures,
 * so they refuse to run on an event-loop thread.
 */
package net.ixralia.cql.sequences.etcd;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.kv.TxnResponse;
import io.etcd.jetcd.op.Cmp;
import io.etcd.jetcd.op.CmpTarget;
import io.etcd.jetcd.op.Op;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.PutOption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.rest.BmContext;
import net.ixralia.cql.persistence.CqlRepositoryFactory;
import net.ixralia.lib.etcd.EtcdClient;
import net.ixralia.lib.vertx.VertxPlatform;
import net.ixralia.repository.provider.IStandaloneFactory;
import net.ixralia.repository.sequences.IItemSequencesStore;
import net.ixralia.repository.sequences.ISequenceStore;
import net.ixralia.repository.sequences.SequencePersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	This implementation uses ETCD Optimistic Concurrency Control capability to
 *	provide distributed sequences.
 *	There are 3 main parts involved here :
 * 	<ul>
 *  	<li>the store, where we get the sequence value and manage it's increment : {@code distributedLong}</li>
 *  	<li>a wrapper to prefetch increases allowing to make only 1/PREFETCH_SIZE
 *  	calls to ETCD, {@code WithPrefetch}</li>
 *  	<li>a global static map to keep track of counters : {@code locks}</li>
 * 	</ul>
 */
public class EtcdSequenceStore implements ISequenceStore, IItemSequencesStore {

	/**
	 * Every instance call builds a new store, but all state lives in static fields, so all stores
	 * share the same cache, minimum and configuration.
	 */
	public static class StoreFactory extends CqlRepositoryFactory<IItemSequencesStore>
			implements IStandaloneFactory<IItemSequencesStore> {

		@Override
		public Class<IItemSequencesStore> factoryClass() {
			return IItemSequencesStore.class;
		}

		@Override
		public IItemSequencesStore instance(BmContext context) throws ServerFault {
			return new EtcdSequenceStore();
		}
	}

	/**
	 * Handle distributed long. Increments use Optimistic Concurrency Control (OCC)
	 * to change value.
	 */
	private static record WithPrefetch(KV kvClient, ByteSequence key, ConcurrentLinkedQueue<Long> prefetch,
			AtomicLong lastVal) {

		/**
		 * Tuning values are read once from the merged configuration, and the constant default
		 * applies whenever a key is absent.
		 */
		private static final int PREFETCH_SIZE = conf.hasPath("sequence.etcd.prefetch")
				? conf.getInt("sequence.etcd.prefetch")
				: 100;
		private static final int TRANSACTION_MAX_RETRIES = conf.hasPath("sequence.etcd.transaction-max-retries")
				? conf.getInt("sequence.etcd.transaction-max-retries")
				: 1000;
		private static final int TRANSACTION_TIMEOUT_IN_MS = conf.hasPath("sequence.etcd.transaction-timeout-in-ms")
				? conf.getInt("sequence.etcd.transaction-timeout-in-ms")
				: 10000;
		private static final int TRANSACTION_RETRY_DELAY_IN_MS = conf.hasPath("sequence.etcd.transaction-retry-delay-in-ms")
				? conf.getInt("sequence.etcd.transaction-retry-delay-in-ms")
				: 10;
		private static final int OPERATION_TIMEOUT_IN_MS = conf.hasPath("sequence.etcd.operation-timeout-in-ms")
				? conf.getInt("sequence.etcd.operation-timeout-in-ms")
				: 100;

		/**
		 * Returns the next number in the sequence.
		 * <p>
		 * Values are prefetched so etcd is only reached when the local prefetch is
		 * exhausted.
		 */
		public long next() {
			try {
				long increased;
				// The queue's monitor serialises refill and poll per sequence, so two threads
				// never reserve overlapping blocks or take the same value.
				synchronized (prefetch) {
					if (prefetch.isEmpty()) {
						prefetchUnlocked();
					}
					increased = prefetch.poll();
					// Raising the shared minimum makes the next block reserved for any sequence
					// start above the highest value served so far by any sequence in this process.
					if (increased > MINIMUM_SEQUENCE.get()) {
						MINIMUM_SEQUENCE.set(increased);
					}
					lastVal.set(increased);
				}
				return increased;
			} catch (Exception e) {
				throw new SequencePersistenceException(e);
			}
		}

		private void prefetchUnlocked() throws Exception {
			long currentMin = MINIMUM_SEQUENCE.get();
			// The same optimistic transaction lifts the stored value to the global minimum.
			// Example with PREFETCH_SIZE 100: etcd holds 0 but the minimum is 500, so the key
			// becomes 600 and 501..600 are queued.
			long newVal = increase(key, PREFETCH_SIZE, currentMin);

			LongStream.rangeClosed(newVal - PREFETCH_SIZE + 1, newVal).forEach(prefetch::add);
		}

		/**
		 * Runs a read-then-compare-and-put loop until a transaction commits, the retry count is
		 * reached or the wall-clock deadline passes. Each etcd call has its own short timeout
		 * inside the overall deadline.
		 */
		private long increase(ByteSequence key, long count, long minimum) {
			long timeout = System.currentTimeMillis() + TRANSACTION_TIMEOUT_IN_MS;

			int retries = 0;
			Exception failure = null;
			while (retries < TRANSACTION_MAX_RETRIES && System.currentTimeMillis() < timeout) {
				try {
					// retrieving current value
					GetResponse getResponse = kvClient.get(this.key).get(OPERATION_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
					// A missing key reads as value 0 and version 0; in etcd a version-0 compare
					// holds only while the key still does not exist, so creation is also guarded.
					long current = 0;
					long version = 0;
					if (!getResponse.getKvs().isEmpty()) {
						current = Long.parseLong(getResponse.getKvs().get(0).getValue().toString(StandardCharsets.UTF_8));
						version = getResponse.getKvs().get(0).getVersion();
					}
					// When the stored value is already above the minimum it wins, for example
					// current 700 and minimum 500 with count 100 give 800.
					long increased = Math.max(current, minimum) + count;
					ByteSequence increasedBytes = ByteSequence.from(String.valueOf(increased), StandardCharsets.UTF_8);
					// making OCC transaction
					TxnResponse txResponse = kvClient.txn()
							.If(new Cmp(key, Cmp.Op.EQUAL, CmpTarget.version(version)))
							.Then(Op.put(key, increasedBytes, PutOption.DEFAULT))
							.commit()
							.get(OPERATION_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);

					// handling OCC result
					if (txResponse.isSucceeded()) {
						// A transaction that does not commit means another writer changed the key
						// since the read; the loop counts a retry and rereads at once, with no
						// delay.
						return increased;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SequencePersistenceException(e);
				} catch (RejectedExecutionException | ExecutionException | TimeoutException e) {
					// A rejected, failed or timed-out etcd call waits before the next attempt.
					failure = e;
					try {
						Thread.sleep(TRANSACTION_RETRY_DELAY_IN_MS);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						throw new SequencePersistenceException(e1);
					}
				}
				retries++;
			}

			// set message depending on if the increase has failed from timeout or max
			// retries
			String message = "Failed due to unkown reason";
			// The retry count is checked first, so when both limits are hit together the message
			// reports max retries.
			if (retries >= TRANSACTION_MAX_RETRIES) {
				message = "Failed due to max retries";
			} else if (System.currentTimeMillis() >= timeout) {
				message = "Failed due to timeout";
			}

			throw new SequencePersistenceException(message, failure);

		}

		/**
		 * Refills until at least n values are queued. For example, with an empty queue, n of 250
		 * and a prefetch size of 100, three blocks give 300 queued values, 250 are taken and 50
		 * stay for later calls. Only the first value is returned and the caller owns the whole
		 * run, which is consecutive only when it falls inside one reserved block. With n of 0 the
		 * array is empty and indexing it throws, which is rethrown as
		 * SequencePersistenceException.
		 */
		public long nextN(int n) {
			try {
				synchronized (prefetch) {
					while (prefetch.size() < n) {
						prefetchUnlocked();
					}

					long[] retValue = IntStream.range(0, n).mapToLong(i -> prefetch.poll()).toArray();
					long lastElement = retValue[retValue.length - 1];
					if (lastElement > MINIMUM_SEQUENCE.get()) {
						MINIMUM_SEQUENCE.set(lastElement);
					}
					long firstElement = retValue[0];
					lastVal.set(lastElement);
					return firstElement;
				}
			} catch (Exception e) {
				throw new SequencePersistenceException(e);
			}
		}

		/**
		 * Reports the process-wide minimum whenever it is positive, so this value can come from
		 * another sequence. Otherwise it reports the last value this wrapper served, seeded from
		 * etcd when the wrapper was created.
		 */
		public long cur() {
			if (MINIMUM_SEQUENCE.get() > 0) {
				return MINIMUM_SEQUENCE.get();
			}
			return lastVal.get();
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(EtcdSequenceStore.class);
	private static final Set<StoreCapability> CAPS = EnumSet.of(StoreCapability.DURABLE,
			StoreCapability.PARTITION_TOLERANT, StoreCapability.DISTRIBUTED);

	/**
	 * System properties take precedence and the optional file only supplies keys they lack. A
	 * missing or unparsable file leaves system properties alone, and a parse error is only logged.
	 */
	private static Config loadConfig() {
		Config systemProperties = ConfigFactory.systemProperties();

		try {
			File customConfigFile = new File("/etc/bm/etcd-sequence.conf");
			if (!customConfigFile.exists()) {
				return systemProperties;
			}
			return systemProperties.withFallback(ConfigFactory.parseFile(customConfigFile));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return systemProperties;
		}
	}

	private static final Config conf = loadConfig();

	private static final String ROOT_NODE = "sequences";
	private static final String ROOT = ROOT_NODE + "/";

	/**
	 * Cache entries expire ten minutes after last access, and any values still queued are dropped
	 * with them. The next call for that name builds a new wrapper that reserves a fresh block from
	 * etcd.
	 */
	private static final Cache<String, WithPrefetch> locks = Caffeine.newBuilder().expireAfterAccess(Duration.ofMinutes(10))
			.build();

	/**
	 * Starts at 0 and, apart from setMinimumValue, only grows through next and nextN.
	 */
	private static final AtomicLong MINIMUM_SEQUENCE = new AtomicLong(0);

	public EtcdSequenceStore() {
	}

	@Override
	public long nextVal(String name) {
		return distributedLong(name).next();
	}

	@Override
	public long nextVals(String name, int range) {
		return distributedLong(name).nextN(range);
	}

	@Override
	public long curVal(String name) {
		return distributedLong(name).cur();
	}

	@Override
	public void setMinimumValue(long minimum) {
		// The value is stored as given and can also lower the minimum. It takes effect on the next
		// block reservation of each sequence, not on values already queued.
		EtcdSequenceStore.MINIMUM_SEQUENCE.set(minimum);
	}

	private long safeCurVal(ByteSequence key) {
		try {
			// A missing key reads as 0. The wait has no timeout, unlike the calls inside increase.
			GetResponse response = EtcdClient.client().getKVClient().get(key).get();
			if (response.getKvs().isEmpty()) {
				return 0;
			}
			return Long.parseLong(response.getKvs().get(0).getValue().toString(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SequencePersistenceException(e);
		} catch (Exception e) {
			throw new SequencePersistenceException(e);
		}
	}

	private static void rejectEventLoop() {
		// Every store operation waits on etcd futures, which would stall an event loop, so callers
		// on one get a ServerFault.
		if (VertxPlatform.isInEventLoopThread()) {
			throw new ServerFault("NO: can't execute this in an eventloop");
		}
	}

	/**
	 * Returns the cached {@link WithPrefetch} for the given sequence name, creating
	 * it if needed.
	 */
	private WithPrefetch distributedLong(String name) {
		rejectEventLoop();
		// The loader runs only on a cache miss, so the blocking seed read of the current value
		// happens once per name until the entry expires.
		return locks.get(name, n -> {
			ByteSequence keyBytes = computeKeyFromSeq(name);

			KV kvClient = EtcdClient.client().getKVClient();
			return new WithPrefetch(kvClient, keyBytes, new ConcurrentLinkedQueue<>(), new AtomicLong(safeCurVal(keyBytes)));
		});
	}

	@Override
	public void drop(String name) {
		rejectEventLoop();
		try {
			// Only the etcd key is removed, and the delete result is not awaited. A cached wrapper
			// for the name keeps its queued values until its entry expires.
			EtcdClient.client().getKVClient().delete(computeKeyFromSeq(name));
			logger.debug("Sequence {} dropped.", name);
		} catch (Exception e) {
			throw new SequencePersistenceException(e);
		}
	}

	@Override
	public Set<StoreCapability> capabilities() {
		return CAPS;
	}

	@Override
	public List<Seq> activeSequences() {
		rejectEventLoop();
		ByteSequence bytePrefix = ByteSequence.from(ROOT, StandardCharsets.UTF_8);
		GetOption option = GetOption.builder().isPrefix(true).build();
		// The prefix get returns every key under the sequences root together with its current
		// value.
		CompletableFuture<GetResponse> responseFuture = EtcdClient.client().getKVClient().get(bytePrefix, option);

		GetResponse response;
		try {
			response = responseFuture.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SequencePersistenceException(e);
		} catch (ExecutionException e) {
			throw new SequencePersistenceException(e);
		}

		if (response.getKvs().isEmpty()) {
			return List.of();
		}

		List<Seq> sequences = new ArrayList<>();
		for (KeyValue keyVal : response.getKvs()) {
			// The root prefix is stripped to recover the name, so key "sequences/orders" holding
			// "42" becomes Seq("orders", 42). A value that is not a decimal long throws
			// NumberFormatException here.
			sequences
					.add(new Seq(keyVal.getKey().toString(StandardCharsets.UTF_8).replace(ROOT, ""), Long.parseLong(keyVal.getValue().toString(StandardCharsets.UTF_8))));
		}

		return sequences;
	}

	private ByteSequence computeKeyFromSeq(String name) {
		return ByteSequence.from(ROOT + name, StandardCharsets.UTF_8);
	}
}
