/*
 * Serves values whose lookups run on an executor, returning a key's last successful result while
 * it is at most MAX_AGE old and null otherwise. Each get may start one background query per key,
 * no sooner than REFRESH after the previous request, and all map access plus the completion
 * callback synchronize on the cache instance. Times are numbers the caller supplies.
 */
package com.calvelin.core.api.display;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

/** Caps concurrent lookups and keeps recent successful values briefly readable. */
public final class DisplayLookupCache<T> {
    /**
     * Maximum tracked keys; when still full after pruning, a new key gets null and no query.
     */
    private static final int LIMIT = 1_024;
    private static final long REFRESH = 1_000L;
    private static final long MAX_AGE = 3_000L;
    private final Map<String, Entry<T>> entries = new LinkedHashMap<>();

    private static final class Entry<T> {
        T value;
        long completedAt;
        long requestedAt;
        boolean running;
    }

    public synchronized T get(final String key, final long now, final Executor executor, final Supplier<T> query) {
        Entry<T> entry = entries.get(key);
        if (entry == null) {
            // Pruning runs only when a new key arrives: idle entries whose last success is older
            // than MAX_AGE are dropped.
            entries.entrySet().removeIf(e -> !e.getValue().running && now - e.getValue().completedAt > MAX_AGE);
            if (entries.size() >= LIMIT) return null;
            entry = new Entry<>();
            entries.put(key, entry);
        }
        // requestedAt 0 marks a never-requested entry; after a request at 2000, a call at 2999
        // waits and one at 3000 queries again.
        if (!entry.running && (entry.requestedAt == 0L || now - entry.requestedAt >= REFRESH)) {
            entry.running = true;
            // Clamped to 1 so a request at time 0 is not mistaken for the never-requested
            // sentinel.
            entry.requestedAt = Math.max(1L, now);
            final Entry<T> captured = entry;
            try {
                CompletableFuture.supplyAsync(query, executor).whenComplete((value, error) -> {
                    synchronized (this) {
                        captured.running = false;
                        if (error == null) {
                            captured.value = value;
                            // Stamped with the request time, not the finish time, so age counts
                            // from when the query began.
                            captured.completedAt = now;
                        }
                    }
                });
            } catch (final RejectedExecutionException unavailable) {
                // A refused task frees the entry so a call after REFRESH can retry.
                captured.running = false;
            }
        }
        // A new entry has completedAt 0 and a null value, so early calls return null until a query
        // succeeds.
        return now - entry.completedAt <= MAX_AGE ? entry.value : null;
    }

    public synchronized void clear() { entries.clear(); }
}
