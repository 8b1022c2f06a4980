/*
 * Stand-in: joins a stand-in Paper server to the stand-in proxy in the same JVM, as the backend of that name on the
 * proxy: players' plugin messages go to the proxy, the proxy's messages to that backend reach the server's channel
 * listeners, and players who reach or leave that backend on the proxy join or quit the server.
 */
package org.bukkit.standin;

import com.velocitypowered.proxy.StandInProxy;
import java.nio.file.Path;

public final class StandInNetwork {

    private StandInNetwork() {
    }

    /** Makes the server the proxy's backend of that name. */
    public static void link(final StandInProxy proxy, final String name, final StandInServer server) {
        proxy.registerServer(name, (player, channel, data) ->
                server.runOnMain(() -> server.deliverPluginMessage(player, channel, data)));
        server.proxyLink((player, channel, data) -> proxy.backendMessage(player.getName(), channel, data));
        proxy.onMove((player, from, to) -> server.runOnMain(() -> {
            if (name.equals(from) && !name.equals(to)) {
                server.quit(player);
            }
            if (name.equals(to) && !name.equals(from)) {
                server.join(player);
            }
        }));
    }

    /**
     * Arguments: plugin jar, run folder, shared secret. The proxy's plugins folder is run/proxy, the Paper
     * server's run/lobby; it is the proxy's backend "lobby", and "games" is a second backend with no server.
     * Console lines go to the Paper server, or to the proxy when they start with "proxy ".
     */
    public static void main(final String[] args) throws Exception {
        final Path jar = Path.of(args[0]);
        final Path run = Path.of(args[1]);
        final StandInProxy proxy = new StandInProxy(jar, run.resolve("proxy"), args[2], "default");
        proxy.start();
        final StandInServer lobby = new StandInServer(run.resolve("lobby"));
        lobby.load(jar);
        link(proxy, "lobby", lobby);
        proxy.registerServer("games");
        lobby.enable();
        lobby.runConsole(line -> {
            if (line.startsWith("proxy ")) {
                proxy.consoleLine(line.substring("proxy ".length()));
                return true;
            }
            return false;
        });
        proxy.stop();
        System.exit(0);
    }
}
