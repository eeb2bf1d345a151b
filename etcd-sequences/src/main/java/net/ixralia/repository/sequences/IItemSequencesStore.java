/*
 * Sequence store subtype with no members of its own; factories name it as their product.
 */
package net.ixralia.repository.sequences;

public interface IItemSequencesStore extends ISequenceStore {
}
