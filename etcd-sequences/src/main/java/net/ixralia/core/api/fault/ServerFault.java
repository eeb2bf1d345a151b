/*
 * Unchecked exception carrying only a message; the store test expects it on event-loop calls.
 */
package net.ixralia.core.api.fault;

public class ServerFault extends RuntimeException {

	public ServerFault(String message) {
		super(message);
	}
}
