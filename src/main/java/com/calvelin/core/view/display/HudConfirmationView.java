/*
 * A confirmation dialog that takes its texts from the shared HUD translations and reports editing
 * state. Opening marks the player as editing for this context id through HudEditingLifecycle, and
 * closing clears that mark.
 */
package com.calvelin.core.view.display;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.rplatform.view.ConfirmationView;

import de.selrelin.jextranslate.R18nManager;

/**
 * Confirms HUD-specific changes.
 */
public final class HudConfirmationView extends ConfirmationView {
    /**
     * Supplies both the translation manager and the editing tracker.
     */
    private final DisplayMenus menus;

    /**
     * Creates confirmation.
     *
     * @param menus menu services
     */
    public HudConfirmationView(final DisplayMenus menus) {
        this.menus = menus;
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
        // Runs after the parent's open handling.
        HudEditingLifecycle.setEditing(this.menus, c, true);
    }

    /** Marks idle. */
    @Override
    public void onClose(final CloseContext c) {
        // Clears the editing mark set for the same context id in onOpen.
        HudEditingLifecycle.setEditing(this.menus, c, false);
    }
}
