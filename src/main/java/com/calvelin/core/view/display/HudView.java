/*
 * The shared base for single-page HUD views. It sets the "hud" translation prefix and marks
 * editing on open and close. It also supplies back navigation, a button helper that turns a text
 * key and a value into an item name and lore, and load and retry controls. Subclasses draw their
 * pages in onRender with button and loading.
 */
package com.calvelin.core.view.display;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.rplatform.view.BaseView;

import de.selrelin.jextranslate.R18nManager;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

/**
 * Shared HUD behavior.
 */
abstract class HudView extends BaseView {
    /**
     * Shared menu services: translations, the display service, and navigation and save helpers.
     */
    final DisplayMenus menus;

    /**
     * Creates the shared layout.
     *
     * @param menus menu services
     */
    HudView(final DisplayMenus menus) {
        this.menus = menus;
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

    /** Returns to the parent view. */
    @Override
    protected void handleBack(final SlotClickContext click) {
        // The data is read before menus.back so it is still available for the fallback paths
        // below.
        final var d = DisplayMenus.data(click);
        if (this.menus.back(click)) return;
        // Player settings always close here, and provider settings close when opened with a
        // returnTo callback; the callback then runs instead of navigating.
        if (this instanceof PlayerDisplaySettingsView || this instanceof DisplayProviderSettingsView && d.returnTo != null) {
            click.closeForPlayer();
            if (d.returnTo != null) d.returnTo.run();
            return;
        }
        // Channel settings return to player settings, and every other view returns to channel
        // settings, without recording this view as the page to come back to.
        final Class<? extends HudView> view = this instanceof DisplayChannelSettingsView ?
                PlayerDisplaySettingsView.class : DisplayChannelSettingsView.class;
        // Opens directly with the same data object under DATA_KEY rather than going through
        // menus.navigate.
        click.openForPlayer(view, Map.of(DisplayMenus.DATA_KEY, d));
    }

    /** Adds a clickable button. */
    void button(final RenderContext ctx, final int slot, final Material material, final String key, final Object value,
                final Consumer<SlotClickContext> click) {
        final var name = this.menus.text(ctx.getPlayer(), key);
        // A null value gives an empty lore; any other value is rendered through menus.label.
        final var lore = value == null ? List.<Component>of() : List.of(this.menus.label(ctx.getPlayer(), value));
        ctx.slot(slot, this.createItem(material, name, lore)).onClick(click);
    }

    /** Shows load state and retry. */
    boolean loading(final RenderContext ctx) {
        // A non-blank service error becomes status lore on the refresh button in slot 49.
        final String error = this.menus.service.error(ctx.getPlayer().getUniqueId());
        this.button(ctx, 49, Material.CLOCK, "refresh", error == null || error.isBlank() ? null :
                this.menus.status(ctx.getPlayer(), error), c -> {
                    // Retries the load and then redraws the page.
                    this.menus.service.retry(c.getPlayer());
                    this.menus.refresh(c);
                });
        // Pending means nothing is cached for the player; the placeholder then takes slot 22, the
        // same slot subclasses use for their unavailable button.
        final boolean pending = this.menus.service.cached(ctx.getPlayer().getUniqueId()).isEmpty();
        if (pending) this.button(ctx, 22, Material.CLOCK, "loading", null, c -> {
            this.menus.service.retry(c.getPlayer());
            this.menus.refresh(c);
        });
        // DisplayProviderSettingsView and PlayerDisplaySettingsView ignore this result and test
        // their preferences for null instead.
        return pending;
    }
}
