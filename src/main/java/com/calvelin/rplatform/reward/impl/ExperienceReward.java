/*
 * Holds a count of experience points as a reward, built by Jackson from an "amount" property; its
 * type id is "xp".
 */
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Experience points.
 */
public final class ExperienceReward extends AbstractReward {

    private final int amount;

    @JsonCreator
    public ExperienceReward(@JsonProperty("amount") final int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return this.amount;
    }

    @Override
    public @NotNull String typeId() {
        return "xp";
    }

    @Override
    public double estimatedValue() {
        // The int widens to double, so 150 points estimate as 150.0; no bound is checked, so zero
        // or negative counts pass through.
        return this.amount;
    }
}
