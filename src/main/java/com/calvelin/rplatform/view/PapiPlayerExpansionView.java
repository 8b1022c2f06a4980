/*
 * Renders an admin-only inventory menu that reports whether PlaceholderAPI support is detected and
 * offers a button that downloads and activates the Player expansion. A click on the install slot
 * passes permission and support checks and claims the shared installInProgress flag. It then hands
 * the download to PapiPlayerExpansionSupport, whose completion is moved onto the global scheduler;
 * that step dispatches a reload command and polls every two ticks until the expansion registers or
 * the check budget is spent. Each exit path of a started install clears the flag, either directly
 * or through finishInstall, which also delivers the feedback message on the player's entity
 * scheduler. Subclasses supply the permission node and the scheduler.
 */
package com.calvelin.rplatform.view;

import com.calvelin.remapped.me.devnatan.inventoryframework.View;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;
import com.calvelin.rplatform.utility.item.ItemBuilder;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the reusable PlaceholderAPI Player expansion installer {@link View}.
 *
 * <p>Caller plugins provide their configured administrator permission and the
 * appropriate platform scheduler for the menu context.</p>
 */
public abstract class PapiPlayerExpansionView extends BaseView {

    /**
     * Placeholder key filled with the literal Player in every message and item that names the
     * expansion.
     */
    private static final String EXPANSION_NAME_PLACEHOLDER = "expansion_name";
    /**
     * Upper bound on failed registration polls; with the first poll after 2 ticks and then every 2
     * ticks, the 100th check runs 200 ticks after polling starts.
     */
    private static final int MAX_REGISTRATION_CHECKS = 100;

    /**
     * Held per view instance, so all viewers of this view share it and only one install runs at a
     * time; it is claimed by compareAndSet on click and released in finishInstall or when starting
     * the download throws.
     */
    private final AtomicBoolean installInProgress = new AtomicBoolean();

    /**
     * Creates the reusable PlaceholderAPI expansion installer view.
     *
     * @param parentView parent view when navigation is supported
     */
    protected PapiPlayerExpansionView(final @Nullable Class<? extends View> parentView) {
        super(parentView);
    }

    /**
     * Returns the translation key prefix used by this view.
     *
     * @return the translation key prefix
     */
    @Override
    protected @NotNull String translationKey() {
        return "placeholder_api_ui";
    }

    /**
     * Returns the centered installer icon layout.
     *
     * @return the inventory layout rows
     */
    @Override
    protected String[] layout() {
        // Each letter marks a slot for layoutSlot: s summary, d detection, p install button, in
        // the center column of rows two to four; spaces stay empty.
        return new String[] {
                "         ",
                "    s    ",
                "    d    ",
                "    p    ",
                "         ",
                "         "
        };
    }

    /**
     * Renders the summary, detection status, and installation action.
     *
     * @param render opened render lifecycle context
     * @param player player viewing the menu
     */
    @Override
    protected void onRender(final @NotNull RenderContext render, final @NotNull Player player) {
        // Viewers without access get only the locked item; the summary, detection and install
        // slots are never rendered for them.
        if (!this.hasAdminAccess(player)) {
            this.renderLocked(render, player);
            return;
        }
        // Support is read once per render so all three items agree; the click handler reads it
        // again because it can change while the menu is open.
        final boolean supported = this.isPlaceholderApiSupported();
        render.layoutSlot('s', this.createSummaryItem(player, supported));
        render.layoutSlot('d', this.createDetectionItem(player, supported));
        // Only this slot gets the install handler; every other click falls to onClick, which just
        // cancels it.
        render.layoutSlot('p', this.createInstallButton(player, supported))
                .onClick(this::handleInstallPlayerExpansionClick);
    }

    /**
     * Cancels ordinary clicks and keeps inventory state immutable.
     *
     * @param click click lifecycle context
     */
    @Override
    public void onClick(final @NotNull SlotClickContext click) {
        click.setCancelled(true);
    }

    private void handleInstallPlayerExpansionClick(final @NotNull SlotClickContext clickContext) {
        // Cancelling first keeps the clicked item from being taken even when a check below returns
        // early.
        clickContext.setCancelled(true);
        final Player player = clickContext.getPlayer();
        // Permission and support are checked again because the menu may have been rendered before
        // either changed.
        if (!this.hasAdminAccess(player)) {
            this.i18n("feedback.locked_message", player).includePrefix().build().sendMessage();
            return;
        }
        if (!this.isPlaceholderApiSupported()) {
            this.i18n("feedback.unsupported_message", player).includePrefix().build().sendMessage();
            return;
        }
        // compareAndSet makes the claim atomic: a second click while an install is running gets
        // the in-progress message and starts nothing.
        if (!this.installInProgress.compareAndSet(false, true)) {
            sendInstallFeedback(player, "feedback.in_progress");
            return;
        }

        // The winning click sends the same in-progress message before the download begins.
        sendInstallFeedback(player, "feedback.in_progress");
        final PlatformScheduler scheduler = this.scheduler(clickContext);
        try {
            // whenComplete runs on whatever thread completes the future, so the follow-up is
            // handed to scheduler.runGlobal before any Bukkit state is touched.
            PapiPlayerExpansionSupport.downloadPlayerExpansion(Bukkit.getPluginManager())
                    .whenComplete((downloaded, downloadFailure) -> scheduler.runGlobal(
                            () -> finishDownload(scheduler, player, downloaded, downloadFailure)
                    ));
        } catch (final RuntimeException | LinkageError failure) {
            // A synchronous throw means no completion callback will run, so the flag must be
            // released here or every later install click would be refused as in progress.
            this.installInProgress.set(false);
            sendInstallFeedback(player, "feedback.download_failed");
        }
    }

    private void finishDownload(
            final @NotNull PlatformScheduler scheduler,
            final @NotNull Player player,
            final @Nullable Boolean downloaded,
            final @Nullable Throwable failure
    ) {
        // A null or false result counts as failure just like an exception, since
        // Boolean.TRUE.equals rejects both.
        if (failure != null || !Boolean.TRUE.equals(downloaded)) {
            this.finishInstall(scheduler, player, "feedback.download_failed");
            return;
        }
        // Support is checked again after the download; the reload command runs as the console
        // sender, and a false result from dispatchReload ends the install as a reload failure.
        if (!this.isPlaceholderApiSupported()
                || !PapiPlayerExpansionSupport.dispatchReload(
                command -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)
        )) {
            this.finishInstall(scheduler, player, "feedback.reload_failed");
            return;
        }

        // Poll until the reloaded expansion is registered or the check budget runs out.
        final AtomicInteger checks = new AtomicInteger();
        // The handle sits in an AtomicReference so the repeating task can cancel itself, since the
        // lambda is built before runRepeating returns the handle.
        final AtomicReference<TaskHandle> handle = new AtomicReference<>();
        handle.set(scheduler.runRepeating(() -> {
            final boolean registered = PapiPlayerExpansionSupport.playerExpansionRegistered(
                    Bukkit.getPluginManager()
            );
            // The || short-circuits, so the counter only grows on failed checks; a registered
            // result stops polling with completed, and the 100th failed check stops it with
            // reload_failed.
            if (registered || checks.incrementAndGet() >= MAX_REGISTRATION_CHECKS) {
                handle.get().cancel();
                this.finishInstall(
                        scheduler,
                        player,
                        registered ? "feedback.completed" : "feedback.reload_failed"
                );
            }
        }, 2L, 2L));
    }

    private void finishInstall(
            final @NotNull PlatformScheduler scheduler,
            final @NotNull Player player,
            final @NotNull String messageKey
    ) {
        // The flag is cleared before the message is scheduled, so a new install can start as soon
        // as an outcome is known.
        this.installInProgress.set(false);
        // Feedback runs on the player's entity scheduler and is dropped if the player has gone
        // offline meanwhile.
        scheduler.runAtEntity(player, () -> {
            if (player.isOnline()) {
                this.sendInstallFeedback(player, messageKey);
            }
        });
    }

    private void sendInstallFeedback(final @NotNull Player player, final @NotNull String messageKey) {
        this.i18n(messageKey, player)
                .withPlaceholder(EXPANSION_NAME_PLACEHOLDER, "Player")
                .includePrefix()
                .build()
                .sendMessage();
    }

    private @NotNull ItemStack createSummaryItem(
            final @NotNull Player player,
            final boolean supported
    ) {
        // The summary lore receives the supported flag as a placeholder alongside the expansion
        // name.
        return ItemBuilder.of(Material.BOOK)
                .name(this.i18n("summary.name", player).build().component())
                .lore(this.i18n("summary.lore", player)
                        .withPlaceholders(Map.of(
                                "supported", supported,
                                EXPANSION_NAME_PLACEHOLDER, "Player"
                        ))
                        .build()
                        .children())
                .flags(ItemFlag.HIDE_ATTRIBUTES)
                .build();
    }

    private @NotNull ItemStack createDetectionItem(
            final @NotNull Player player,
            final boolean supported
    ) {
        // Lime dye when support is detected, red dye otherwise, each with its own translation
        // keys.
        if (supported) {
            return ItemBuilder.of(Material.LIME_DYE)
                    .name(this.i18n("detection.supported.name", player).build().component())
                    .lore(this.i18n("detection.supported.lore", player).build().children())
                    .flags(ItemFlag.HIDE_ATTRIBUTES)
                    .build();
        }
        return ItemBuilder.of(Material.RED_DYE)
                .name(this.i18n("detection.missing.name", player).build().component())
                .lore(this.i18n("detection.missing.lore", player).build().children())
                .flags(ItemFlag.HIDE_ATTRIBUTES)
                .build();
    }

    private @NotNull ItemStack createInstallButton(
            final @NotNull Player player,
            final boolean supported
    ) {
        // Without support the button becomes a barrier, and its click handler still stops at the
        // support check.
        if (!supported) {
            return ItemBuilder.of(Material.BARRIER)
                    .name(this.i18n("action.unavailable.name", player).build().component())
                    .lore(this.i18n("action.unavailable.lore", player).build().children())
                    .flags(ItemFlag.HIDE_ATTRIBUTES)
                    .build();
        }
        return ItemBuilder.of(Material.NAME_TAG)
                .name(this.i18n("action.install.name", player)
                        .withPlaceholder(EXPANSION_NAME_PLACEHOLDER, "Player")
                        .build()
                        .component())
                .lore(this.i18n("action.install.lore", player)
                        .withPlaceholder(EXPANSION_NAME_PLACEHOLDER, "Player")
                        .build()
                        .children())
                .flags(ItemFlag.HIDE_ATTRIBUTES)
                .build();
    }

    /**
     * Creates the locked message item shown to a viewer without permission.
     *
     * @param player viewer requesting the menu
     * @return the shared locked item
     */
    protected @NotNull ItemStack createLockedItem(final @NotNull Player player) {
        return ItemBuilder.of(Material.BARRIER)
                .name(this.i18n("feedback.locked.name", player).build().component())
                .lore(this.i18n("feedback.locked.lore", player).build().children())
                .flags(ItemFlag.HIDE_ATTRIBUTES)
                .build();
    }

    /**
     * Renders the shared locked message item.
     *
     * @param render render lifecycle context
     * @param player viewer requesting the menu
     */
    protected void renderLocked(final @NotNull RenderContext render, final @NotNull Player player) {
        // Slot 22 is the center of the third nine-slot row (18 + 4), the same spot the d layout
        // slot fills for permitted viewers.
        render.slot(22).renderWith(() -> this.createLockedItem(player));
    }

    /**
     * Returns the configurable permission granted by caller configuration.
     *
     * @return the Bukkit permission node required to use the view
     */
    protected abstract @NotNull String adminPermission();

    /**
     * Provides the scheduler matching the current menu context.
     *
     * @param clickContext click context
     * @return the platform scheduler
     */
    protected abstract @NotNull PlatformScheduler scheduler(@NotNull SlotClickContext clickContext);

    private boolean hasAdminAccess(final @NotNull Player player) {
        // Operators pass without holding the node returned by adminPermission.
        return player.isOp() || player.hasPermission(this.adminPermission());
    }

    private boolean isPlaceholderApiSupported() {
        return PapiPlayerExpansionSupport.isPlaceholderApiSupported(Bukkit.getPluginManager());
    }

}
