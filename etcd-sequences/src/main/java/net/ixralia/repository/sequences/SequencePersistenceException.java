/*
 * Unchecked sequence storage failure; the store test expects it when nextVals is asked for a range
 * of zero.
 */
package net.ixralia.repository.sequences;

public class SequencePersistenceException extends RuntimeException {

	public SequencePersistenceException(String message) {
		super(message);
	}

	public SequencePersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public SequencePersistenceException(Throwable cause) {
		super(cause);
	}
}
