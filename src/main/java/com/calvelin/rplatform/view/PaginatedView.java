package com.calvelin.rplatform.view;

import com.calvelin.remapped.me.devnatan.inventoryframework.component.BukkitItemComponentBuilder;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.Context;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A menu listing items in the top five rows, a page at a time, with previous and next buttons
 * ({@code <key>.previous}, {@code <key>.next}) beside the back button.
 *
 * @param <T> item type
 */
public abstract class PaginatedView<T> extends BaseView {

    private static final int PAGE_SIZE = 45;
    private static final int PREVIOUS_SLOT = 48;
    private static final int NEXT_SLOT = 50;

    /**
     * Page shown per opened menu; a reopened menu starts at the first page.
     */
    private final Map<UUID, Integer> pages = new ConcurrentHashMap<>();

    protected PaginatedView() {
    }

    /**
     * The items to list, loaded each time the menu is shown.
     */
    protected abstract CompletableFuture<List<T>> loadData(@NotNull Context context);

    /**
     * Renders one item of the page.
     *
     * @param index the item's index in the whole list
     */
    protected abstract void renderItem(@NotNull Context context, @NotNull BukkitItemComponentBuilder builder, int index,
                                       @NotNull T item);

    /**
     * Renders the controls beside the list.
     */
    protected void onPaginatedRender(final @NotNull RenderContext render, final @NotNull Player player) {
    }

    @Override
    protected final void onRender(final @NotNull RenderContext render, final @NotNull Player player) {
        final int page = this.pages.getOrDefault(render.getId(), 0);
        this.loadData(render).thenAccept(items -> {
            final int first = page * PAGE_SIZE;
            for (int index = first; index < Math.min(items.size(), first + PAGE_SIZE); index++) {
                this.renderItem(render, render.slot(index - first, null), index, items.get(index));
            }
            if (page > 0) {
                this.pageButton(render, PREVIOUS_SLOT, "previous", page - 1);
            }
            if (first + PAGE_SIZE < items.size()) {
                this.pageButton(render, NEXT_SLOT, "next", page + 1);
            }
        });
        this.onPaginatedRender(render, player);
    }

    private void pageButton(final RenderContext render, final int slot, final String key, final int target) {
        render.slot(slot, this.createItem(Material.ARROW,
                this.translationManager().msg(this.translationKey() + "." + key).toComponent(render.getPlayer())))
                .onClick((SlotClickContext click) -> {
                    this.pages.put(click.getId(), target);
                    click.update();
                });
    }

    @Override
    public void onClose(final @NotNull CloseContext close) {
        this.pages.remove(close.getId());
    }
}
