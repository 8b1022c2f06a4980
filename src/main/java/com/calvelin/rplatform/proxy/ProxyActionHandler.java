package com.calvelin.rplatform.proxy;

import java.util.concurrent.CompletableFuture;

/**
 * Runs the actions of one module and action id that reach this server.
 */
@FunctionalInterface
public interface ProxyActionHandler {

    CompletableFuture<ProxyActionResult> handle(ProxyActionEnvelope action);
}
