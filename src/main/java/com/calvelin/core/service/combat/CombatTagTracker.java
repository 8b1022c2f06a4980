/*
 * Keeps one shared map from player id to a System.nanoTime deadline. onDamage writes it through
 * tag, onDeath and onQuit clear it through untag, and the repeating expire task removes deadlines
 * that have passed. Tags only expire on their own after start has been called, and close cancels
 * that task and ends all remaining tags. Every tag fires an enter or refresh event, and every
 * removal fires one exit event with its reason.
 */
package com.calvelin.core.service.combat;

import com.calvelin.core.api.combat.CombatStateService;
import com.calvelin.core.api.combat.CombatTagEnterEvent;
import com.calvelin.core.api.combat.CombatTagExitEvent;
import com.calvelin.core.api.combat.CombatTagRefreshEvent;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tags players who fight each other: a player hit by another player, directly or by a projectile,
 * is tagged, and so is the attacker. The tag lasts a fixed time from the last hit and ends early on
 * death, logout or plugin disable; each change fires its combat event.
 */
public final class CombatTagTracker implements CombatStateService, Listener, AutoCloseable {

    /**
     * Expiry is checked every quarter second.
     */
    private static final long CHECK_PERIOD_TICKS = 5L;

    private final PlatformScheduler scheduler;
    private final Duration duration;
    /**
     * The deadlines use nanoTime, so changes to the wall clock do not shorten or extend tags.
     * ConcurrentHashMap lets expire remove entries while it iterates with forEach.
     */
    private final Map<UUID, Long> expiresAtNanos = new ConcurrentHashMap<>();
    /**
     * Null until start runs, which close checks for.
     */
    private TaskHandle expiryTask;

    public CombatTagTracker(final @NotNull PlatformScheduler scheduler, final @NotNull Duration duration) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.duration = Objects.requireNonNull(duration, "duration");
    }

    /**
     * Starts ending expired tags.
     */
    public void start() {
        // Five ticks is a quarter second at the standard 20 ticks per second, so a tag can outlive
        // its deadline by up to that long.
        this.expiryTask = this.scheduler.runRepeating(this::expire, CHECK_PERIOD_TICKS, CHECK_PERIOD_TICKS);
    }

    @Override
    public boolean isTagged(final @NotNull UUID playerId) {
        // Tagged exactly when the remaining time is above zero.
        return !this.remaining(playerId).isZero();
    }

    @Override
    public @NotNull Duration remaining(final @NotNull UUID playerId) {
        final Long expiresAt = this.expiresAtNanos.get(playerId);
        // For example, a deadline two seconds ahead gives PT2S. A deadline already past but not
        // yet removed by expire gives zero, so isTagged is false for the up to quarter second
        // before the entry goes.
        return expiresAt == null ? Duration.ZERO : Duration.ofNanos(Math.max(0L, expiresAt - System.nanoTime()));
    }

    @EventHandler
    public void onDamage(final @NotNull EntityDamageByEntityEvent event) {
        final Player attacker = attacker(event.getDamager());
        // Ignores cancelled hits, victims that are not players, damagers that are neither players
        // nor player-shot projectiles, and players hitting themselves, for example with their own
        // arrow.
        if (event.isCancelled() || !(event.getEntity() instanceof final Player victim) || attacker == null
                || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        // Both sides are tagged, each with the other as opponent, and each tag restarts the full
        // duration from this hit.
        this.tag(victim.getUniqueId(), attacker.getUniqueId());
        this.tag(attacker.getUniqueId(), victim.getUniqueId());
    }

    @EventHandler
    public void onDeath(final @NotNull PlayerDeathEvent event) {
        this.untag(event.getEntity().getUniqueId(), CombatTagExitEvent.Reason.DEATH);
    }

    @EventHandler
    public void onQuit(final @NotNull PlayerQuitEvent event) {
        this.untag(event.getPlayer().getUniqueId(), CombatTagExitEvent.Reason.LOGOUT);
    }

    /**
     * Stops checking and ends every tag with the plugin-disable reason.
     */
    @Override
    public void close() {
        if (this.expiryTask != null) {
            this.expiryTask.cancel();
        }
        // Works on a snapshot of the ids and fires a PLUGIN_DISABLE exit for each tag still held.
        List.copyOf(this.expiresAtNanos.keySet())
                .forEach(player -> this.untag(player, CombatTagExitEvent.Reason.PLUGIN_DISABLE));
    }

    private void tag(final UUID player, final UUID opponent) {
        // Checked before the new deadline is written: a live tag gives a refresh event, while an
        // absent or already-expired one gives an enter event.
        final boolean refreshed = this.isTagged(player);
        this.expiresAtNanos.put(player, System.nanoTime() + this.duration.toNanos());
        // The events are fired through the plugin manager on the thread handling the hit.
        Bukkit.getPluginManager().callEvent(refreshed
                ? new CombatTagRefreshEvent(player, opponent, this.duration)
                : new CombatTagEnterEvent(player, opponent, this.duration));
    }

    private void untag(final UUID player, final CombatTagExitEvent.Reason reason) {
        // Only a removal that finds an entry fires an exit, so a death followed by a quit fires
        // one exit, not two.
        if (this.expiresAtNanos.remove(player) != null) {
            Bukkit.getPluginManager().callEvent(new CombatTagExitEvent(player, reason));
        }
    }

    private void expire() {
        final long now = System.nanoTime();
        this.expiresAtNanos.forEach((player, expiresAt) -> {
            // Compares the difference with zero rather than the raw values, which stays correct if
            // nanoTime wraps around.
            if (expiresAt - now <= 0L) {
                this.untag(player, CombatTagExitEvent.Reason.EXPIRED);
            }
        });
    }

    /**
     * Returns the player who hit, directly or by shooting the projectile; any other damager or
     * shooter gives null.
     */
    private static @Nullable Player attacker(final Entity damager) {
        if (damager instanceof final Player player) {
            return player;
        }
        return damager instanceof final Projectile projectile && projectile.getShooter() instanceof final Player shooter
                ? shooter : null;
    }
}
