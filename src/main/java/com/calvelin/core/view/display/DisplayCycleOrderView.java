/*
 * Cycle-order page: a HudListView given the key cycle and the shared menus.
 */
package com.calvelin.core.view.display;

/** Cycle order list. */
public final class DisplayCycleOrderView extends HudListView {

	public DisplayCycleOrderView(final DisplayMenus menus) {
		super(menus, "cycle");
	}
}
