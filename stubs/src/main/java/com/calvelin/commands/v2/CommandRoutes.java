/*
 * Stand-in: small working replacement of the maker's command framework com.calvelin.commands.v2 (which cannot be had
 * here), the members this project calls and the route registration its start uses.
 */
package com.calvelin.commands.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Routes {@code /<command> <sub> [arguments]} to handlers by name. A route is declared as
 * {@code "sub <name:type> [name:type]"}; types are {@code player} (an offline player by name) and
 * {@code string}; square brackets mark an optional argument.
 */
public final class CommandRoutes implements CommandExecutor {

    private final String command;
    private final CommandMessages messages;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, CommandHandler> handlers = new HashMap<>();

    private CommandRoutes(final String command, final CommandMessages messages) {
        this.command = command;
        this.messages = messages;
    }

    /** Registers the plugin.yml command of that name after checking the plugin's translations. */
    public static CommandRoutes register(final JavaPlugin plugin, final String command, final CommandMessages messages) {
        messages.validateLocalization(plugin.getClass().getClassLoader());
        final CommandRoutes routes = new CommandRoutes(command, messages);
        plugin.getCommand(command).setExecutor(routes);
        return routes;
    }

    /** Declares a route run by the handler of that name, for senders with the permission. */
    public CommandRoutes route(final String pattern, final String handler, final String permission) {
        final String[] words = pattern.split(" ");
        this.routes.put(words[0], new Route(pattern, handler, permission, Arrays.copyOfRange(words, 1, words.length)));
        return this;
    }

    public CommandRoutes handlers(final Map<String, CommandHandler> handlers) {
        this.handlers.putAll(handlers);
        return this;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        final Route route = args.length == 0 ? null : this.routes.get(args[0]);
        if (route == null) {
            this.messages.send(sender, CommandTranslationContract.USAGE, Map.of("command", this.command,
                    "usage", this.command + " <" + String.join("|", this.routes.keySet()) + ">"));
            return true;
        }
        if (!sender.hasPermission(route.permission())) {
            this.messages.send(sender, CommandTranslationContract.NO_PERMISSION, Map.of("permission", route.permission()));
            return true;
        }
        final Map<String, Object> arguments = new HashMap<>();
        final List<String> values = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        for (final String parameter : route.parameters()) {
            final boolean optional = parameter.startsWith("[");
            final String[] nameAndType = parameter.substring(1, parameter.length() - 1).split(":");
            if (values.isEmpty()) {
                if (optional) {
                    continue;
                }
                this.messages.send(sender, CommandTranslationContract.USAGE, Map.of("command", this.command,
                        "usage", this.command + " " + route.pattern()));
                return true;
            }
            final String value = values.removeFirst();
            if (nameAndType[1].equals("player")) {
                final OfflinePlayer player = Arrays.stream(Bukkit.getOfflinePlayers())
                        .filter(candidate -> value.equalsIgnoreCase(candidate.getName())).findFirst().orElse(null);
                if (player == null) {
                    this.messages.send(sender, CommandTranslationContract.PLAYER_NOT_FOUND, Map.of("player", value));
                    return true;
                }
                arguments.put(nameAndType[0], player);
            } else {
                arguments.put(nameAndType[0], value);
            }
        }
        this.handlers.get(route.handler()).handle(new CommandContext(sender, arguments));
        return true;
    }

    private record Route(String pattern, String handler, String permission, String[] parameters) {
    }
}
