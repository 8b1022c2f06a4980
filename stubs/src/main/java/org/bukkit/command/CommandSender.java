/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Someone who runs commands and receives messages; on Paper an Adventure audience. */
public interface CommandSender extends Audience {

    String getName();

    /** Bukkit: a plain or legacy section-sign message. */
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
