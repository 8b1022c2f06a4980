/*
 * A reward holding a selection limit and child rewards, built from JSON through its creator from
 * the maxSelections and children properties. Its estimate is the sum of the highest child
 * estimates, up to the limit.
 */
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Rewards the player chooses from, up to a number of them.
 */
public final class ChoiceReward extends AbstractReward {

    private final int maxSelections;
    private final List<AbstractReward> children;

    @JsonCreator
    public ChoiceReward(@JsonProperty("maxSelections") final int maxSelections,
                        @JsonProperty("children") final List<AbstractReward> children) {
        this.maxSelections = maxSelections;
        // List.copyOf throws NullPointerException for a null list or a null child. Otherwise it
        // keeps an unmodifiable snapshot.
        this.children = List.copyOf(children);
    }

    @JsonProperty("maxSelections")
    public int maxSelections() {
        return this.maxSelections;
    }

    @JsonProperty("children")
    public @NotNull List<AbstractReward> children() {
        return this.children;
    }

    @Override
    public @NotNull String typeId() {
        return "choice";
    }

    /**
     * The most the player can get: the best children they may pick.
     */
    @Override
    public double estimatedValue() {
        // Sorts the child estimates in descending order and sums the first maxSelections of them.
        // For children worth 5, 20 and 10 with a limit of 2, the result is 20 + 10 = 30. A limit
        // of 0 gives 0.0, a limit above the child count sums every child, and a negative limit
        // makes Stream.limit throw IllegalArgumentException.
        return this.children.stream().mapToDouble(AbstractReward::estimatedValue).boxed()
                .sorted(Comparator.reverseOrder()).limit(this.maxSelections).mapToDouble(Double::doubleValue).sum();
    }
}
