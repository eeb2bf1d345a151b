/*
 * Names its product type and builds one instance for a context.
 */
package net.ixralia.repository.provider;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.rest.BmContext;

public interface IStandaloneFactory<T> {

	Class<T> factoryClass();

	T instance(BmContext context) throws ServerFault;
}
