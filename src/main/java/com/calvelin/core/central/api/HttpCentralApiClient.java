/*
 * Sends each Central call as an HTTP POST and reports the outcome as an ApiResult. The endpoint
 * methods hand their bodies to postJson (Jackson encoding), postEmpty (no body) or, for vanilla
 * statistics, straight to postRawBytes. postRawBytes checks for an API key, builds the request
 * against the config's base URL and sends it asynchronously. classify then maps the status code to
 * Success, AuthFailure, ClientError or Retryable, while transport exceptions become NetworkError.
 * The only state is the config, HttpClient and ObjectMapper fixed in the constructor and shared by
 * every call.
 */
package com.calvelin.core.central.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvelin.core.central.api.dto.ConnectRequest;
import com.calvelin.core.central.api.dto.HeartbeatRequest;
import com.calvelin.core.central.api.dto.ShutdownRequest;
import com.calvelin.core.central.api.dto.WakeupRequest;
import com.calvelin.core.central.config.CentralConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default {@link CentralApiClient} backed by {@link HttpClient}. JSON encoded
 * via Jackson. The client is stateless apart from the {@link CentralConfig}
 * captured at construction.
 */
public final class HttpCentralApiClient implements CentralApiClient {

    private final HttpClient http;
    private final ObjectMapper mapper;
    private final CentralConfig config;

    /**
     * Constructs a client bound to a config snapshot.
     *
     * @param config target Central settings; the API key is captured at
     *               construction and never logged.
     */
    public HttpCentralApiClient(final @NotNull CentralConfig config) {
        this.config = config;
        // Redirects are not followed, so a 3xx from Central reaches classify and comes back as
        // Retryable rather than being re-sent to another location.
        this.http = HttpClient.newBuilder()
                .connectTimeout(config.connectTimeout())
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_2)
                .build();
        // NON_NULL drops null fields from every encoded body, so HeartbeatRequest.of, which leaves
        // playerList null, sends no playerList key at all.
        this.mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public @NotNull CompletableFuture<ApiResult<Void>> connect(final @NotNull ConnectRequest body) {
        return postJson("/api/server-data/connect", body);
    }

    @Override
    public @NotNull CompletableFuture<ApiResult<Void>> heartbeat(final @NotNull HeartbeatRequest body) {
        return postJson("/api/server-data/heartbeat", body);
    }

    @Override
    public @NotNull CompletableFuture<ApiResult<Void>> disconnect() {
        return postEmpty("/api/server-data/disconnect");
    }

    @Override
    public @NotNull CompletableFuture<ApiResult<Void>> wakeup(final @NotNull WakeupRequest body) {
        return postJson("/api/server-data/wakeup", body);
    }

    @Override
    public @NotNull CompletableFuture<ApiResult<Void>> shutdown(final @NotNull ShutdownRequest body) {
        return postJson("/api/server-data/shutdown", body);
    }

    @Override
    public @NotNull CompletableFuture<ApiResult<Void>> submitVanillaStatistics(final @NotNull byte[] jsonBody) {
        return postRawBytes("/api/v1/statistics/vanilla", jsonBody);
    }

    @Override
    public void close() {
        // Nothing to release.
    }

    private @NotNull CompletableFuture<ApiResult<Void>> postJson(final @NotNull String path,
                                                                  final @NotNull Object body) {
        final byte[] payload;
        try {
            // Encoding failures never reach the network: the future completes at once with
            // ClientError status 0, which is not retryable.
            payload = mapper.writeValueAsBytes(body);
        } catch (JsonProcessingException ex) {
            return CompletableFuture.completedFuture(
                    ApiResult.client(0, "json encode failed: " + ex.getMessage()));
        }
        return postRawBytes(path, payload);
    }

    private @NotNull CompletableFuture<ApiResult<Void>> postEmpty(final @NotNull String path) {
        // A zero-length body makes postRawBytes skip the Content-Type header.
        return postRawBytes(path, new byte[0]);
    }

    private @NotNull CompletableFuture<ApiResult<Void>> postRawBytes(final @NotNull String path,
                                                                      final byte @NotNull[] body) {
        // A missing key yields ClientError status 0 without sending anything, and since
        // ClientError is not retryable, callers stop instead of looping; CentralConfig already
        // turns a blank key into null.
        if (config.apiKey() == null || config.apiKey().isBlank()) {
            return CompletableFuture.completedFuture(ApiResult.client(0, "central.apiKey not configured"));
        }

        final URI uri = config.url(path);
        final HttpRequest.Builder req = HttpRequest.newBuilder(uri)
                .timeout(config.requestTimeout())
                .header("X-API-Key", config.apiKey())
                .header("Accept", "application/json");
        // Content-Type is set only when a body exists, so disconnect posts zero bytes with just
        // the X-API-Key and Accept headers.
        if (body.length > 0) {
            req.header("Content-Type", "application/json");
        }
        req.POST(HttpRequest.BodyPublishers.ofByteArray(body));

        // HttpClient completes normally for any status, including 4xx and 5xx, so every HTTP
        // answer goes through classify and only transport failures reach exceptionally.
        return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(resp -> classify(resp.statusCode(), resp.body()))
                .exceptionally(ex -> {
                    // Failures can arrive wrapped in CompletionException; unwrapping exposes the
                    // real cause, and IOException subclasses get their class name prefixed, e.g.
                    // "HttpConnectTimeoutException: ..." for a connect timeout.
                    final Throwable cause = ex instanceof CompletionException
                            ? ex.getCause()
                            : ex;
                    return ApiResult.<Void>network(
                            cause instanceof IOException
                                    ? cause.getClass().getSimpleName() + ": " + cause.getMessage()
                                    : cause.getMessage());
                });
    }

    /**
     * The response body is discarded on success, so Success always carries null. Example: 204
     * gives Success, 404 gives AuthFailure, 422 gives ClientError, and 429, 503 or any 3xx fall
     * through to Retryable.
     */
    private static @NotNull ApiResult<Void> classify(final int code, final @Nullable String body) {
        if (code >= 200 && code < 300) return ApiResult.success(code, null);
        // A null or blank body becomes "<empty>", and longer bodies are cut to 256 characters for
        // the message.
        final String snippet = body == null || body.isBlank() ? "<empty>" : truncate(body, 256);
        if (code == 401 || code == 403 || code == 404) {
            return ApiResult.auth(code, snippet);
        }
        if (code == 400 || code == 422) {
            return ApiResult.client(code, snippet);
        }
        return ApiResult.retry(code, snippet);
    }

    private static @NotNull String truncate(final @NotNull String s, final int max) {
        // A 300-character body keeps its first 256 chars plus "…", giving 257 chars; lengths count
        // UTF-16 units, not code points.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
