/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.command;

/** A command. */
public abstract class Command {

    private final String name;

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
