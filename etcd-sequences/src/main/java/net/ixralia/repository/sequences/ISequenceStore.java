/*
 * Contract for named counters: taking the next value or a range, reading the current value,
 * raising a floor, dropping, and listing stored values and capabilities.
 */
package net.ixralia.repository.sequences;

import java.util.List;
import java.util.Set;

public interface ISequenceStore {

	enum StoreCapability {
		DURABLE, PARTITION_TOLERANT, DISTRIBUTED
	}

	record Seq(String name, long value) {
	}

	long nextVal(String name);

	long nextVals(String name, int range);

	long curVal(String name);

	void setMinimumValue(long minimum);

	void drop(String name);

	Set<StoreCapability> capabilities();

	List<Seq> activeSequences();
}
