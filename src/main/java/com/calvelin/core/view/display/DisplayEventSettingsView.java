/*
 * Event list page: a HudListView given the key event and the shared menus.
 */
package com.calvelin.core.view.display;

/** Event provider list. */
public final class DisplayEventSettingsView extends HudListView {

	public DisplayEventSettingsView(final DisplayMenus menus) {
		super(menus, "event");
	}
}
