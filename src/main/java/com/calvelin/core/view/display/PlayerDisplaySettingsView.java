/*
 * The top-level HUD settings page. The channel buttons open channel settings with data scoped
 * through d.at(channel, ""). Pause and hide flip service state and then refresh on the player's
 * entity scheduler. Reset and balanced rewrite preferences through menus. The status line joins
 * both channels' states. Without loaded preferences only the loading controls are drawn.
 */
package com.calvelin.core.view.display;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Displays global player HUD settings.
 */
public final class PlayerDisplaySettingsView extends HudView {

    /**
     * Creates the view.
     *
     * @param menus menu services
     */
    public PlayerDisplaySettingsView(final DisplayMenus menus) {
        super(menus);
    }

    /** Renders the global settings. */
    @Override
    protected void onRender(final RenderContext ctx, final Player p) {
        final DisplayPreferences prefs = this.menus.preferences(ctx);
        this.loading(ctx);
        if (prefs == null) return;
        final var d = DisplayMenus.data(ctx);
        // Lore shows each channel's current mode.
        this.button(ctx, 20, Material.PAINTING, "scoreboards", prefs.channel(DisplayChannel.SCOREBOARD).mode(),
                c -> this.menus.navigate(c, DisplayChannelSettingsView.class, d.at(DisplayChannel.SCOREBOARD, "")));
        this.button(ctx, 24, Material.BEACON, "bossbars", prefs.channel(DisplayChannel.BOSSBAR).mode(),
                c -> this.menus.navigate(c, DisplayChannelSettingsView.class, d.at(DisplayChannel.BOSSBAR, "")));
        // Reads the live paused state at click time, not the rendered one, so the toggle always
        // inverts the actual state.
        this.button(ctx, 29, Material.CLOCK, "pause", this.menus.service.paused(d.player), c -> {
            this.menus.service.pause(d.player, !this.menus.service.paused(d.player));
            // The refresh runs later on the entity scheduler, so it first checks that the context
            // is still active and the player still online.
            this.menus.scheduler.runAtEntity(p, () -> {
                if (c.isActive() && p.isOnline()) this.menus.refresh(c);
            });
        });
        this.button(ctx, 31, Material.ENDER_EYE, "hide", this.menus.service.hidden(d.player), c -> {
            this.menus.service.hide(d.player, !this.menus.service.hidden(d.player));
            this.menus.scheduler.runAtEntity(p, () -> {
                if (c.isActive() && p.isOnline()) this.menus.refresh(c);
            });
        });
        this.button(ctx, 33, Material.BARRIER, "reset", null, c -> this.menus.reset(c, prefs, "all"));
        // Each registered provider's enabled flag is reset to its descriptor default, read from
        // current; every channel is then replaced by Channel.defaults().
        this.button(ctx, 40, Material.COMPASS, "balanced", null, c -> this.menus.save(c, prefs.revision(), current -> {
            var defaults = current;
            for (final DisplayProvider.Descriptor descriptor : this.menus.service.providers())
                defaults = defaults.withProvider(descriptor.id(), current.provider(descriptor).enabled(descriptor.defaultEnabled()));
            for (final var channel : DisplayChannel.values()) defaults = defaults.withChannel(channel, value -> DisplayPreferences.Channel.defaults());
            return defaults;
        }));
        // Looks up the SCOREBOARD and BOSSBAR entries of the service's status map and joins them
        // as "scoreboard / bossbar".
        this.button(ctx, 47, Material.BOOK, "status",
                this.menus.status(p, this.menus.service.status(d.player).get(DisplayChannel.SCOREBOARD)).append(Component.text(" / "))
                        .append(this.menus.status(p, this.menus.service.status(d.player).get(DisplayChannel.BOSSBAR))),
                c -> this.menus.refresh(c));
        // Closes the inventory without navigating anywhere.
        this.button(ctx, 53, Material.OAK_DOOR, "close", null, c -> c.closeForPlayer());
    }

}
