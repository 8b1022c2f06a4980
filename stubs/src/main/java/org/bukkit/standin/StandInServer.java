/*
 * Stand-in: a plain stand-in Paper server (the real one cannot be had here) that starts this project's core plugin.
 * It reads plugin.yml from each plugin jar, builds the main class, gives it a data folder and its config.yml,
 * enables it, runs the scheduler at 20 ticks a second (tests tick it by hand) and reads console lines: a server
 * command, or a stand-in line that makes a player join, quit, change world, run a command, click a menu slot, close
 * a menu, hit another player or die. It prints what players and the console receive (chat as plain text), sidebar and boss-bar changes, and the
 * open menu's slots.
 */
package org.bukkit.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, BukkitScheduler, GlobalRegionScheduler, RegionScheduler,
        AsyncScheduler, PluginManager, ServicesManager, ScoreboardManager, ItemFactory, Messenger {

    private final Path pluginsDirectory;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new Console();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final StandInScoreboard mainScoreboard = new StandInScoreboard();
    private final Map<String, Map<Plugin, PluginMessageListener>> incoming = new ConcurrentHashMap<>();
    private volatile PluginMessageSink proxyLink;
    private volatile Thread primaryThread = Thread.currentThread();
    private long currentTick;

    public StandInServer(final Path pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
        Bukkit.setServer(this);
        this.world("world");
    }

    /** Arguments: plugins folder, then the plugin jars; then console lines until "stop". */
    public static void main(final String[] args) throws Exception {
        final StandInServer server = new StandInServer(Path.of(args[0]));
        for (final String jar : Arrays.copyOfRange(args, 1, args.length)) {
            server.load(Path.of(jar));
        }
        server.enable();
        server.runConsole(line -> false);
        System.exit(0);
    }

    /**
     * Ticks 20 times a second and runs console lines on the main thread until "stop", which
     * disables the plugins. A line the given handler takes is not run as a server line.
     */
    public void runConsole(final Predicate<String> otherLines) throws InterruptedException {
        final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = console.readLine()) != null) {
                    lines.add(line.strip());
                }
            } catch (final IOException ignored) {
                // console closed
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            final long next = System.nanoTime() + 50_000_000L;
            String line;
            while ((line = lines.poll()) != null) {
                if (line.equals("stop")) {
                    this.disable();
                    return;
                }
                try {
                    if (!otherLines.test(line)) {
                        this.consoleLine(line);
                    }
                } catch (final RuntimeException exception) {
                    this.print("Error: " + exception);
                }
            }
            this.tick();
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /** A stand-in line, or else a server command run by the console. */
    public void consoleLine(final String line) {
        final String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> this.join(words[1]);
            case "quit" -> this.quit(words[1]);
            case "perm" -> this.player(words[1]).addPermission(words[2]);
            case "op" -> this.player(words[1]).setOp(true);
            case "world" -> this.changeWorld(words[1], words[2]);
            case "click" -> this.player(words[1]).click(Integer.parseInt(words[2]));
            case "close" -> this.player(words[1]).closeInventory();
            case "hit" -> this.hit(words[1], words[2], false);
            case "shoot" -> this.hit(words[1], words[2], true);
            case "stat" -> this.statistic(words);
            case "kill" -> this.callEvent(new PlayerDeathEvent(this.player(words[1])));
            case "disable" -> this.disablePlugin(this.getPlugin(words[1]));
            case "as" -> this.dispatch(this.player(words[1]), line.substring(line.indexOf(words[1]) + words[1].length()).strip());
            case "" -> { }
            default -> this.dispatch(this.console, line);
        }
    }

    /** Loads a plugin from its jar: plugin.yml, its main class and commands. */
    public JavaPlugin load(final Path jar) throws IOException, ReflectiveOperationException {
        final Map<String, Object> values;
        try (JarFile file = new JarFile(jar.toFile())) {
            values = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
        }
        final PluginDescriptionFile description = new PluginDescriptionFile(values);
        final PluginClassLoader loader = new PluginClassLoader(jar.toUri().toURL());
        final JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        final Logger logger = Logger.getLogger(description.getName() + "@" + System.identityHashCode(plugin));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                StandInServer.this.print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, this.pluginsDirectory.resolve(description.getName()).toFile(), logger);
        description.getCommands().keySet().forEach(name -> this.commands.put(name, new PluginCommand(name, plugin)));
        this.plugins.add(plugin);
        return plugin;
    }

    public void enable() {
        this.plugins.forEach(plugin -> plugin.setEnabled(true));
    }

    /** Disables the plugins in reverse order. */
    public void disable() {
        this.plugins.reversed().forEach(this::disablePlugin);
    }

    /** Disables a plugin as Paper does: onDisable, the event, then its tasks, services and listeners go. */
    @Override
    public void disablePlugin(final Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        ((JavaPlugin) plugin).setEnabled(false);
        this.callEvent(new PluginDisableEvent(plugin));
        this.tasks.removeIf(task -> task.plugin == plugin);
        for (final RegisteredServiceProvider<?> service : this.services) {
            if (service.getPlugin() == plugin) {
                this.services.remove(service);
                this.callEvent(new ServiceUnregisterEvent(service));
            }
        }
        HandlerList.unregisterAll(plugin);
        this.incoming.values().forEach(listeners -> listeners.remove(plugin));
    }

    /** Runs one tick on the calling thread, which becomes the main thread. */
    public void tick() {
        this.primaryThread = Thread.currentThread();
        this.currentTick++;
        for (final Task task : List.copyOf(this.tasks)) {
            if (task.cancelled || task.nextTick > this.currentTick) {
                continue;
            }
            if (task.period > 0L) {
                task.nextTick += task.period;
            } else {
                this.tasks.remove(task);
            }
            if (task.async) {
                this.async.execute(task::runOnce);
            } else {
                task.runOnce();
            }
        }
        this.tasks.removeIf(task -> task.cancelled);
        this.players.values().forEach(StandInPlayer::printHudChanges);
    }

    public void tick(final int ticks) {
        for (int index = 0; index < ticks; index++) {
            this.tick();
        }
    }

    public StandInPlayer join(final String name) {
        final UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        final StandInPlayer player = this.known.computeIfAbsent(id, ignored -> new StandInPlayer(this, id, name));
        this.players.put(id, player);
        this.print(name + " joined the game");
        this.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(final String name) {
        final StandInPlayer player = this.player(name);
        this.players.remove(player.getUniqueId());
        this.print(name + " left the game");
        this.callEvent(new PlayerQuitEvent(player));
    }

    /** One player damages another, with a fist or an arrow. */
    public EntityDamageByEntityEvent hit(final String attacker, final String victim, final boolean projectile) {
        final StandInPlayer shooter = this.player(attacker);
        final Entity damager = projectile ? new Arrow(UUID.randomUUID(), shooter) : shooter;
        this.print(attacker + (projectile ? " shot " : " hit ") + victim);
        final EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, this.player(victim));
        this.callEvent(event);
        return event;
    }

    /** Links the server to a proxy: what players send on plugin channels goes there. */
    public void proxyLink(final PluginMessageSink sink) {
        this.proxyLink = sink;
    }

    /** A plugin message from the proxy on a player's connection, handed to the channel's listeners. */
    public void deliverPluginMessage(final UUID player, final String channel, final byte[] message) {
        final Player carrier = this.known.get(player);
        this.incoming.getOrDefault(channel, Map.of()).values()
                .forEach(listener -> listener.onPluginMessageReceived(channel, carrier, message));
    }

    /** Runs a task on the main thread at the next tick. */
    public void runOnMain(final Runnable task) {
        this.schedule(null, task, 0L, 0L, false);
    }

    void sendToProxy(final Player player, final String channel, final byte[] message) {
        if (this.proxyLink == null) {
            this.print("[" + player.getName() + " -> proxy] " + message.length + " bytes on " + channel + " (no proxy)");
        } else {
            this.proxyLink.send(player, channel, message);
        }
    }

    /** Where players' plugin messages go. */
    @FunctionalInterface
    public interface PluginMessageSink {

        void send(Player player, String channel, byte[] message);
    }

    private record Arrow(UUID getUniqueId, ProjectileSource getShooter) implements Projectile {

        @Override
        public EntityScheduler getScheduler() {
            // A null scheduler, where every Paper entity returns one.
            return null;
        }
    }

    /** {@code stat <player> <statistic> [material|entity] <value>}: sets one of a player's statistics. */
    private void statistic(final String[] words) {
        final StandInPlayer player = this.player(words[1]);
        final Statistic statistic = Statistic.valueOf(words[2]);
        final int value = Integer.parseInt(words[words.length - 1]);
        switch (statistic.getType()) {
            case UNTYPED -> player.setStatistic(statistic, value);
            case ENTITY -> player.setStatistic(statistic, EntityType.valueOf(words[3]), value);
            default -> player.setStatistic(statistic, Material.valueOf(words[3]), value);
        }
    }

    /** Moves a player to the world of that name. */
    public void changeWorld(final String name, final String world) {
        final StandInPlayer player = this.player(name);
        final World from = player.getWorld();
        player.world(this.world(world));
        this.callEvent(new PlayerChangedWorldEvent(player, from));
    }

    public World world(final String name) {
        return this.worlds.computeIfAbsent(name, ignored -> new StandInWorld(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
    }

    public StandInPlayer player(final String name) {
        return this.known.values().stream().filter(player -> player.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such player: " + name));
    }

    public CommandSender console() {
        return this.console;
    }

    /** Runs a command line such as "rcore status" for a sender. */
    public void dispatch(final CommandSender sender, final String commandLine) {
        if (!this.dispatchCommand(sender, commandLine)) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        }
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        final String[] words = commandLine.replaceFirst("^/", "").split("\\s+");
        final PluginCommand command = this.commands.get(words[0]);
        // Only the first word, without a leading slash, picks the command: aliases, the command's
        // permission and the usage shown when the executor returns false are not handled, as they
        // are on Bukkit.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            return false;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public CommandSender getConsoleSender() {
        return this.console;
    }

    /** Everything printed: logs and what players and the console received. */
    public List<String> output() {
        return this.output;
    }

    void print(final String line) {
        this.output.add(line);
        System.out.println(line);
    }

    Task schedule(final Plugin plugin, final Runnable runnable, final long delay, final long period, final boolean async) {
        final Task task = new Task(plugin, runnable, this.currentTick + Math.max(1L, delay), period, async);
        this.tasks.add(task);
        return task;
    }

    // Server

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    /** Found by reflection, as on Paper. */
    public double[] getTPS() {
        // Fixed values here; Paper reports the measured ticks per second over one, five and
        // fifteen minutes.
        return new double[] {20.0, 20.0, 20.0};
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return this;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(this.players.values());
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return this.known.values().toArray(OfflinePlayer[]::new);
    }

    @Override
    public Player getPlayer(final UUID id) {
        return this.players.get(id);
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public boolean isPrimaryThread() {
        // The main thread is whichever thread last called tick, so it follows runConsole or a
        // test.
        return Thread.currentThread() == this.primaryThread;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return this.mainScoreboard;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }

    @Override
    public ItemMeta getItemMeta(final Material material) {
        // AIR gets a meta here too, where Bukkit's item factory returns null.
        return material == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
    }

    @Override
    public com.destroystokyo.paper.profile.PlayerProfile createProfile(final UUID id) {
        return new StandInProfile(id);
    }

    @Override
    public org.bukkit.profile.PlayerProfile createPlayerProfile(final UUID id) {
        return new StandInProfile(id);
    }

    @Override
    public ItemFactory getItemFactory() {
        return this;
    }

    @Override
    public Inventory createInventory(final InventoryHolder holder, final int size, final Component title) {
        return new StandInInventory(holder, size, title);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(this.worlds.values());
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public void registerOutgoingPluginChannel(final Plugin plugin, final String channel) {
        // players may send on any channel here
    }

    @Override
    public void unregisterOutgoingPluginChannel(final Plugin plugin, final String channel) {
        // players may send on any channel here
    }

    @Override
    public void registerIncomingPluginChannel(final Plugin plugin, final String channel,
                                              final PluginMessageListener listener) {
        // One listener per plugin and channel: a second registration replaces the first, where
        // Bukkit keeps both.
        this.incoming.computeIfAbsent(channel, ignored -> new ConcurrentHashMap<>()).put(plugin, listener);
    }

    @Override
    public void unregisterIncomingPluginChannel(final Plugin plugin, final String channel,
                                                final PluginMessageListener listener) {
        this.incoming.getOrDefault(channel, new HashMap<>()).remove(plugin, listener);
    }

    @Override
    public PluginCommand getPluginCommand(final String name) {
        return this.commands.get(name);
    }

    // Schedulers

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return this.schedule(plugin, task, 0L, 0L, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        final Task scheduled = new Task(plugin, task, 0L, 0L, true);
        this.async.execute(scheduled::runOnce);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return this.schedule(plugin, task, delay, 0L, false);
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        return this.schedule(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(final Plugin plugin, final Runnable task, final long delay,
                                                 final long period) {
        return this.schedule(plugin, task, delay, period, true);
    }

    @Override
    public ScheduledTask run(final Plugin plugin, final Consumer<ScheduledTask> task) {
        return this.consumerTask(plugin, task, 0L, 0L, false);
    }

    @Override
    public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task, final long delayTicks) {
        if (delayTicks <= 0L) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
        return this.consumerTask(plugin, task, delayTicks, 0L, false);
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                        final long initialDelayTicks, final long periodTicks) {
        if (initialDelayTicks <= 0L) {
            throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        }
        // A period of 0 or less runs the task once here; Paper rejects it with
        // IllegalArgumentException.
        return this.consumerTask(plugin, task, initialDelayTicks, periodTicks, false);
    }

    @Override
    public ScheduledTask run(final Plugin plugin, final Location location, final Consumer<ScheduledTask> task) {
        return this.consumerTask(plugin, task, 0L, 0L, false);
    }

    @Override
    public ScheduledTask runNow(final Plugin plugin, final Consumer<ScheduledTask> task) {
        final Task[] scheduled = new Task[1];
        scheduled[0] = new Task(plugin, () -> task.accept(scheduled[0]), 0L, 0L, true);
        this.async.execute(scheduled[0]::runOnce);
        return scheduled[0];
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task, final long initialDelay,
                                        final long period, final TimeUnit unit) {
        // The stand-in counts async time in ticks too, rounded up.
        return this.consumerTask(plugin, task, (unit.toMillis(initialDelay) + 49L) / 50L,
                (unit.toMillis(period) + 49L) / 50L, true);
    }

    Task consumerTask(final Plugin plugin, final Consumer<ScheduledTask> task, final long delay, final long period,
                      final boolean async) {
        final Task[] scheduled = new Task[1];
        scheduled[0] = this.schedule(plugin, () -> task.accept(scheduled[0]), delay, period, async);
        return scheduled[0];
    }

    // Plugins and services

    @Override
    public Plugin getPlugin(final String name) {
        return this.plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // Only public methods, inherited ones included, are found, and the handler's priority and
        // ignoreCancelled are not read; Bukkit also takes the listener class's own non-public
        // methods and honours both settings.
        for (final Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class)) {
                continue;
            }
            method.setAccessible(true);
            try {
                final HandlerList handlers = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                handlers.register(new HandlerList.Registered(listener, plugin, event -> {
                    if (method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (final ReflectiveOperationException exception) {
                            this.print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                                    + plugin.getName() + ": " + exception.getCause());
                        }
                    }
                }));
            } catch (final ReflectiveOperationException exception) {
                throw new IllegalArgumentException("No handler list for " + method, exception);
            }
        }
    }

    @Override
    public void callEvent(final Event event) {
        // Priorities are not applied here, and a cancelled event still reaches handlers marked
        // ignoreCancelled, which Bukkit skips.
        event.getHandlers().handlers().forEach(registered -> registered.executor().accept(event));
    }

    @Override
    public <T> void register(final Class<T> service, final T provider, final Plugin plugin,
                             final ServicePriority priority) {
        final RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, plugin, provider, priority);
        this.services.add(registration);
        this.callEvent(new ServiceRegisterEvent(registration));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
        return (RegisteredServiceProvider<T>) this.services.stream()
                .filter(registration -> registration.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    @Override
    public <T> T load(final Class<T> service) {
        return Optional.ofNullable(this.getRegistration(service)).map(RegisteredServiceProvider::getProvider).orElse(null);
    }

    /** A task of any of the schedulers; it runs on the main thread unless async. */
    final class Task implements BukkitTask, ScheduledTask {

        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private long nextTick;
        private volatile boolean cancelled;

        Task(final Plugin plugin, final Runnable runnable, final long nextTick, final long period, final boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }

        void runOnce() {
            if (this.cancelled) {
                return;
            }
            try {
                this.runnable.run();
            } catch (final RuntimeException exception) {
                StandInServer.this.print("[WARNING] Task of " + (this.plugin == null ? "the server" : this.plugin.getName())
                        + " failed: " + exception);
            }
        }

        @Override
        public boolean isCancelled() {
            return this.cancelled;
        }

        @Override
        public void cancel() {
            this.cancelled = true;
        }
    }

    private record StandInWorld(UUID getUID, String getName) implements World {
    }

    /** Parent-first, as on Paper; a class no parent has is looked for in the other plugins' jars. */
    private final class PluginClassLoader extends URLClassLoader {

        static {
            // Plugin loaders ask each other for classes, so they lock per class name, not per loader.
            registerAsParallelCapable();
        }

        PluginClassLoader(final URL jar) {
            super(new URL[] {jar}, StandInServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            try {
                return this.findOwn(name);
            } catch (final ClassNotFoundException notHere) {
                for (final JavaPlugin plugin : StandInServer.this.plugins) {
                    if (plugin.getClass().getClassLoader() instanceof PluginClassLoader other && other != this) {
                        try {
                            return other.findOwn(name);
                        } catch (final ClassNotFoundException ignored) {
                            // not in that plugin either
                        }
                    }
                }
                throw notHere;
            }
        }

        private Class<?> findOwn(final String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                final Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    private final class Console implements CommandSender {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(final String permission) {
            return true;
        }

        @Override
        public void sendMessage(final Component message) {
            StandInServer.this.print("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public void sendMessage(final String message) {
            this.sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }
    }
}
