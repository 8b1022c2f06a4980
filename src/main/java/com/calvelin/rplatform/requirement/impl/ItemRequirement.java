/*
 * Pairs a material name with an int amount under the type id "item". The name stays a plain string
 * that is neither resolved nor validated here, and the amount is not range-checked.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;

import org.jetbrains.annotations.NotNull;

/**
 * Items of one material held, named as a Material constant.
 */
public final class ItemRequirement extends AbstractRequirement {

    private final String material;
    private final int amount;

    public ItemRequirement(final String material, final int amount) {
        this.material = material;
        this.amount = amount;
    }

    public String getMaterial() {
        return this.material;
    }

    public int getAmount() {
        return this.amount;
    }

    @Override
    public @NotNull String typeId() {
        return "item";
    }
}
