/*
 * Stand-in: a plain stand-in Velocity proxy (the real one cannot be had here) that starts this project's proxy
 * plugin. It reads velocity-plugin.json from the plugin jar, loads the main class in a class loader that
 * addToClasspath extends, builds it with Guice, fires the proxy events to its @Subscribe methods, runs its tasks
 * and takes console lines for backends, players and plugin messages. It prints what the proxy sends to backends.
 */
package com.velocitypowered.proxy;

import com.calvelin.rnetwork.NetworkEventEnvelope;
import com.calvelin.rnetwork.NetworkProtocolCodec;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

public final class StandInProxy implements ProxyServer, PluginManager, ChannelRegistrar, Scheduler {

    private final Path pluginJar;
    private final Path pluginsDirectory;
    private final NetworkProtocolCodec codec;
    private final String networkId;
    private final Map<String, Backend> servers = new ConcurrentHashMap<>();
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final List<ScheduledFuture<?>> tasks = new CopyOnWriteArrayList<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final List<MoveListener> moves = new CopyOnWriteArrayList<>();
    private PluginClassLoader loader;
    private Object plugin;

    /**
     * @param sharedSecret the network secret, to print what backends receive; null prints sizes only
     */
    public StandInProxy(final Path pluginJar, final Path pluginsDirectory, final String sharedSecret,
                        final String networkId) {
        this.pluginJar = pluginJar;
        this.pluginsDirectory = pluginsDirectory;
        this.codec = sharedSecret == null ? null : new NetworkProtocolCodec(sharedSecret);
        this.networkId = networkId;
    }

    /** Arguments: plugin jar, plugins directory, optional shared secret and network id; then console lines. */
    public static void main(final String[] args) throws Exception {
        final StandInProxy proxy = new StandInProxy(Path.of(args[0]), Path.of(args[1]),
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : "default");
        proxy.start();
        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.strip().equals("stop")) {
            proxy.consoleLine(line);
        }
        proxy.stop();
    }

    /** One console line: server, connect, move, disconnect or message. */
    public void consoleLine(final String line) {
        try {
            this.command(line.strip().split("\\s+"));
        } catch (final RuntimeException exception) {
            this.print("Error: " + exception.getMessage());
        }
    }

    private void command(final String[] words) {
        switch (words[0]) {
            case "server" -> this.registerServer(words[1]);
            case "connect" -> this.connect(words[1], words[2]);
            case "move" -> this.move(words[1], words[2]);
            case "disconnect" -> this.disconnect(words[1]);
            case "message" -> {
                // message <player> <module> <type> <recipient,...> [key=value ...], sent by the player's backend
                final Map<String, String> payload = new HashMap<>();
                Arrays.stream(words).skip(5).map(pair -> pair.split("=", 2)).forEach(pair -> payload.put(pair[0], pair[1]));
                final ProxiedPlayer carrier = this.player(words[1]);
                final List<UUID> recipients = Arrays.stream(words[4].split(",")).map(StandInProxy::playerId).toList();
                this.backendMessage(words[1], this.codec.encode(NetworkEventEnvelope.create(this.networkId, words[2],
                        words[3], carrier.id, recipients, carrier.connection.backend.name, 0L, payload)));
            }
            case "" -> { }
            default -> this.print("Unknown command. Use server, connect, move, disconnect, message or stop.");
        }
    }

    /** Loads the plugin from its jar, builds it and fires the initialize event. */
    public void start() throws IOException, ClassNotFoundException {
        final String descriptor;
        try (JarFile jar = new JarFile(this.pluginJar.toFile())) {
            descriptor = new String(jar.getInputStream(jar.getEntry("velocity-plugin.json")).readAllBytes(),
                    StandardCharsets.UTF_8);
        }
        final String id = field(descriptor, "id");
        this.loader = new PluginClassLoader(this.pluginJar.toUri().toURL(), getClass().getClassLoader());
        final Class<?> main = this.loader.loadClass(field(descriptor, "main"));
        final Injector injector = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(org.slf4j.Logger.class).toInstance(new PluginLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(this.pluginsDirectory.resolve(id));
        });
        this.plugin = injector.getInstance(main);
        this.fire(new ProxyInitializeEvent());
    }

    /** Fires the shutdown event and stops the scheduler. */
    public void stop() throws IOException {
        this.fire(new ProxyShutdownEvent());
        this.executor.shutdownNow();
        this.loader.close();
    }

    public RegisteredServer registerServer(final String name) {
        return this.servers.computeIfAbsent(name, Backend::new);
    }

    /** A backend whose plugin messages from the proxy go to the given sink, as (player, channel, data). */
    public RegisteredServer registerServer(final String name, final BackendLink link) {
        final Backend backend = (Backend) this.registerServer(name);
        backend.link = link;
        return backend;
    }

    /** Told when a player reaches a server (from null on join) or leaves the proxy (to null). */
    public void onMove(final MoveListener listener) {
        this.moves.add(listener);
    }

    /** Receives what the proxy sends to a backend. */
    @FunctionalInterface
    public interface BackendLink {

        void deliver(UUID player, String channel, byte[] data);
    }

    /** A player's move between servers. */
    @FunctionalInterface
    public interface MoveListener {

        void moved(String player, String from, String to);
    }

    /** A player joins; the proxy offers the named server as the initial one and listeners may change it. */
    public Player connect(final String name, final String server) {
        final ProxiedPlayer player = new ProxiedPlayer(playerId(name), name);
        this.players.put(player.id, player);
        final PlayerChooseInitialServerEvent choose = this.fire(
                new PlayerChooseInitialServerEvent(player, this.servers.get(server)));
        this.moveTo(player, (Backend) choose.getInitialServer().orElseThrow());
        return player;
    }

    public void move(final String name, final String server) {
        this.moveTo(this.player(name), this.servers.get(server));
    }

    public void disconnect(final String name) {
        final ProxiedPlayer player = this.players.remove(playerId(name));
        this.fire(new DisconnectEvent(player));
        this.moves.forEach(listener -> listener.moved(name, player.connection.backend.name, null));
    }

    /** A plugin message on the plugin's channel from the backend the player is on. */
    public PluginMessageEvent backendMessage(final String playerName, final byte[] data) {
        return this.fire(new PluginMessageEvent(this.player(playerName).connection, this.channel(), data));
    }

    /** A plugin message on a channel from the backend the player is on. */
    public PluginMessageEvent backendMessage(final String playerName, final String channel, final byte[] data) {
        return this.fire(new PluginMessageEvent(this.player(playerName).connection, MinecraftChannelIdentifier.from(channel), data));
    }

    /** A plugin message on the plugin's channel from the player's own client. */
    public PluginMessageEvent clientMessage(final String playerName, final byte[] data) {
        return this.fire(new PluginMessageEvent(this.player(playerName), this.channel(), data));
    }

    /** Plugin messages the proxy sent to a backend, oldest first. */
    public List<byte[]> received(final String server) {
        return this.servers.get(server).received;
    }

    /** Everything printed: the plugin's log and the messages to backends. */
    public List<String> output() {
        return this.output;
    }

    /** The class loader that holds the plugin and the jars it added. */
    public ClassLoader pluginClassLoader() {
        return this.loader;
    }

    public Set<ChannelIdentifier> channels() {
        return this.channels;
    }

    /** Scheduled tasks neither cancelled nor done. */
    public long activeTasks() {
        return this.tasks.stream().filter(task -> !task.isDone()).count();
    }

    public static UUID playerId(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private ProxiedPlayer player(final String name) {
        return Optional.ofNullable(this.players.get(playerId(name)))
                .orElseThrow(() -> new IllegalArgumentException("No such player: " + name));
    }

    private ChannelIdentifier channel() {
        return this.channels.stream().findFirst().orElseGet(() -> MinecraftChannelIdentifier.from("none:none"));
    }

    private void moveTo(final ProxiedPlayer player, final Backend backend) {
        final Connection previous = player.connection;
        player.connection = new Connection(player, backend);
        this.fire(new ServerConnectedEvent(player, backend));
        this.moves.forEach(listener -> listener.moved(player.name,
                previous == null ? null : previous.backend.name, backend.name));
    }

    private <E> E fire(final E event) {
        for (final Method method : this.plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(this.plugin, event);
                } catch (final IllegalAccessException | InvocationTargetException exception) {
                    this.print("Listener " + method.getName() + " failed: " + exception.getCause());
                }
            }
        }
        return event;
    }

    private void print(final String line) {
        this.output.add(line);
        System.out.println(line);
    }

    private static String field(final String json, final String name) {
        final Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("velocity-plugin.json has no " + name);
        }
        return matcher.group(1);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Optional<RegisteredServer> getServer(final String name) {
        return Optional.ofNullable(this.servers.get(name));
    }

    @Override
    public Optional<Player> getPlayer(final UUID uuid) {
        return Optional.ofNullable(this.players.get(uuid));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(this.players.values());
    }

    @Override
    public void addToClasspath(final Object owner, final Path path) {
        ((PluginClassLoader) owner.getClass().getClassLoader()).add(path);
    }

    @Override
    public void register(final ChannelIdentifier... identifiers) {
        this.channels.addAll(List.of(identifiers));
    }

    @Override
    public void unregister(final ChannelIdentifier... identifiers) {
        List.of(identifiers).forEach(this.channels::remove);
    }

    @Override
    public TaskBuilder buildTask(final Object owner, final Runnable task) {
        return new TaskBuilder() {
            private long periodMillis;

            @Override
            public TaskBuilder repeat(final long time, final TimeUnit unit) {
                this.periodMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // Every task, and each delayed connection from createConnectionRequest, shares one
                // scheduler thread, so they run one at a time; Velocity's scheduler instead runs
                // tasks on a pool of threads. Without repeat, the task runs once straight away.
                final ScheduledFuture<?> future = this.periodMillis > 0
                        ? StandInProxy.this.executor.scheduleAtFixedRate(task, 0L, this.periodMillis, TimeUnit.MILLISECONDS)
                        : StandInProxy.this.executor.schedule(task, 0L, TimeUnit.MILLISECONDS);
                StandInProxy.this.tasks.add(future);
                return () -> future.cancel(false);
            }
        };
    }

    /** Loads the plugin's own classes, and the jars added to it, before its parent's. */
    private static final class PluginClassLoader extends URLClassLoader {

        PluginClassLoader(final URL jar, final ClassLoader parent) {
            super(new URL[] {jar}, parent);
        }

        void add(final Path path) {
            try {
                addURL(path.toUri().toURL());
            } catch (final MalformedURLException exception) {
                throw new IllegalArgumentException(exception);
            }
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    try {
                        type = findClass(name);
                    } catch (final ClassNotFoundException notOwn) {
                        type = super.loadClass(name, false);
                    }
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }
    }

    private final class Backend implements RegisteredServer {

        private final String name;
        private final List<byte[]> received = new CopyOnWriteArrayList<>();
        private volatile BackendLink link;

        Backend(final String name) {
            this.name = name;
        }

        @Override
        public ServerInfo getServerInfo() {
            return new ServerInfo(this.name);
        }

        void receive(final UUID player, final ChannelIdentifier channel, final byte[] data) {
            this.received.add(data);
            if (this.link != null) {
                this.link.deliver(player, channel.getId(), data);
            }
            String text = data.length + " bytes";
            if (StandInProxy.this.codec != null) {
                try {
                    final NetworkEventEnvelope event = StandInProxy.this.codec.decode(data, StandInProxy.this.networkId,
                            System.currentTimeMillis());
                    text = event.moduleId() + "/" + event.eventType() + " actor " + event.actorUuid()
                            + " recipients " + event.recipientUuids() + " " + event.payload();
                } catch (final IllegalArgumentException | SecurityException exception) {
                    text += " (" + exception.getMessage() + ")";
                }
            }
            StandInProxy.this.print("[proxy -> " + this.name + "] " + text);
        }
    }

    private final class ProxiedPlayer implements Player {

        private final UUID id;
        private final String name;
        private volatile Connection connection;

        ProxiedPlayer(final UUID id, final String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return this.id;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(this.connection);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(final RegisteredServer server) {
            // Connecting takes a moment, as on a real proxy: the move happens after the caller goes on.
            return () -> StandInProxy.this.executor.schedule(() -> StandInProxy.this.moveTo(this, (Backend) server),
                    50L, TimeUnit.MILLISECONDS);
        }

        @Override
        public boolean sendPluginMessage(final ChannelIdentifier identifier, final byte[] data) {
            // Unlike Velocity, which sends the data to the player's client, this only prints the
            // data's size and reports success, whatever the channel.
            StandInProxy.this.print("[proxy -> client " + this.name + "] " + data.length + " bytes");
            return true;
        }
    }

    private record Connection(ProxiedPlayer player, Backend backend) implements ServerConnection {

        @Override
        public ServerInfo getServerInfo() {
            return this.backend.getServerInfo();
        }

        @Override
        public Player getPlayer() {
            return this.player;
        }

        @Override
        public boolean sendPluginMessage(final ChannelIdentifier identifier, final byte[] data) {
            // Unlike Velocity, nothing goes over a network to a backend: the bytes are kept for
            // received(), passed to any BackendLink and printed, and success is reported every
            // time.
            this.backend.receive(this.player.id, identifier, data);
            return true;
        }
    }

    private final class PluginLogger extends LegacyAbstractLogger {

        PluginLogger(final String name) {
            this.name = name;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(final Level level, final org.slf4j.Marker marker,
                                                   final String pattern, final Object[] arguments,
                                                   final Throwable throwable) {
            StandInProxy.this.print("[" + level + "] [" + this.name + "] "
                    + MessageFormatter.basicArrayFormat(pattern, arguments));
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
