package net.ixralia.cql.sequences.etcd;

import net.ixralia.core.rest.BmContext;
import net.ixralia.lib.etcd.EtcdClient;
import net.ixralia.repository.sequences.IItemSequencesStore;

/**
 * Does the host's part: gets the store from its factory, then calls it for each
 * sequence name given as argument.
 */
public class SequencesExample {

	public static void main(String[] args) {
		IItemSequencesStore store = new EtcdSequenceStore.StoreFactory().instance(new BmContext() {
		});
		for (String name : args) {
			System.out.println(name + " nextVal: " + store.nextVal(name));
			// Prints the first of five values; the next nextVal comes after all five.
			System.out.println(name + " nextVals(5): " + store.nextVals(name, 5));
			System.out.println(name + " curVal: " + store.curVal(name));
		}
		store.activeSequences().forEach(System.out::println);
		// The shared client stays cached once closed, so no store call may follow in this JVM.
		EtcdClient.client().close();
	}
}
