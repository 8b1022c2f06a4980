package com.calvelin.rplatform.reward;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A reward. In JSON its kind is the {@code type} property, the id it is registered under in the
 * {@link RewardRegistry}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public abstract class AbstractReward {

    /**
     * The registry id of this kind of reward.
     */
    public abstract @NotNull String typeId();

    /**
     * The size of the reward in its own unit (experience, currency, items), for views that know
     * nothing else of it.
     */
    public abstract double estimatedValue();
}
