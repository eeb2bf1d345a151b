package net.ixralia.repository.sequences;

public class SequencePersistenceException extends RuntimeException {

	public SequencePersistenceException(String message) {
		super(message);
	}

	public SequencePersistenceException(Throwable cause) {
		super(cause);
	}
}
