/*
 * Provider option page: a HudListView given the key option and the shared menus.
 */
package com.calvelin.core.view.display;

/** Provider option list. */
public final class DisplayProviderOptionView extends HudListView {

	public DisplayProviderOptionView(final DisplayMenus menus) {
		super(menus, "option");
	}
}
