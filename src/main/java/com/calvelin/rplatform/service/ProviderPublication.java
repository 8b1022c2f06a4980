package com.calvelin.rplatform.service;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Publishes optional provider changes with writer exclusion and a monotonic version.
 */
public final class ProviderPublication<T> {
    /**
     * Starts empty at generation 0; volatile lets snapshot() read without the lock while writers
     * stay synchronized.
     */
    private volatile Snapshot<T> snapshot = new Snapshot<>(Optional.empty(), 0L);

    /** Publishes a non-null provider and increments the generation when it changes. */
    public synchronized @NotNull Snapshot<T> publish(final @NotNull T provider) {
        final T nonNullProvider = Objects.requireNonNull(provider, "provider");
        final Snapshot<T> current = snapshot;
        // Identity, not equals: republishing the same instance keeps the generation, while an
        // equal but distinct instance bumps it.
        if (current.provider().orElse(null) == nonNullProvider) {
            return current;
        }
        // The generation counts only real changes, e.g. publish A gives 1, publish A again stays
        // 1, withdraw A gives 2.
        final Snapshot<T> updated = new Snapshot<>(Optional.of(nonNullProvider), current.generation() + 1L);
        snapshot = updated;
        return updated;
    }

    /** Withdraws only the supplied provider instance and increments the generation. */
    public synchronized @NotNull Snapshot<T> withdraw(final @NotNull T provider) {
        final T nonNullProvider = Objects.requireNonNull(provider, "provider");
        final Snapshot<T> current = snapshot;
        // Withdrawing a provider that is not current leaves state and generation untouched.
        if (current.provider().orElse(null) != nonNullProvider) {
            return current;
        }
        final Snapshot<T> updated = new Snapshot<>(Optional.empty(), current.generation() + 1L);
        snapshot = updated;
        return updated;
    }

    /** Clears the current provider, if any, and increments the generation. */
    public synchronized @NotNull Snapshot<T> clear() {
        final Snapshot<T> current = snapshot;
        // Clearing an already empty publication does not bump the generation.
        if (current.provider().isEmpty()) {
            return current;
        }
        final Snapshot<T> updated = new Snapshot<>(Optional.empty(), current.generation() + 1L);
        snapshot = updated;
        return updated;
    }

    /** Returns the current provider and generation as reader-visible values. */
    public @NotNull Snapshot<T> snapshot() {
        return snapshot;
    }

    /** Immutable provider-publication snapshot. */
    public record Snapshot<T>(@NotNull Optional<T> provider, long generation) {
        /** Creates a validated snapshot. */
        public Snapshot {
            Objects.requireNonNull(provider, "provider");
            // A generation incremented past Long.MAX_VALUE wraps negative and is rejected here.
            if (generation < 0L) {
                throw new IllegalArgumentException("generation must not be negative");
            }
        }
    }
}
