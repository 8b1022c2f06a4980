/*
 * A static helper that forwards a context's player and id with an editing flag to
 * DisplayMenus.editing, used by the HUD views' open and close hooks.
 */
package com.calvelin.core.view.display;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.Context;

final class HudEditingLifecycle {
    private HudEditingLifecycle() {
        // Throws even when called reflectively, so no instance can exist.
        throw new UnsupportedOperationException("Utility class");
    }

    static void setEditing(final DisplayMenus menus, final Context context, final boolean editing) {
        menus.editing(context.getPlayer(), context.getId(), editing);
    }
}
