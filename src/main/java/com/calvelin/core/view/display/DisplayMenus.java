/*
 * Holds the shared state and helpers behind the HUD menu views: it builds every view around
 * itself, opens the entry view, and passes one Data object through each view's initial data.
 * Navigation stores the parent view and its Data in the child so back can reopen it, while refresh
 * reopens the current view with unchanged Data. Preferences are read from the service cache.
 * Loads, saves and resets finish asynchronously and then move to the player's entity scheduler
 * before messaging the player or reopening a menu. One AtomicBoolean, created in open and shared
 * by every copied Data, allows only one save or reset at a time within a menu tree.
 */
package com.calvelin.core.view.display;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.core.service.display.RCorePlayerDisplayService;
import com.calvelin.remapped.me.devnatan.inventoryframework.View;
import com.calvelin.remapped.me.devnatan.inventoryframework.ViewFrame;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.Context;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.view.ConfirmationView;

import de.selrelin.jextranslate.R18nManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Main and provider-centered menu graph: {@code main -> channel or provider -> option} with back paths. */
public final class DisplayMenus {

	/**
	 * Key under which Data sits in each view's initial data map; data() reads it and every
	 * openForPlayer call here writes it.
	 */
	static final String DATA_KEY = "hud";

	/** Context transferred through the HUD navigation stack. */
	public static final class Data {

		public final UUID player;
		public final DisplayChannel channel;
		public final String provider;
		/**
		 * Null when opened without a return action; otherwise a wrapper that runs the action on
		 * the entity scheduler only if the player is still online.
		 */
		public final Runnable returnTo;
		/**
		 * The same instance is shared by every state copied through at or from, so a pending save
		 * blocks saves from any other menu in the tree.
		 */
		public final AtomicBoolean saving;
		public String filter = "all";

		public String event = "";

		/**
		 * parentView and parentData are set only by from, which navigate calls; at copies them
		 * unchanged, so a sibling state keeps the same back target.
		 */
		private Class<? extends View> parentView;

		private Data parentData;

		/** Creates a state for the provided channel and optional provider. */
		public Data(final UUID player, final DisplayChannel channel, final String provider,
				final Runnable returnTo, final AtomicBoolean saving) {
			this.player = player;
			this.channel = channel;
			this.provider = provider;
			this.returnTo = returnTo;
			this.saving = saving;
		}

		/** Copies menu state into another channel or provider. */
		public Data at(final DisplayChannel channel, final String provider) {
			final var data = new Data(player, channel, provider, returnTo, saving);
			data.filter = filter;
			data.event = event;
			data.parentView = parentView;
			data.parentData = parentData;
			return data;
		}

		/** Creates a child state that returns to the given view and state. */
		private Data from(final Class<? extends View> view, final Data parent) {
			// Starting from at keeps the filter, event and shared saving flag; only the parent
			// link is replaced.
			final var data = at(channel, provider);
			data.parentView = view;
			data.parentData = parent;
			return data;
		}
	}

	/**
	 * Per player, the context ids of confirmation views currently open; the service is told the
	 * player is editing while that set is non-empty.
	 */
	private final Map<UUID, Set<UUID>> editors = new ConcurrentHashMap<>();

	void editing(final Player player, final UUID context, final boolean open) {
		final var set = editors.computeIfAbsent(player.getUniqueId(), id -> new HashSet<>());
		if (open) set.add(context);
		else set.remove(context);
		service.editing(player, !set.isEmpty());
		// Dropping an empty set stops the map from keeping an entry per player, and the next open
		// creates a fresh set through computeIfAbsent.
		if (set.isEmpty()) editors.remove(player.getUniqueId());
	}

	final RCorePlayerDisplayService service;

	final PlatformScheduler scheduler;
	private final Supplier<R18nManager> translationManager;
	/**
	 * Assigned by install; open dereferences it, so install must run before any menu is opened.
	 */
	private ViewFrame frame;

	/** Uses the initialized global translation manager. */
	public DisplayMenus(final RCorePlayerDisplayService service, final PlatformScheduler scheduler) {
		this(service, scheduler, null);
	}

	/** Uses the supplied translation manager, falling back to the global one when it is null. */
	public DisplayMenus(final RCorePlayerDisplayService service, final PlatformScheduler scheduler,
			final R18nManager translations) {
		this.service = service;
		this.scheduler = scheduler;
		// The supplier is evaluated on every translations() call, so the global manager is looked
		// up at use time rather than at construction.
		this.translationManager = () -> translations != null ? translations : R18nManager.getInstance();
	}

	/** Constructs every menu class around this graph for explicit registration. */
	public View[] views() {
		// The platform confirmation view reports opening and closing to editing, so the player
		// counts as editing while it is shown.
		return new View[]{new PlayerDisplaySettingsView(this), new DisplayChannelSettingsView(this),
				new DisplayProviderSettingsView(this), new DisplayProviderOptionView(this),
				new DisplayProviderListView(this), new DisplayCycleOrderView(this),
				new DisplayEventSettingsView(this), new DisplayEventDetailView(this),
				new DisplayWorldSettingsView(this), new HudConfirmationView(this),
				new ConfirmationView(this::translations,
						(p, c) -> editing(p, c, true), (p, c) -> editing(p, c, false))};
	}

	/** Installs the opener used by provider settings entrances. */
	public void install(final ViewFrame frame) {
		this.frame = frame;
		// Registers open as the service's settings opener, so provider settings entrances come
		// back into this menu graph.
		service.settingsOpener(this::open);
	}

	/** Opens the HUD root or a provider page, deferring to the player's scheduler when a return action is given. */
	public void open(final Player player, final String provider, final Runnable returnTo) {
		// The channel comes from the first provider with a matching id; a blank or unknown
		// provider falls back to the scoreboard channel.
		final var channel = service.providers().stream().filter(d -> d.id().equals(provider))
				.map(DisplayProvider.Descriptor::channel).findFirst().orElse(DisplayChannel.SCOREBOARD);
		final Runnable safeReturn = returnTo == null ? null
				: () -> scheduler.runAtEntity(player, () -> {
			if (player.isOnline()) returnTo.run();
		});
		final var data = new Data(player.getUniqueId(), channel, provider, safeReturn, new AtomicBoolean());
		final Runnable show = () -> {
			if (player.isOnline())
				frame.open(provider.isBlank() ? PlayerDisplaySettingsView.class : DisplayProviderSettingsView.class,
						player, Map.of(DATA_KEY, data));
		};
		// With no return action the view opens immediately on the calling thread; otherwise
		// opening waits for the entity scheduler.
		if (returnTo == null) show.run();
		else scheduler.runAtEntity(player, show);
	}

	/** Returns the navigation state. */
	static Data data(final Context context) {
		// Throws NullPointerException when the context carries no initial data, and the cast
		// assumes the hud entry holds a Data.
		return (Data) ((Map<?, ?>) Objects.requireNonNull(
				context.getInitialData(), "HUD navigation state missing")).get(DATA_KEY);
	}

	/** Returns the configured translation service. */
	R18nManager translations() {
		return Objects.requireNonNull(this.translationManager.get(), "Translations unavailable");
	}

	/** Resolves static text for the viewer locale at render time. */
	Component text(final Player player, final String key) {
		// Every static key is prefixed with hud., so key value.on resolves hud.value.on.
		return translations().msg("hud." + key).toComponent(player);
	}

	/** Resolves generic states and preserves provider/player dynamic names. */
	Component label(final Player player, final Object value) {
		// For example, Mode.STACK resolves hud.value.stack, true resolves hud.value.on, the listed
		// string BOSS_BAR resolves hud.value.boss_bar, and any other value, including an unlisted
		// string or a number, is shown as plain text, with null shown as null.
		return switch (value) {
			case Component component -> component;
			case Enum<?> enumeration -> text(player, "value." + enumeration.name().toLowerCase(Locale.ROOT));
			case Boolean state -> text(player, state ? "value.on" : "value.off");
			case String s when Set.of("ACTION_BAR", "BOSS_BAR", "ALWAYS_VISIBLE", "MENUS_ONLY", "DEFAULT", "PINK",
					"BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE", "PROGRESS", "NOTCHED_6", "NOTCHED_10",
					"NOTCHED_12", "NOTCHED_20").contains(s) -> text(player, "value." + s.toLowerCase(Locale.ROOT));
			case null, default -> Component.text(String.valueOf(value));
		};
	}

	/** Keeps built-in providers localizable from rCore while preserving custom provider names. */
	Component providerName(final Player player, final DisplayProvider.Descriptor descriptor) {
		final var built = Set.of("rdq:quest", "rdr:storage", "rds:ledger", "rds:stock", "rds:shop",
				"rda:mana", "rdt:territory", "rdt:nexus").contains(descriptor.id());
		// Built-in ids use a local key with the colon replaced, so rda:mana reads
		// hud.provider_names.rda_mana; other providers use their own nameKey.
		final var key = built ? "hud.provider_names." + descriptor.id().replace(':', '_') : descriptor.nameKey();
		return translations().msg(key).toComponent(player);
	}

	/** Opens a child menu and stores its return view in the child. */
	void navigate(final Context context, final Class<? extends View> view, final Data child) {
		final var current = Objects.requireNonNull(context.getRoot(), "HUD view missing")
				.getClass().asSubclass(View.class);
		// The current view's class and Data become the child's parent through from, so back can
		// reopen this exact view with this state.
		context.openForPlayer(view, Map.of(DATA_KEY, child.from(current, data(context))));
	}

	/** Reopens the current view with its current state. */
	void refresh(final Context context) {
		final var view = Objects.requireNonNull(context.getRoot(), "HUD view missing")
				.getClass().asSubclass(View.class);
		context.openForPlayer(view, Map.of(DATA_KEY, data(context)));
	}

	/** Restores only previous explicit menu transitions. */
	boolean back(final Context context) {
		final var data = data(context);
		// Views that were opened directly rather than through navigate have no parent, and the
		// caller then chooses its own fallback.
		if (data.parentView == null || data.parentData == null) return false;
		context.openForPlayer(data.parentView, Map.of(DATA_KEY, data.parentData));
		return true;
	}

	/** Reads the cache synchronously and asynchronously loads absent state through a scheduler-safe refresh. */
	DisplayPreferences preferences(final RenderContext render) {
		final var cached = this.service.cached(render.getPlayer().getUniqueId());
		// A cache hit returns at once; on a miss the load starts and null is returned, so the
		// views skip their buttons for now.
		if (cached.isPresent()) return cached.get();
		this.service.load(render.getPlayer().getUniqueId()).whenComplete((loaded, error) ->
				this.scheduler.runAtEntity(render.getPlayer(), () -> {
			// The load can finish after the menu closed or the player left, so both are checked on
			// the entity thread before anything is reopened or sent.
			if (!render.isActive() || !render.getPlayer().isOnline()) return;
			// On success, refresh reopens the view so its render calls preferences again.
			if (error == null) refresh(render);
			else translations().msg("hud.load_failed").send(render.getPlayer());
		}));
		return null;
	}

	/** Applies exactly one mutation to the revision that produced the clicked row. */
	void save(final Context context, final long revision, final UnaryOperator<DisplayPreferences> change) {
		final var data = data(context);
		final var player = context.getPlayer();
		// A click from anyone other than the player who owns this state is ignored without a
		// message.
		if (!data.player.equals(player.getUniqueId())) return;
		if (!player.hasPermission("rcore.hud")) { translations().msg("error.no-permission").send(player); return; }
		// Only the first of several rapid clicks passes compareAndSet; the rest are dropped until
		// the completion handler clears the flag.
		if (!data.saving.compareAndSet(false, true)) return;
		translations().msg("hud.saving").send(player);
		this.service.update(data.player, revision, change)
				.whenComplete((saved, error) -> this.scheduler.runAtEntity(player, () -> {
			// The flag is cleared before the online check, so a failed save or a departed player
			// never leaves later saves blocked.
			data.saving.set(false);
			if (!player.isOnline()) return;
			translations().msg(error == null ? "hud.saved" : "hud.save_failed").send(player);
			if (context.isActive()) refresh(context);
		}));
	}

	/** Applies the scope-specific reset after confirmation. */
	void reset(final SlotClickContext click, final DisplayPreferences preferences, final String scope) {
		final var data = data(click);
		final Consumer<Boolean> callback = confirmed -> {
			// The callback runs when the confirmation answers; a refusal or a different player
			// ends it without changes.
			if (!confirmed || !data.player.equals(click.getPlayer().getUniqueId())) return;
			if (!click.getPlayer().hasPermission("rcore.hud")) {
				translations().msg("error.no-permission").send(click.getPlayer());
				return;
			}
			// Same single-save guard as save, checked only after confirmation so an unanswered
			// dialog never holds the flag.
			if (!data.saving.compareAndSet(false, true)) return;
			this.service.update(data.player, preferences.revision(), current -> {
				// Provider scope restores the provider's defaults from its descriptor and turns
				// every declared event off with duration 5 and cooldown 10; without a descriptor
				// the preferences are returned unchanged.
				if (scope.equals("provider")) {
					final var descriptor = descriptor(data.provider, preferences);
					if (descriptor == null) return current;
					var next = current.withProvider(descriptor.id(),
							DisplayPreferences.Provider.defaults(descriptor.defaultEnabled(), descriptor.priority()));
					for (final var event : descriptor.events())
						next = next.withEvent(descriptor.id() + "/" + event.key(),
								new DisplayPreferences.Event(false, 5, 10));
					return next;
				}
				// The all scope resets every channel, and any other scope resets only the state's
				// channel. The ids include available and stored providers on that channel, so
				// removed ones are reset too, and each reset channel is then passed to migrated
				// with edited: plus the channel.
				var next = current;
				for (final var channel : DisplayChannel.values())
					if (scope.equals("all") || channel == data.channel) {
						final Set<String> ids = new HashSet<>();
						service.providers().stream().filter(d -> d.channel() == channel).forEach(d -> ids.add(d.id()));
						current.providers().forEach((id, provider) -> {
							if (provider.channel() == channel) ids.add(id);
						});
						next = next.reset(channel, ids).migrated("edited:" + channel);
					}
				return next;
			}).whenComplete((saved, error) -> this.scheduler.runAtEntity(click.getPlayer(), () -> {
				// Unlike save, the menu is refreshed even when the player went offline, if the
				// click context is still active.
				data.saving.set(false);
				if (click.getPlayer().isOnline())
					translations().msg(error == null ? "hud.saved" : "hud.save_failed").send(click.getPlayer());
				if (click.isActive()) refresh(click);
			}));
		};
		// The all scope uses the platform confirmation view and other scopes the HUD one; both get
		// the message key hud.reset_ plus the scope, this state, and the callback.
		final Class<? extends ConfirmationView> type = scope.equals("all") ? ConfirmationView.class
				: HudConfirmationView.class;
		click.openForPlayer(type, Map.of("key", "hud.reset_" + scope,
				"initialData", Map.of(DATA_KEY, data), "callback", callback));
	}

	/** Finds the descriptor for an available provider identifier. */
	DisplayProvider.Descriptor descriptor(final String id) {
		return service.providers().stream().filter(provider -> provider.id().equals(id)).findFirst().orElse(null);
	}

	/** Finds an available descriptor, or projects safe metadata for a removed provider retained in settings. */
	DisplayProvider.Descriptor descriptor(final String id, final DisplayPreferences preferences) {
		final var available = descriptor(id);
		if (available != null) return available;
		final var stored = preferences.providers().get(id);
		// A provider the service no longer offers but which is still stored with a channel gets a
		// placeholder named by hud.unavailable with a gray dye icon; without a stored channel the
		// result is null.
		if (stored == null || stored.channel() == null) return null;
		return new DisplayProvider.Descriptor(id, stored.channel(), "hud.unavailable", Material.GRAY_DYE,
				false, 0, 20, "", "", List.of(), List.of());
	}

	/** Builds the one persistent sequence used by stack and cycle for the selected channel. */
	List<DisplayProvider.Descriptor> ordered(final Data data, final DisplayPreferences preferences) {
		final var providers = new ArrayList<DisplayProvider.Descriptor>(service.providers());
		// Stored ids the service no longer offers are added as placeholders so they keep a place
		// in the order.
		for (final var id : preferences.providers().keySet())
			if (descriptor(id) == null) {
				final var retained = descriptor(id, preferences);
				if (retained != null) providers.add(retained);
			}
		// Sorted by stored order with id as the tie-breaker, so orders a:0, b:0, c:1 give a, b, c.
		return providers.stream().filter(provider -> provider.channel() == data.channel)
				.sorted(Comparator.comparingInt((DisplayProvider.Descriptor provider) ->
						preferences.provider(provider).order()).thenComparing(DisplayProvider.Descriptor::id))
				.toList();
	}

	/** Swaps the selected provider one position in the channel order, or reports the boundary without changes. */
	void move(final Context context, final DisplayPreferences preferences, final int direction) {
		final var data = data(context);
		final var sequence = new ArrayList<>(ordered(data, preferences));
		// Stays -1 when the selected provider is not in this channel's sequence.
		int current = -1;
		for (int index = 0; index < sequence.size(); index++)
			if (sequence.get(index).id().equals(data.provider)) current = index;
		if (current < 0) { translations().msg("hud.unavailable").send(context.getPlayer()); return; }
		// With three providers, moving the first up (direction -1) or the last down (+1) reports
		// the boundary and saves nothing.
		if (current + direction < 0 || current + direction >= sequence.size()) {
			translations().msg("hud.order_boundary").send(context.getPlayer());
			return;
		}
		Collections.swap(sequence, current, current + direction);
		// Every provider in the channel is rewritten with its list index as its order, so stored
		// orders 0, 0, 5 become 0, 1, 2 after any move.
		save(context, preferences.revision(), stored -> {
			var next = stored;
			for (int index = 0; index < sequence.size(); index++) {
				final var item = sequence.get(index);
				// Each provider's other settings come from stored, the preferences handed to the
				// change, and only the order is replaced.
				next = next.withProvider(item.id(), stored.provider(item).order(index));
			}
			return next;
		});
	}

	/** Converts a runtime status code to its translated text, mapping unknown codes to unavailable. */
	Component status(final Player player, final String value) {
		// Only the part before the first colon picks the text, so provider-failed:x maps to
		// provider-failed, and null counts as loading.
		String key = value == null ? "loading" : value.split(":", 2)[0];
		if (!Set.of(
				"loading",
				"off",
				"hidden",
				"unsupported",
				"external",
				"unavailable",
				"automatic",
				"pinned",
				"cycle",
				"stack",
				"event",
				"fixed",
				"available",
				"disabled",
				"provider-failed",
				"provider-timeout",
				"legacy-unmanaged",
				"target",
				"load-failed",
				"save-failed",
				"migration-failed").contains(key))
			key = "unavailable";
		return text(player, "status_text." + key);
	}

	/** Returns the value after the current one in the list, wrapping around. */
	static <T> T next(final List<T> values, final T current) {
		// indexOf finds the first match or -1, so an unknown current maps to the first element; an
		// empty list throws ArithmeticException from % 0.
		return values.get((values.indexOf(current) + 1) % values.size());
	}
}
