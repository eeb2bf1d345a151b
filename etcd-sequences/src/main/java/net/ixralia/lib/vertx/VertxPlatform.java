/*
 * Reports whether the calling thread is a Vert.x event-loop thread.
 */
package net.ixralia.lib.vertx;

import io.vertx.core.Context;

public class VertxPlatform {

	private VertxPlatform() {
	}

	public static boolean isInEventLoopThread() {
		return Context.isOnEventLoopThread();
	}
}
