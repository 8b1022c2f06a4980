/*
 * Holds a plugin name, a statistic identifier, a comparator and a double threshold under the type
 * id "statistic". No argument is checked, so each is stored exactly as passed.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * A plugin's statistic compared with a value.
 */
public final class StatisticRequirement extends AbstractRequirement {

    private final String plugin;
    private final String identifier;
    private final Comparator op;
    /**
     * Kept as a double, so a whole-number threshold such as 10 is held as 10.0 and compared with
     * that precision.
     */
    private final double value;

    public StatisticRequirement(final String plugin, final String identifier, final Comparator op, final double value) {
        this.plugin = plugin;
        this.identifier = identifier;
        this.op = op;
        this.value = value;
    }

    public String getPlugin() {
        return this.plugin;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public Comparator getOp() {
        return this.op;
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public @NotNull String typeId() {
        return "statistic";
    }
}
