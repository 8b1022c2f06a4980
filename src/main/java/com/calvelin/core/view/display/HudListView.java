/*
 * A paginated list behind the world, option, event and provider or cycle views, with behaviour
 * chosen by the kind string. loadData builds Entry rows from the player's cached preferences.
 * renderItem resolves each row again against current descriptors and draws an unavailable
 * placeholder when the row is stale. On click, a row saves a changed preference or navigates to a
 * detail view. The player, channel, provider and filter come from DisplayMenus.data; the filter is
 * changed in place, followed by a refresh.
 */
package com.calvelin.core.view.display;

import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.remapped.me.devnatan.inventoryframework.component.BukkitItemComponentBuilder;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.Context;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.rplatform.view.PaginatedView;

import de.selrelin.jextranslate.R18nManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Displays HUD list.
 */
abstract class HudListView extends PaginatedView<HudListView.Entry> {
    /**
     * Stores row data.
     *
     * @param id entry id
     * @param name label key
     * @param icon row icon
     * @param extra event or option key
     */
    record Entry(String id, String name, Material icon, String extra) {
    }

    /**
     * Kinds are compared with equals; any kind other than these three, such as "provider" or
     * "cycle", falls through to the provider row branch.
     */
    private static final String WORLD_KIND = "world", OPTION_KIND = "option", EVENT_KIND = "event";
    final DisplayMenus menus;
    /**
     * For world rows, extra is always empty; for option and event rows, it holds the option or
     * event key.
     */
    final String kind;

    /**
     * Creates a list.
     *
     * @param menus menu services
     * @param kind list type
     */
    HudListView(final DisplayMenus menus, final String kind) {
        this.menus = menus;
        this.kind = kind;
    }

    /** Returns translation prefix. */
    @Override
    protected String translationKey() {
        return "hud";
    }

    /** Returns shared translations. */
    @Override
    protected R18nManager translationManager() {
        return this.menus.translations();
    }

    /** Marks editing. */
    @Override
    public void onOpen(final OpenContext c) {
        super.onOpen(c);
        HudEditingLifecycle.setEditing(this.menus, c, true);
    }

    /** Marks idle. */
    @Override
    public void onClose(final CloseContext c) {
        HudEditingLifecycle.setEditing(this.menus, c, false);
    }

    /** Returns to the owning menu. */
    @Override
    protected void handleBack(final SlotClickContext click) {
        // menus.back gets first chance; only when it declines do option and event lists go to
        // provider settings and the others to channel settings.
        if (this.menus.back(click)) return;
        final Class<? extends HudView> view;
        if (this.kind.equals(OPTION_KIND) || this.kind.equals(EVENT_KIND)) view = DisplayProviderSettingsView.class;
        else view = DisplayChannelSettingsView.class;
        this.menus.navigate(click, view, DisplayMenus.data(click));
    }

    /** Loads rows. */
    @Override
    protected CompletableFuture<List<Entry>> loadData(final Context ctx) {
        final var d = DisplayMenus.data(ctx);
        // Without cached preferences the list is empty; this method does not start a load.
        final DisplayPreferences prefs = this.menus.service.cached(d.player).orElse(null);
        if (prefs == null) return CompletableFuture.completedFuture(List.of());
        final var out = new ArrayList<Entry>();
        if (this.kind.equals(WORLD_KIND)) {
            // Loaded worlds come first, identified by UID string; then preference keys shaped
            // "<id>/<channel>" add grey rows for ids not already listed.
            for (final World world : Bukkit.getWorlds())
                out.add(new Entry(world.getUID().toString(), world.getName(), Material.GRASS_BLOCK, ""));
            // Keep overrides for worlds that are no longer loaded
            for (final var key : prefs.worlds().keySet())
                if (key.endsWith("/" + d.channel)) {
                    // The id is the text before the first slash, so "abc/BOSSBAR" yields "abc".
                    final String id = key.substring(0, key.indexOf('/'));
                    if (out.stream().noneMatch(value -> value.id().equals(id)))
                        out.add(new Entry(id, id, Material.GRAY_CONCRETE, ""));
                }
        } else for (final var descriptor : this.menus.ordered(d, prefs)) {
            if (this.kind.equals(OPTION_KIND)) {
                // The option list shows only the options of the provider in the data.
                if (!descriptor.id().equals(d.provider)) continue;
                for (final var option : descriptor.options())
                    out.add(new Entry(descriptor.id(), option.labelKey(), Material.REPEATER, option.key()));
                continue;
            }
            if (this.kind.equals(EVENT_KIND)) {
                // A blank provider shows the events of every ordered provider; otherwise only that
                // provider's events are shown.
                if (!d.provider.isBlank() && !d.provider.equals(descriptor.id())) continue;
                for (final var event : descriptor.events())
                    out.add(new Entry(descriptor.id(), event.labelKey(), Material.BELL, event.key()));
                continue;
            }
            final var setting = prefs.provider(descriptor);
            // Because && binds tighter than ||, "enabled" drops disabled providers and "favorites"
            // drops those not in the cycle.
            if (d.filter.equals("enabled") && !setting.enabled() || d.filter.equals("favorites") && !setting.inCycle()) continue;
            // Any other filter acts as a namespace prefix: filter "rdq" keeps "rdq:quest" and
            // drops "abc:x".
            if (!Set.of("all", "enabled", "favorites").contains(d.filter) && !descriptor.id().startsWith(d.filter + ":")) continue;
            out.add(new Entry(descriptor.id(), descriptor.nameKey(), descriptor.icon(), ""));
        }
        return CompletableFuture.completedFuture(out);
    }

    /** Renders one row. */
    @Override
    protected void renderItem(final Context ctx, final BukkitItemComponentBuilder b, final int i, final Entry entry) {
        final var d = DisplayMenus.data(ctx);
        final DisplayPreferences prefs = this.menus.service.cached(d.player).orElse(null);
        if (prefs == null) return;
        final Player p = ctx.getPlayer();
        // World rows need no descriptor; other rows are resolved again, so a provider removed
        // since loading shows as unavailable.
        final var descriptor = this.kind.equals(WORLD_KIND) ? null : this.menus.descriptor(entry.id(), prefs);
        final var option = descriptor == null ? Optional.<DisplayProvider.Option>empty() :
                descriptor.options().stream().filter(value -> value.key().equals(entry.extra())).findFirst();
        // The placeholder is shown for a non-world row whose provider is gone, or for an option
        // row whose option key no longer exists; clicking it refreshes.
        if (!this.kind.equals(WORLD_KIND) && (descriptor == null || (this.kind.equals(OPTION_KIND) && option.isEmpty()))) {
            b.withItem(this.createItem(Material.GRAY_DYE, this.menus.text(p, "unavailable"), List.of(Component.text(entry.id()))))
                    .onClick(this.menus::refresh);
            return;
        }
        // Label choice: the raw world name; "quest_" plus the event key for rdq:quest events; a
        // fixed text for the display-mode option; otherwise the translated label key, or
        // providerName for provider rows.
        final Component name = this.kind.equals(WORLD_KIND) ? Component.text(entry.name()) :
                this.kind.equals(EVENT_KIND) ? entry.id().equals("rdq:quest") ? this.menus.text(p, "quest_" + entry.extra())
                        : this.menus.translations().msg(entry.name()).toComponent(p) :
                        this.kind.equals(OPTION_KIND) ?
                                entry.extra().equals("display-mode") ? this.menus.text(p, "display_mode") : this.menus.translations().msg(entry.name()).toComponent(p) :
                                this.menus.providerName(p, this.menus.descriptor(entry.id(), prefs));
        final List<Component> lore;
        // An unset world override shows INHERIT.
        if (this.kind.equals(WORLD_KIND))
            lore = List.of(this.menus.label(p, prefs.worlds().getOrDefault(entry.id() + "/" + d.channel,
                    DisplayPreferences.Visibility.INHERIT)), this.menus.text(p, "world_hint"));
        else if (this.kind.equals(OPTION_KIND))
            lore = List.of(this.menus.label(p, prefs.provider(descriptor).options()
                    .getOrDefault(option.orElseThrow().key(), option.orElseThrow().defaultValue())));
        else if (this.kind.equals(EVENT_KIND))
            lore = List.of(Component.text(entry.id()), this.menus.label(p, prefs.event(entry.id(), entry.extra()).enabled()));
        else {
            final var item = this.menus.descriptor(entry.id(), prefs);
            lore = List.of(Component.text(entry.id()), this.menus.label(p, prefs.provider(item).enabled()), this.menus.text(p, "provider_hint"));
        }
        // Handlers capture the render-time preferences and pass their revision to save.
        b.withItem(this.createItem(entry.icon(), name, lore)).onClick(click -> {
            if (this.kind.equals(WORLD_KIND)) {
                // Advances the stored visibility with DisplayMenus.next over all Visibility
                // values, starting from INHERIT when no override exists.
                this.menus.save(click, prefs.revision(), preference -> preference.withWorld(
                        UUID.fromString(entry.id()), d.channel,
                        DisplayMenus.next(List.of(DisplayPreferences.Visibility.values()), preference.worlds().getOrDefault(entry.id() + "/" + d.channel, DisplayPreferences.Visibility.INHERIT))));
            } else if (this.kind.equals(OPTION_KIND)) {
                // The option is looked up again at click time; if it has vanished, the page is
                // only refreshed.
                final var latestDescriptor = this.menus.descriptor(entry.id());
                final var latestOption = latestDescriptor == null ? Optional.<DisplayProvider.Option>empty() :
                        latestDescriptor.options().stream().filter(value -> value.key().equals(entry.extra())).findFirst();
                if (latestOption.isEmpty()) {
                    this.menus.refresh(click);
                    return;
                }
                final var resolvedOption = latestOption.get();
                // A stored value that the current option definition rejects through an
                // IllegalArgumentException is replaced by the default before being advanced.
                String currentValue = prefs.provider(latestDescriptor).options()
                        .getOrDefault(resolvedOption.key(), resolvedOption.defaultValue());
                try {
                    resolvedOption.validate(currentValue);
                } catch (IllegalArgumentException outdated) {
                    currentValue = resolvedOption.defaultValue();
                }
                // Numeric options without choices wrap from maximum back to minimum
                final String value = resolvedOption.choices().isEmpty()
                        ? String.valueOf(Integer.parseInt(currentValue) >= resolvedOption.maximum() ? resolvedOption.minimum()
                        : Integer.parseInt(currentValue) + 1)
                        : DisplayMenus.next(resolvedOption.choices(), currentValue);
                // With minimum 1 and maximum 3, a stored "2" becomes "3" and "3" becomes "1";
                // options with choices step through DisplayMenus.next instead.
                this.menus.save(click, prefs.revision(), preference -> preference.withProvider(latestDescriptor.id(),
                        preference.provider(latestDescriptor).option(resolvedOption.key(), value)));
            } else if (this.kind.equals(EVENT_KIND)) {
                // The detail view gets data from d.at with this row's provider id, with the event
                // key set on it.
                final var detailData = d.at(d.channel, entry.id());
                detailData.event = entry.extra();
                this.menus.navigate(click, DisplayEventDetailView.class, detailData);
            } else this.menus.navigate(click, DisplayProviderSettingsView.class, d.at(d.channel, entry.id()));
        });
    }

    /** Renders scoped controls. */
    @Override
    protected void onPaginatedRender(final RenderContext ctx, final Player p) {
        final var d = DisplayMenus.data(ctx);
        // Only provider and cycle lists get the filter. Its click cycles through all, enabled and
        // favorites, then the sorted distinct namespaces of every provider: "rdq:quest" and
        // "abc:x" add "abc" then "rdq".
        if (this.kind.equals("provider") || this.kind.equals("cycle")) ctx.slot(47, this.createItem(Material.HOPPER, this.menus.text(p, "filter"), List.of(Component.text(d.filter))))
                .onClick(c -> {
                    final var filters = new ArrayList<>(List.of("all", "enabled", "favorites"));
                    this.menus.service.providers().stream().map(descriptor -> descriptor.id().split(":")[0]).distinct().sorted().forEach(filters::add);
                    d.filter = DisplayMenus.next(filters, d.filter);
                    this.menus.refresh(c);
                });
        // Slot 53 always offers a manual refresh.
        ctx.slot(53, this.createItem(Material.CLOCK, this.menus.text(p, "refresh"))).onClick(this.menus::refresh);
    }
}
