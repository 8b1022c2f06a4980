/*
 * Example plugin: the part another plugin plays beside the core plugin. It connects a sidebar provider and a
 * boss-bar provider to the core's HUD through DisplayConnection, and fires a provider event on /examplehud alert.
 */
package com.calvelin.example.hud;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayConnection;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.core.api.display.DisplaySnapshot;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExampleHudPlugin extends JavaPlugin {

    private DisplayConnection connection;

    @Override
    public void onEnable() {
        this.connection = DisplayConnection.connect(this, List.of(
                new Provider(new DisplayProvider.Descriptor("example:sidebar", DisplayChannel.SCOREBOARD,
                        "example.sidebar", Material.STONE, true, 10, 20, "", "", List.of(), List.of()),
                        player -> new DisplaySnapshot(Component.text("Example"), List.of(
                                Component.text("Hello " + player.getName()),
                                Component.text("World " + player.getWorld().getName())), 1.0F,
                                BossBar.Color.WHITE, BossBar.Overlay.PROGRESS)),
                new Provider(new DisplayProvider.Descriptor("example:bar", DisplayChannel.BOSSBAR, "example.bar",
                        Material.DIAMOND_SWORD, true, 10, 20, "", "",
                        List.of(new DisplayProvider.Option("style", "example.style", "solid", List.of("solid", "striped"))),
                        List.of(new DisplayProvider.EventType("alert", "example.alert", true))),
                        player -> new DisplaySnapshot(Component.text("Example bar"), List.of(), 0.5F,
                                BossBar.Color.GREEN, BossBar.Overlay.PROGRESS))
        ), () -> getLogger().info("Own HUD suspended; RCore shows it"));
        // /examplehud alert <player>: the bar provider's alert event
        getCommand("examplehud").setExecutor((sender, command, label, args) -> {
            final OfflinePlayer target = args.length != 2 ? null : Arrays.stream(Bukkit.getOfflinePlayers())
                    .filter(player -> args[1].equals(player.getName())).findFirst().orElse(null);
            if (target == null || !args[0].equals("alert")) {
                sender.sendMessage(Component.text("Usage: /examplehud alert <player>"));
                return true;
            }
            this.connection.service().ifPresent(service -> service.event(target.getUniqueId(), "example:bar", "alert",
                    "example", new DisplaySnapshot(Component.text("Alert!"), List.of(), 1.0F, BossBar.Color.RED,
                            BossBar.Overlay.PROGRESS)));
            return true;
        });
    }

    @Override
    public void onDisable() {
        this.connection.close();
    }

    /** The connection to the core's HUD service. */
    public DisplayConnection connection() {
        return this.connection;
    }

    /** A provider that is always available and renders from the player. */
    private record Provider(Descriptor descriptor, Function<Player, DisplaySnapshot> content)
            implements DisplayProvider {

        @Override
        public Context context(final Player player, final DisplayPreferences.Provider preferences) {
            return Context.available(this.descriptor.id());
        }

        @Override
        public CompletableFuture<DisplaySnapshot> render(final Player player, final DisplayPreferences.Provider preferences,
                                                         final boolean reducedMotion) {
            return CompletableFuture.completedFuture(this.content.apply(player));
        }
    }
}
