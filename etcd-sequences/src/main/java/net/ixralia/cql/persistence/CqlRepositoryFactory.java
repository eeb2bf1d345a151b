/*
 * Abstract generic type that declares no members.
 */
package net.ixralia.cql.persistence;

public abstract class CqlRepositoryFactory<T> {
}
