/*
 * A currency amount under the type id "currency", built from JSON through its creator. It is the
 * one class here whose constructor fills in a missing value.
 */
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An amount of a currency; without one named, coins.
 */
public final class CurrencyReward extends AbstractReward {

    private final String currency;
    private final double amount;

    @JsonCreator
    public CurrencyReward(@JsonProperty("currency") final String currency, @JsonProperty("amount") final double amount) {
        // A missing or null currency becomes "coins", so getCurrency never returns null. The
        // amount is kept as given, even when it is negative.
        this.currency = Objects.requireNonNullElse(currency, "coins");
        this.amount = amount;
    }

    public @NotNull String getCurrency() {
        return this.currency;
    }

    public double getAmount() {
        return this.amount;
    }

    @Override
    public @NotNull String typeId() {
        return "currency";
    }

    @Override
    public double estimatedValue() {
        // Returns the raw amount in the reward's own currency, with no conversion, so 50 gems and
        // 50 coins both estimate as 50.0.
        return this.amount;
    }
}
