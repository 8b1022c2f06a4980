/*
 * Shows one provider event, named by the provider and event in the navigation state, with toggles
 * for enabled, duration and cooldown. Each click saves a whole new Event under the key
 * provider/event, copying the two untouched fields from the rendered values. Back goes to the
 * recorded parent, or else to the event list.
 */
package com.calvelin.core.view.display;

import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Event toggle and fixed timing controls. */
@SuppressWarnings("UnstableApiUsage")
public final class DisplayEventDetailView extends HudView {

	public DisplayEventDetailView(final DisplayMenus menus) {
		super(menus);
	}

	@Override
	protected void handleBack(final SlotClickContext click) {
		// back returns false when no parent was recorded by navigate, so the event list opens with
		// this same state as a fallback.
		if (!menus.back(click))
			menus.navigate(click, DisplayEventSettingsView.class, DisplayMenus.data(click));
	}

	@Override
	protected void onRender(final RenderContext render, final Player player) {
		final var preferences = menus.preferences(render);
		loading(render);
		if (preferences == null) return;

		final var state = DisplayMenus.data(render);
		final var current = preferences.event(state.provider, state.event);
		final var key = state.provider + "/" + state.event;
		// The header slot only shows the provider/event key; its click handler is empty.
		button(render, 13, Material.BELL, "events", key, c -> {
		});
		button(render, 20, Material.LEVER, "enabled", current.enabled(),
				c -> menus.save(c, preferences.revision(), p -> p.withEvent(key,
						new DisplayPreferences.Event(!current.enabled(), current.durationSeconds(),
								current.cooldownSeconds()))));
		// Durations cycle 3, 5, 8, 10; the reset default of 5 moves to 8, and 10 wraps to 3.
		button(render, 22, Material.CLOCK, "duration", current.durationSeconds(),
				c -> menus.save(c, preferences.revision(), p -> p.withEvent(key,
						new DisplayPreferences.Event(current.enabled(),
								DisplayMenus.next(List.of(3, 5, 8, 10), current.durationSeconds()),
								current.cooldownSeconds()))));
		// Cooldowns cycle 5, 10, 15, 30, 60; the reset default of 10 moves to 15, and 60 wraps to
		// 5.
		button(render, 24, Material.REPEATER, "cooldown", current.cooldownSeconds(),
				c -> menus.save(c, preferences.revision(), p -> p.withEvent(key,
						new DisplayPreferences.Event(current.enabled(), current.durationSeconds(),
								DisplayMenus.next(List.of(5, 10, 15, 30, 60), current.cooldownSeconds())))));
	}
}
