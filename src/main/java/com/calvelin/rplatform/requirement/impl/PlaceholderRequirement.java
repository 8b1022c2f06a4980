/*
 * Holds an expansion name, a comparator and a value under the type id "placeholder". All three are
 * stored exactly as passed.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * A placeholder's value for the player compared with a value.
 */
public final class PlaceholderRequirement extends AbstractRequirement {

    private final String expansion;
    private final Comparator op;
    /**
     * The value stays a String even when op is an ordering comparator such as GE, so anything that
     * compares it numerically must parse it first.
     */
    private final String value;

    public PlaceholderRequirement(final String expansion, final Comparator op, final String value) {
        this.expansion = expansion;
        this.op = op;
        this.value = value;
    }

    public String getExpansion() {
        return this.expansion;
    }

    public Comparator getOp() {
        return this.op;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public @NotNull String typeId() {
        return "placeholder";
    }
}
