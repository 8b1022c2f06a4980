package com.calvelin.core.api;

import java.time.LocalDateTime;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Stable, provider-neutral snapshot of the shared player identity orchestrated by RCore.
 *
 * <p>This record purposely exposes only identity fields that are guaranteed to be independent from
 * persistence implementation details. All optional provider-specific profile information remains in
 * provider-owned storage and can be associated through {@link #uniqueId()}.</p>
 *
 * @param uniqueId   immutable Bukkit player unique identifier, never {@code null}
 * @param playerName last known player name captured during synchronization, never {@code null}
 * @param firstSeen  timestamp when RCore first synchronized the player, never {@code null}
 * @param lastSeen   timestamp when RCore most recently synchronized the player, never {@code null}
 */
public record CorePlayerSnapshot(
        @NotNull UUID uniqueId,
        @NotNull String playerName,
        @NotNull LocalDateTime firstSeen,
        @NotNull LocalDateTime lastSeen) {
}
