package com.calvelin.core.api.display;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

/**
 * What a provider shows at one moment: the sidebar title and lines, or a boss bar's name,
 * progress, colour and overlay. Equal snapshots are not redrawn.
 *
 * @param title sidebar title or boss-bar name
 * @param lines sidebar lines, top first
 * @param progress boss-bar progress, kept within 0..1
 * @param color boss-bar colour
 * @param overlay boss-bar overlay
 */
public record DisplaySnapshot(Component title, List<Component> lines, float progress, BossBar.Color color,
                              BossBar.Overlay overlay) {

    public DisplaySnapshot {
        Objects.requireNonNull(title, "title");
        lines = List.copyOf(lines);
        Objects.requireNonNull(color, "color");
        Objects.requireNonNull(overlay, "overlay");
        // Adventure refuses a boss-bar progress outside 0..1.
        progress = Math.clamp(progress, 0.0F, 1.0F);
    }
}
