/*
 * Provider list page: a HudListView given the key provider and the shared menus.
 */
package com.calvelin.core.view.display;

/** Provider list. */
public final class DisplayProviderListView extends HudListView {

	public DisplayProviderListView(final DisplayMenus menus) {
		super(menus, "provider");
	}
}
