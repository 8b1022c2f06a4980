/*
 * Holds one int level under the type id "experience_level", stored without a range check, so zero
 * or negative values are kept as given.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;

import org.jetbrains.annotations.NotNull;

/**
 * An experience level reached.
 */
public final class ExperienceLevelRequirement extends AbstractRequirement {

    private final int level;

    public ExperienceLevelRequirement(final int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    @Override
    public @NotNull String typeId() {
        return "experience_level";
    }
}
