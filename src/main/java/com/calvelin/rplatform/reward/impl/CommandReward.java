/*
 * A reward carrying one command string under the type id "command", read from JSON. The command is
 * stored without a check and may be null, as the getter's annotation allows.
 */
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command run for the player.
 */
public final class CommandReward extends AbstractReward {

    private final String command;

    @JsonCreator
    public CommandReward(@JsonProperty("command") final String command) {
        this.command = command;
    }

    public @Nullable String getCommand() {
        return this.command;
    }

    @Override
    public @NotNull String typeId() {
        return "command";
    }

    @Override
    public double estimatedValue() {
        // A command has no amount to measure, so its estimate is always 0.0. It adds nothing to a
        // composite sum and ranks last in a choice.
        return 0.0D;
    }
}
