/*
 * Holds a material name and a count as a reward, built by Jackson from "material" and "amount";
 * its type id is "item" and it is valued by count alone, whatever the material.
 */
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Items of one material, named as a Material constant.
 */
public final class ItemReward extends AbstractReward {

    private final String material;
    private final int amount;

    @JsonCreator
    public ItemReward(@JsonProperty("material") final String material, @JsonProperty("amount") final int amount) {
        // A null material fails construction with a NullPointerException naming the field; the
        // string itself is not matched against any Material here.
        this.material = Objects.requireNonNull(material, "material");
        this.amount = amount;
    }

    public @NotNull String getMaterial() {
        return this.material;
    }

    public int getAmount() {
        return this.amount;
    }

    @Override
    public @NotNull String typeId() {
        return "item";
    }

    @Override
    public double estimatedValue() {
        return this.amount;
    }
}
