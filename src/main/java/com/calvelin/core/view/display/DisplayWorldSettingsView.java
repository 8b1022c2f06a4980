package com.calvelin.core.view.display;

/**
 * Displays world overrides.
 */
public final class DisplayWorldSettingsView extends HudListView {

    /**
     * Creates world settings.
     *
     * @param menus menu services
     */
    public DisplayWorldSettingsView(final DisplayMenus menus) {
        // Lists loaded worlds, plus worlds that have stored overrides for the current channel.
        super(menus, "world");
    }
}
