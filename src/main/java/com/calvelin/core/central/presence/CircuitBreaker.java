package com.calvelin.core.central.presence;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Thread-safe three-state circuit breaker for HTTP heartbeats.
 *
 * <pre>
 *   CLOSED      normal — every request is allowed
 *     │ N consecutive failures
 *     ▼
 *   OPEN        blocking — requests skipped until cooldown elapses
 *     │ cooldown elapsed (lazy — no timer thread)
 *     ▼
 *   HALF_OPEN   probing — exactly one probe request is allowed in flight
 *     ├─ probe succeeds → CLOSED, counter reset
 *     └─ probe fails    → OPEN, cooldown re-armed, counter kept
 * </pre>
 *
 * <p>Backed by an {@link AtomicReference} holding an immutable {@link State}
 * record, with {@code allowRequest()} and {@code recordSuccess()} /
 * {@code recordFailure()} all CAS-safe so two concurrent heartbeats can't
 * reset each other.</p>
 */
public final class CircuitBreaker {

    /** Circuit breaker mode. */
    public enum Mode { CLOSED, OPEN, HALF_OPEN }

    /** Immutable snapshot of the breaker state. */
    private record State(
            @NotNull Mode mode,
            int consecutiveFailures,
            @NotNull Instant openedAt
    ) {}

    private final int threshold;
    private final Duration cooldown;
    private final AtomicReference<State> state;

    /**
     * Constructs a circuit breaker.
     *
     * @param threshold number of consecutive failures before opening (must be ≥ 1)
     * @param cooldown  duration to wait in OPEN before allowing a HALF_OPEN probe
     */
    public CircuitBreaker(final int threshold, final @NotNull Duration cooldown) {
        if (threshold < 1) {
            throw new IllegalArgumentException("threshold must be >= 1");
        }
        this.threshold = threshold;
        this.cooldown = Objects.requireNonNull(cooldown, "cooldown cannot be null");
        // Starts CLOSED with no failures. EPOCH is only a non-null placeholder; openedAt is read
        // only while OPEN.
        this.state = new AtomicReference<>(new State(Mode.CLOSED, 0, Instant.EPOCH));
    }

    /**
     * Returns whether a request should be allowed to proceed.
     *
     * <p>CLOSED always allows. OPEN allows only after {@link #cooldown} has
     * elapsed — and when it does, it atomically transitions to HALF_OPEN so
     * only a single concurrent caller gets the probe ticket. HALF_OPEN
     * blocks (the probe is already in flight).</p>
     */
    public boolean allowRequest() {
        // Every decision below uses this one snapshot. The CAS compares by reference, not record
        // equality, so it succeeds only if no other thread has replaced this exact State.
        State current = this.state.get();
        return switch (current.mode()) {
            case CLOSED -> true;
            // Only the caller that won the OPEN→HALF_OPEN CAS sends the probe. Everyone else is
            // blocked until recordSuccess or recordFailure moves the state on.
            case HALF_OPEN -> false;
            case OPEN -> {
                // If the clock steps back, elapsed is negative, which counts as cooldown not
                // elapsed.
                Duration elapsed = Duration.between(current.openedAt(), Instant.now());
                if (elapsed.compareTo(this.cooldown) < 0) {
                    yield false;
                }
                // Attempt to claim the probe ticket. If a concurrent caller
                // already flipped us to HALF_OPEN, we simply fail the CAS.
                yield this.state.compareAndSet(
                        current,
                        new State(Mode.HALF_OPEN, current.consecutiveFailures(), current.openedAt())
                );
            }
        };
    }

    /**
     * Records a successful heartbeat. Resets to CLOSED with a zeroed counter.
     */
    public void recordSuccess() {
        // Unconditional reset — recovery from OPEN or HALF_OPEN should be
        // immediate and unambiguous.
        this.state.set(new State(Mode.CLOSED, 0, Instant.EPOCH));
    }

    /**
     * Records a failed heartbeat.
     *
     * <ul>
     *   <li>CLOSED → increments counter; opens once {@code threshold} hit.</li>
     *   <li>HALF_OPEN → immediately re-opens and re-arms the cooldown.</li>
     *   <li>OPEN → increments counter and re-arms the cooldown.</li>
     * </ul>
     */
    public void recordFailure() {
        // updateAndGet may re-run this lambda under contention, so it must stay free of side
        // effects.
        this.state.updateAndGet(prev -> {
            int nextCount = prev.consecutiveFailures() + 1;
            // A failed probe re-opens whatever the count is, ignoring the threshold.
            if (prev.mode() == Mode.HALF_OPEN) {
                // Probe failed — back to OPEN, fresh cooldown.
                return new State(Mode.OPEN, nextCount, Instant.now());
            }
            // With threshold 3, failures 1 and 2 stay CLOSED and the third opens. A failure while
            // already OPEN keeps the count at or above the threshold, so it stays OPEN with a
            // fresh openedAt.
            if (nextCount >= this.threshold) {
                return new State(Mode.OPEN, nextCount, Instant.now());
            }
            return new State(Mode.CLOSED, nextCount, prev.openedAt());
        });
    }

    /** Current mode. */
    public @NotNull Mode mode() {
        return this.state.get().mode();
    }

    /** Current consecutive failure count. */
    public int consecutiveFailures() {
        return this.state.get().consecutiveFailures();
    }

    /** Timestamp when the breaker last opened (or {@link Instant#EPOCH} if CLOSED). */
    public @NotNull Instant openedAt() {
        return this.state.get().openedAt();
    }
}
