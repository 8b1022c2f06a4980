/*
 * A reward made of child rewards plus a parallel flag, built from JSON through its creator. Its
 * estimate is the sum of its children's estimates.
 */
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Several rewards granted together, at once or one after another.
 */
public final class CompositeReward extends AbstractReward {

    private final boolean parallel;
    private final List<AbstractReward> children;

    @JsonCreator
    public CompositeReward(@JsonProperty("parallel") final boolean parallel,
                           @JsonProperty("children") final List<AbstractReward> children) {
        this.parallel = parallel;
        // List.copyOf keeps an unmodifiable snapshot and throws NullPointerException for a null
        // list or a null child.
        this.children = List.copyOf(children);
    }

    public boolean isParallel() {
        return this.parallel;
    }

    @JsonProperty("children")
    public @NotNull List<AbstractReward> children() {
        return this.children;
    }

    @Override
    public @NotNull String typeId() {
        return "composite";
    }

    @Override
    public double estimatedValue() {
        // Adds every child's estimate whatever the parallel flag says. For children worth 5 and 20
        // the result is 25, and an empty list gives 0.0. Nested composites and choices add their
        // own totals.
        return this.children.stream().mapToDouble(AbstractReward::estimatedValue).sum();
    }
}
