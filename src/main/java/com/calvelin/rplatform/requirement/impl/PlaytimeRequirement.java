/*
 * Holds a playtime threshold in seconds as a long under the type id "playtime". For example, one
 * hour is 3600, and the value is stored without a range check.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;

import org.jetbrains.annotations.NotNull;

/**
 * Time played, in seconds.
 */
public final class PlaytimeRequirement extends AbstractRequirement {

    private final long seconds;

    public PlaytimeRequirement(final long seconds) {
        this.seconds = seconds;
    }

    public long getSeconds() {
        return this.seconds;
    }

    @Override
    public @NotNull String typeId() {
        return "playtime";
    }
}
