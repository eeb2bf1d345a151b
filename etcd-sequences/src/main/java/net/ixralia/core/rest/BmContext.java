/*
 * Empty type handed to standalone factories; the store test passes null.
 */
package net.ixralia.core.rest;

public interface BmContext {
}
