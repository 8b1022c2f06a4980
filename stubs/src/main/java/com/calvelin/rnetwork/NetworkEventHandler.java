/*
 * Stand-in: part of the small working replacement of the maker's com.calvelin.rnetwork library.
 */
package com.calvelin.rnetwork;

import java.util.concurrent.CompletableFuture;

/** Handles network events of one module and type. */
@FunctionalInterface
public interface NetworkEventHandler {

    CompletableFuture<?> handle(NetworkEventEnvelope envelope);
}
