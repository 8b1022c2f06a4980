/*
 * Holds a currency name, a comparator and a double amount under the type id "currency". The
 * constructor stores each value exactly as passed.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * A currency balance compared with an amount; without a currency named, coins.
 */
public final class CurrencyRequirement extends AbstractRequirement {

    private final String currency;
    private final Comparator op;
    private final double amount;

    /**
     * No argument is checked or defaulted, so a null currency or op stays null and a negative
     * amount is kept.
     */
    public CurrencyRequirement(final String currency, final Comparator op, final double amount) {
        this.currency = currency;
        this.op = op;
        this.amount = amount;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Comparator getOp() {
        return this.op;
    }

    public double getAmount() {
        return this.amount;
    }

    @Override
    public @NotNull String typeId() {
        return "currency";
    }
}
