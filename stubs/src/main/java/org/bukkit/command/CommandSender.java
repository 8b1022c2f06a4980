/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Someone who runs commands and receives messages; on Paper an Adventure audience. */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}
