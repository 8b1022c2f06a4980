/*
 * Holds a combining mode, a minimum and child requirements under the type id "composite". The
 * class only stores these values; it evaluates nothing.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Requirements combined: all, any, or at least a minimum of them.
 */
public final class CompositeRequirement extends AbstractRequirement {

    private final CompositeMode mode;
    /**
     * The minimum is stored whatever the mode, so an AND or OR instance still carries one, and
     * nothing here relates it to the number of children.
     */
    private final int minimum;
    private final List<AbstractRequirement> children;

    public CompositeRequirement(final CompositeMode mode, final int minimum, final List<AbstractRequirement> children) {
        this.mode = mode;
        this.minimum = minimum;
        // List.copyOf snapshots the children into an unmodifiable list and rejects a null list or
        // a null child with NullPointerException.
        this.children = List.copyOf(children);
    }

    public CompositeMode mode() {
        return this.mode;
    }

    public int minimum() {
        return this.minimum;
    }

    public List<AbstractRequirement> children() {
        return this.children;
    }

    /**
     * How the children combine.
     */
    public enum CompositeMode {
        AND,
        OR,
        MINIMUM
    }

    @Override
    public @NotNull String typeId() {
        return "composite";
    }
}
