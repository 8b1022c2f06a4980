package com.calvelin.core.central.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result of a single Central REST call. Classifies outcomes so callers can
 * react without scattering HTTP status-code knowledge across the module.
 */
public sealed interface ApiResult<T> {

    /** Returns true when the failure is transient and the call may be retried. */
    default boolean retryable() {
        // Only Retryable and NetworkError count as transient. AuthFailure and ClientError are
        // permanent, so a new variant has to be added here if callers should retry it.
        return this instanceof Retryable<T> || this instanceof NetworkError<T>;
    }

    /** Returns true for 2xx. */
    default boolean ok() {
        // A Success whose body is null still counts as ok.
        return this instanceof Success<T>;
    }

    /** 2xx response. {@code body} is null when Central returned no JSON body. */
    record Success<T>(int statusCode, @Nullable T body) implements ApiResult<T> {
    }

    /** 401 / 403 / 404 — rejected API key. Permanent: stop retrying. */
    record AuthFailure<T>(int statusCode, @NotNull String message) implements ApiResult<T> {
    }

    /** 400 / 422, or a request that could not be built. Permanent: stop retrying. */
    record ClientError<T>(int statusCode, @NotNull String message) implements ApiResult<T> {
    }

    /** Any other non-2xx status — caller may retry. */
    record Retryable<T>(int statusCode, @NotNull String message) implements ApiResult<T> {
    }

    /** Connection-level failure. Retryable. */
    record NetworkError<T>(@NotNull String message) implements ApiResult<T> {
    }

    /**
     * These factories infer T from the target type, so call sites can write ApiResult.client(...)
     * where an ApiResult<Void> is expected.
     */
    static <T> @NotNull ApiResult<T> success(final int code, final @Nullable T body) {
        return new Success<>(code, body);
    }

    static <T> @NotNull ApiResult<T> auth(final int code, final @NotNull String msg) {
        return new AuthFailure<>(code, msg);
    }

    static <T> @NotNull ApiResult<T> client(final int code, final @NotNull String msg) {
        return new ClientError<>(code, msg);
    }

    static <T> @NotNull ApiResult<T> retry(final int code, final @NotNull String msg) {
        return new Retryable<>(code, msg);
    }

    static <T> @NotNull ApiResult<T> network(final @NotNull String msg) {
        return new NetworkError<>(msg);
    }
}
