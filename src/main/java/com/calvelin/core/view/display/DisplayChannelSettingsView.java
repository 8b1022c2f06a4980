/*
 * Renders the controls for one display channel, which is taken from the navigation state. Each
 * click does one of two things. It saves a single preference change through DisplayMenus.save,
 * tied to the revision read at render time, or it opens a child view that carries the same state.
 * While preferences are not yet cached, rendering stops after loading, and
 * DisplayMenus.preferences reopens the view once the load finishes.
 */
package com.calvelin.core.view.display;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Channel controls for mode, placement, suppression, order, events and recovery. */
@SuppressWarnings("UnstableApiUsage")
public final class DisplayChannelSettingsView extends HudView {

	public DisplayChannelSettingsView(final DisplayMenus menus) {
		super(menus);
	}

	@Override
	protected void onRender(final RenderContext render, final Player player) {
		final var preferences = menus.preferences(render);
		loading(render);
		// A null result means the load is still running, so the buttons are skipped until the
		// refresh triggered by that load renders this view again.
		if (preferences == null) return;

		final var state = DisplayMenus.data(render);
		final var channel = state.channel;
		final var settings = preferences.channel(channel);
		// A mutable copy is needed so the scoreboard can drop STACK; a current mode missing from
		// the list gives indexOf -1, so next wraps to the first mode.
		final var modes = new ArrayList<>(List.of(DisplayPreferences.Mode.values()));
		if (channel == DisplayChannel.SCOREBOARD) modes.remove(DisplayPreferences.Mode.STACK);
		button(render, 10, Material.LEVER, "mode", settings.mode(),
				c -> menus.save(c, preferences.revision(),
						p -> p.withChannel(channel, s -> s.mode(DisplayMenus.next(modes, s.mode())))));
		button(render, 12, Material.ITEM_FRAME, "providers", settings.pinned(),
				c -> menus.navigate(c, DisplayProviderListView.class, state));
		// Intervals cycle 5, 10, 15, 30, 60; 60 wraps to 5, and an unlisted stored value such as
		// 20 also restarts at 5.
		button(render, 14, Material.CLOCK, "interval", settings.cycleSeconds(),
				c -> menus.save(c, preferences.revision(),
						p -> p.withChannel(channel, s -> s.interval(DisplayMenus.next(
								List.of(5, 10, 15, 30, 60), s.cycleSeconds())))));
		button(render, 16, Material.COMPARATOR, "order", null,
				c -> menus.navigate(c, DisplayCycleOrderView.class, state));
		button(render, 19, Material.BELL, "interruptions", settings.interruptions(),
				c -> menus.save(c, preferences.revision(),
						p -> p.withChannel(channel, s -> s.interruptions(DisplayMenus.next(
								List.of(DisplayPreferences.Interruptions.values()), s.interruptions())))));
		button(render, 21, Material.WRITABLE_BOOK, "events", null,
				c -> menus.navigate(c, DisplayEventSettingsView.class, state.at(channel, "")));
		button(render, 23, Material.FILLED_MAP, "worlds", null,
				c -> menus.navigate(c, DisplayWorldSettingsView.class, state));
		button(render, 25, Material.FEATHER, "motion", settings.reducedMotion(),
				c -> menus.save(c, preferences.revision(),
						p -> p.withChannel(channel, s -> s.motion(!s.reducedMotion()))));
		button(render, 28, Material.COMPASS, "fallback", settings.fallback(),
				c -> menus.save(c, preferences.revision(), p -> p.withChannel(channel, s -> s.fallback(
						DisplayMenus.next(List.of(DisplayPreferences.Fallback.values()), s.fallback()),
						s.fallbackProvider()))));
		// Only the boss bar channel gets a cap button; (maxBars % 3) + 1 steps 1 to 2, 2 to 3 and
		// 3 to 1, and a stored 5 becomes 3.
		if (channel == DisplayChannel.BOSSBAR)
			button(render, 30, Material.BEACON, "cap", settings.maxBars(),
					c -> menus.save(c, preferences.revision(),
							p -> p.withChannel(channel, s -> s.cap((s.maxBars() % 3) + 1))));
		button(render, 32, Material.BARRIER, "reset", null,
				c -> menus.reset(c, preferences, "channel"));
		// A channel with no entry in the service status map shows loading; clicking only reopens
		// the view to pick up a newer status.
		button(render, 34, Material.PAPER, "status",
				menus.status(player, menus.service.status(state.player).getOrDefault(channel, "loading")),
				menus::refresh);
	}
}
