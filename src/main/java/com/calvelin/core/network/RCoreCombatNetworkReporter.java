/*
 * Forwards combat-tag enter and refresh events to the proxy as combat hits. Each event looks up
 * the player and schedules the report on that player's entity through the platform scheduler,
 * where the service sends it.
 */
package com.calvelin.core.network;

import com.calvelin.core.api.combat.CombatTagEnterEvent;
import com.calvelin.core.api.combat.CombatTagRefreshEvent;
import com.calvelin.rplatform.scheduler.PlatformScheduler;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class RCoreCombatNetworkReporter implements Listener {
    private final PluginMessagingProxyService proxyService; private final PlatformScheduler scheduler;
    public RCoreCombatNetworkReporter(PluginMessagingProxyService proxyService, PlatformScheduler scheduler) { this.proxyService = Objects.requireNonNull(proxyService); this.scheduler = Objects.requireNonNull(scheduler); }
    @EventHandler public void onEnter(CombatTagEnterEvent event) { report(event.playerId()); }
    @EventHandler public void onRefresh(CombatTagRefreshEvent event) { report(event.playerId()); }
    /**
     * The online check is repeated inside the scheduled task because the player may leave between
     * scheduling and execution.
     */
    private void report(UUID playerUuid) { Player player = Bukkit.getPlayer(playerUuid); if (player != null) scheduler.runAtEntity(player, () -> { if (player.isOnline()) proxyService.reportCombatHit(player); }); }
}
