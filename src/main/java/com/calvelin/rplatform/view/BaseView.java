package com.calvelin.rplatform.view;

import com.calvelin.remapped.me.devnatan.inventoryframework.View;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.rplatform.utility.item.ItemBuilder;

import de.selrelin.jextranslate.I18n;
import de.selrelin.jextranslate.R18nManager;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A six-row menu with a translated title and a back button. Texts come from the keys under
 * {@link #translationKey()}: {@code <key>.title} and {@code <key>.back}.
 */
public abstract class BaseView extends View {

    /**
     * Slot of the back button, bottom left.
     */
    protected static final int BACK_SLOT = 45;
    private static final int ROWS = 6;

    private final Class<? extends View> parentView;

    protected BaseView() {
        this(null);
    }

    /**
     * @param parentView the view back returns to, or null to close the menu
     */
    protected BaseView(final @Nullable Class<? extends View> parentView) {
        this.parentView = parentView;
    }

    /**
     * Prefix of this view's translation keys.
     */
    protected abstract String translationKey();

    protected R18nManager translationManager() {
        return R18nManager.getInstance();
    }

    /**
     * Rows of characters naming slots for {@code layoutSlot}, or null for none.
     */
    protected String[] layout() {
        return null;
    }

    /**
     * A message of this view: the key under {@link #translationKey()}, for the player.
     */
    protected @NotNull I18n.Builder i18n(final @NotNull String key, final @NotNull Player player) {
        return I18n.of(this.translationManager(), this.translationKey() + "." + key, player);
    }

    @Override
    public void onOpen(final @NotNull OpenContext open) {
        open.setRows(ROWS);
        if (this.layout() != null) {
            open.setLayout(this.layout());
        }
        open.setTitle(this.translationManager().msg(this.translationKey() + ".title").toComponent(open.getPlayer()));
    }

    @Override
    public void onFirstRender(final @NotNull RenderContext render) {
        if (this.showBackButton()) {
            render.slot(BACK_SLOT, this.createItem(Material.ARROW,
                    this.translationManager().msg(this.translationKey() + ".back").toComponent(render.getPlayer())))
                    .onClick(this::handleBack);
        }
        this.onRender(render, render.getPlayer());
    }

    /**
     * Whether the back button is drawn; it is drawn even without a parent view, to close the menu.
     */
    protected boolean showBackButton() {
        return true;
    }

    /**
     * Opens the parent view with the same initial data, or closes the menu without one.
     */
    protected void handleBack(final @NotNull SlotClickContext click) {
        if (this.parentView == null) {
            click.closeForPlayer();
        } else {
            click.openForPlayer(this.parentView, click.getInitialData());
        }
    }

    /**
     * Fills the menu for the player each time it is shown.
     */
    protected abstract void onRender(@NotNull RenderContext render, @NotNull Player player);

    protected @NotNull ItemStack createItem(final @NotNull Material material, final @NotNull Component name,
                                            final @NotNull List<Component> lore) {
        return ItemBuilder.of(material).name(name).lore(lore).flags(ItemFlag.HIDE_ATTRIBUTES).build();
    }

    protected @NotNull ItemStack createItem(final @NotNull Material material, final @NotNull Component name) {
        return this.createItem(material, name, List.of());
    }
}
