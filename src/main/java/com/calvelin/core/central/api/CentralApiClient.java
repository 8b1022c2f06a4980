package com.calvelin.core.central.api;

import com.calvelin.core.central.api.dto.ConnectRequest;
import com.calvelin.core.central.api.dto.HeartbeatRequest;
import com.calvelin.core.central.api.dto.ShutdownRequest;
import com.calvelin.core.central.api.dto.WakeupRequest;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Async Raindrop Central REST client. Every method returns a future that
 * completes with the HTTP response classified into an {@link ApiResult}.
 * Transport-level failures surface as {@link ApiResult.NetworkError}.
 */
public interface CentralApiClient {

    /**
     * Every call resolves to ApiResult<Void>, so callers get the outcome class and status code but
     * no decoded response payload.
     */
    @NotNull
    CompletableFuture<ApiResult<Void>> connect(@NotNull ConnectRequest body);

    @NotNull
    CompletableFuture<ApiResult<Void>> heartbeat(@NotNull HeartbeatRequest body);

    /**
     * Disconnect takes no request body, unlike the other lifecycle calls.
     */
    @NotNull
    CompletableFuture<ApiResult<Void>> disconnect();

    @NotNull
    CompletableFuture<ApiResult<Void>> wakeup(@NotNull WakeupRequest body);

    @NotNull
    CompletableFuture<ApiResult<Void>> shutdown(@NotNull ShutdownRequest body);

    /** POSTs a pre-encoded JSON body to the Central vanilla statistics endpoint. */
    @NotNull
    CompletableFuture<ApiResult<Void>> submitVanillaStatistics(@NotNull byte[] jsonBody);

    /** Closes any underlying HTTP client resources. */
    void close();
}
