/*
 * Stand-in: small working replacement of the maker's command framework com.calvelin.commands.v2 (which cannot be had
 * here), the members this project calls and the route registration its start uses.
 */
package com.calvelin.commands.v2;

/** Runs one routed command. */
@FunctionalInterface
public interface CommandHandler {

    void handle(CommandContext context);
}
