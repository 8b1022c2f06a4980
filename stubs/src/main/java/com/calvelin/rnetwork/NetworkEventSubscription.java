/*
 * Stand-in: part of the small working replacement of the maker's com.calvelin.rnetwork library.
 */
package com.calvelin.rnetwork;

/** A registered handler; closing it unregisters the handler. */
@FunctionalInterface
public interface NetworkEventSubscription extends AutoCloseable {

    @Override
    void close();
}
