package com.calvelin.rplatform.view;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;

import de.selrelin.jextranslate.R18nManager;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks a question and answers it to a callback, then returns the player to the view it was asked
 * from. Its initial data is a map: {@code key} the question's translation key, {@code callback} a
 * {@code Consumer<Boolean>} called once with the answer, and {@code initialData} the data of the
 * view it came from.
 */
public class ConfirmationView extends BaseView {

    private static final int QUESTION_SLOT = 13;
    private static final int CONFIRM_SLOT = 29;
    private static final int CANCEL_SLOT = 33;

    private final Supplier<R18nManager> translations;
    private final BiConsumer<Player, UUID> opened;
    private final BiConsumer<Player, UUID> closed;

    protected ConfirmationView() {
        this(null, null, null);
    }

    /**
     * @param translations where the texts come from, null for the shared manager
     * @param opened told the viewer and the context id when the question opens
     * @param closed told the same when it closes
     */
    public ConfirmationView(final @Nullable Supplier<R18nManager> translations,
                            final @Nullable BiConsumer<Player, UUID> opened,
                            final @Nullable BiConsumer<Player, UUID> closed) {
        this.translations = translations;
        this.opened = opened;
        this.closed = closed;
    }

    @Override
    protected String translationKey() {
        return "confirmation";
    }

    @Override
    protected R18nManager translationManager() {
        return this.translations == null ? super.translationManager() : this.translations.get();
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    public void onOpen(final @NotNull OpenContext open) {
        super.onOpen(open);
        if (this.opened != null) {
            this.opened.accept(open.getPlayer(), open.getId());
        }
    }

    @Override
    public void onClose(final @NotNull CloseContext close) {
        if (this.closed != null) {
            this.closed.accept(close.getPlayer(), close.getId());
        }
    }

    @Override
    protected void onRender(final @NotNull RenderContext render, final @NotNull Player player) {
        final Map<?, ?> data = (Map<?, ?>) render.getInitialData();
        final R18nManager messages = this.translationManager();
        render.slot(QUESTION_SLOT, this.createItem(Material.PAPER, messages.msg((String) data.get("key")).toComponent(player)));
        render.slot(CONFIRM_SLOT, this.createItem(Material.LIME_WOOL, messages.msg("confirmation.confirm").toComponent(player)))
                .onClick(click -> this.answer(click, true));
        render.slot(CANCEL_SLOT, this.createItem(Material.RED_WOOL, messages.msg("confirmation.cancel").toComponent(player)))
                .onClick(click -> this.answer(click, false));
    }

    @SuppressWarnings("unchecked")
    private void answer(final SlotClickContext click, final boolean confirmed) {
        ((Consumer<Boolean>) ((Map<?, ?>) click.getInitialData()).get("callback")).accept(confirmed);
        // The player goes back to the view the question was asked from.
        if (click.isActive()) {
            click.back();
        }
    }
}
