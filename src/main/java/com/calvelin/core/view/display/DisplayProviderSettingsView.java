/*
 * Renders the settings page for one display provider, chosen by the provider id in the menu data.
 * The page has toggles for enabled, cycle membership, pinning, fallback, fixed boss bar slots and
 * per-option cycling. Each change goes through menus.save with the revision seen at render time
 * and a function that rewrites the preferences handed to it, so most toggles read their current
 * state from that argument. If preferences are not loaded, only the back and loading controls are
 * drawn. If the provider cannot be resolved, a single unavailable button replaces the page. The
 * events and options buttons navigate with the same data object.
 */
package com.calvelin.core.view.display;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Displays provider settings.
 */
public final class DisplayProviderSettingsView extends HudView {

    /**
     * Creates provider settings.
     *
     * @param menus menu services
     */
    public DisplayProviderSettingsView(final DisplayMenus menus) {
        super(menus);
    }

    /** Hides the default back button; a custom one is rendered instead. */
    @Override
    protected boolean showBackButton() {
        // Returning false suppresses the inherited back control, so the arrow in slot 45 is the
        // only back button.
        return false;
    }

    /** Renders one provider. */
    @Override
    protected void onRender(final RenderContext ctx, final Player p) {
        // Drawn before the preference and descriptor checks, so the way back stays usable while
        // loading or when the provider is unavailable.
        this.button(ctx, 45, Material.ARROW, "back", null, this::handleBack);
        final DisplayPreferences prefs = this.menus.preferences(ctx);
        // Draws the refresh control and, if nothing is cached, a loading placeholder in slot 22;
        // the result is ignored and the null check below decides whether to stop.
        this.loading(ctx);
        if (prefs == null) return;
        final var d = DisplayMenus.data(ctx);
        // A null descriptor means the provider id from the data cannot be resolved against these
        // preferences; slot 22 then offers only a refresh.
        final var descriptor = this.menus.descriptor(d.provider, prefs);
        if (descriptor == null) {
            this.button(ctx, 22, Material.BARRIER, "unavailable", d.provider, c -> this.menus.refresh(c));
            return;
        }
        // The render-time snapshot only feeds the lore values; the click handlers below recompute
        // state from the preferences passed to save.
        final DisplayPreferences.Provider setting = prefs.provider(descriptor);
        final var channel = descriptor.channel();
        ctx.slot(4, this.createItem(descriptor.icon(), this.menus.providerName(p, descriptor),
                List.of(Component.text(descriptor.id()))));
        // Negates the enabled flag read from pref, not from setting, so the toggle flips whatever
        // state the saved preferences hold.
        this.button(ctx, 10, Material.LEVER, "enabled", setting.enabled(), c -> this.menus.save(c, prefs.revision(),
                pref -> pref.withProvider(descriptor.id(), pref.provider(descriptor).enabled(!pref.provider(descriptor).enabled()))));
        // Pinning also forces the provider on, so a pinned provider is never left disabled by this
        // button.
        this.button(ctx, 12, Material.IRON_BARS, "pin", null, c -> this.menus.save(c, prefs.revision(),
                pref -> pref.withProvider(descriptor.id(), pref.provider(descriptor).enabled(true))
                        .withChannel(channel, item -> item.pin(descriptor.id()))));
        this.button(ctx, 14, Material.CLOCK, "cycle_member", setting.inCycle(), c -> this.menus.save(c, prefs.revision(),
                pref -> pref.withProvider(descriptor.id(), pref.provider(descriptor).cycle(!pref.provider(descriptor).inCycle()))));
        // Looks the provider up again by id alone at click time; if it is gone, the
        // hud.unavailable message is sent instead of starting a preview.
        this.button(ctx, 16, Material.ENDER_EYE, "preview", null, c -> {
            if (this.menus.descriptor(descriptor.id()) == null) this.menus.translations().msg("hud.unavailable").send(p);
            else this.menus.service.preview(p, descriptor.id());
        });
        // Moves by -1 and +1 through menus.move, using the render-time preferences.
        this.button(ctx, 19, Material.ARROW, "move_up", null, c -> this.menus.move(c, prefs, -1));
        this.button(ctx, 21, Material.ARROW, "move_down", null, c -> this.menus.move(c, prefs, 1));
        this.button(ctx, 23, Material.BELL, "events", null, c ->
                this.menus.navigate(c, DisplayEventSettingsView.class, d));
        // Sets this channel's fallback to PROVIDER mode pointing at this provider id.
        this.button(ctx, 25, Material.COMPASS, "use_fallback", null, c -> this.menus.save(c, prefs.revision(),
                pref -> pref.withChannel(channel, item -> item.fallback(DisplayPreferences.Fallback.PROVIDER, descriptor.id()))));
        // The options list is reachable only when the descriptor declares at least one option.
        if (!descriptor.options().isEmpty()) this.button(ctx, 28, Material.REPEATER, "options", null, c ->
                this.menus.navigate(c, DisplayProviderOptionView.class, d));
        // Slot 31 is shared with the boss bar colour option, which cannot clash because the two
        // branches need different channels.
        if (channel == DisplayChannel.SCOREBOARD && descriptor.id().equals("rdq:quest"))
            this.option(ctx, 31, prefs, descriptor, "compact", List.of("false", "true"));
        // Both choice lists start with "DEFAULT" followed by the enum constant names, so an unset
        // option renders as DEFAULT, since option falls back to the first choice.
        if (channel == DisplayChannel.BOSSBAR) {
            final var colours = new ArrayList<String>();
            colours.add("DEFAULT");
            for (final BossBar.Color colour : BossBar.Color.values()) colours.add(colour.name());
            final var overlays = new ArrayList<String>();
            overlays.add("DEFAULT");
            for (final BossBar.Overlay overlay : BossBar.Overlay.values()) overlays.add(overlay.name());
            this.option(ctx, 31, prefs, descriptor, "color", colours);
            this.option(ctx, 32, prefs, descriptor, "overlay", overlays);
            // show-together is offered only to providers that belong to a non-blank exclusion
            // group.
            if (!descriptor.exclusionGroup().isBlank())
                this.option(ctx, 33, prefs, descriptor, "show-together", List.of("false", "true"));
            // Membership is taken from the render-time snapshot and also chooses between adding
            // and removing in the check below.
            final boolean fixed = prefs.channel(channel).fixed().contains(descriptor.id());
            this.button(ctx, 34, Material.IRON_BARS, "fixed", fixed, c -> {
                // At most two providers can be fixed: adding a third is refused with
                // hud.fixed_full, while removing is always allowed.
                if (!fixed && prefs.channel(channel).fixed().size() >= 2) {
                    this.menus.translations().msg("hud.fixed_full").send(p);
                    return;
                }
                this.menus.save(c, prefs.revision(), pref -> {
                    final var order = new ArrayList<>(pref.channel(channel).fixed());
                    // remove returns true when the id was present; otherwise the id is appended,
                    // so order is kept. For example, [a] plus b gives [a, b], and clicking a then
                    // gives [b].
                    if (!order.remove(descriptor.id())) order.add(descriptor.id());
                    return pref.withChannel(channel, value -> value.fixed(order));
                });
            });
        }
        // Resets only the "provider" scope for these preferences through menus.reset.
        this.button(ctx, 40, Material.BARRIER, "reset", null, c -> this.menus.reset(c, prefs, "provider"));
        // Uses the unavailable text when the id no longer resolves without preferences; otherwise
        // it shows the provider status for the data's player.
        this.button(ctx, 47, Material.PAPER, "status",
                this.menus.descriptor(descriptor.id()) == null ? this.menus.text(p, "unavailable")
                        : this.menus.status(p, this.menus.service.providerStatus(d.player, descriptor.id())),
                c -> this.menus.refresh(c));
    }

    /** Cycles one provider option. */
    private void option(final RenderContext ctx, final int slot, final DisplayPreferences prefs,
                        final DisplayProvider.Descriptor descriptor, final String key, final List<String> choices) {
        // An unset key shows the first choice, for example "DEFAULT" for colour. The click stores
        // DisplayMenus.next of this rendered value, not of the latest saved one.
        final String value = prefs.provider(descriptor).options().getOrDefault(key, choices.getFirst());
        this.button(ctx, slot, Material.REPEATER, key, value, c -> this.menus.save(
                c, prefs.revision(),
                pref -> pref.withProvider(descriptor.id(), pref.provider(descriptor).option(key, DisplayMenus.next(choices, value)))
        ));
    }
}
