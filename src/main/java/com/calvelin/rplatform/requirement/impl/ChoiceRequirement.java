/*
 * Holds a required count and child requirements under the type id "choice". The count is stored as
 * given and is never compared with the number of children.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Requirements the player chooses from, of which a number must be met.
 */
public final class ChoiceRequirement extends AbstractRequirement {

    private final int requiredCount;
    private final List<AbstractRequirement> children;

    public ChoiceRequirement(final int requiredCount, final List<AbstractRequirement> children) {
        this.requiredCount = requiredCount;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list are
        // not seen. It throws NullPointerException for a null list or a null child.
        this.children = List.copyOf(children);
    }

    public int requiredCount() {
        return this.requiredCount;
    }

    public List<AbstractRequirement> children() {
        return this.children;
    }

    @Override
    public @NotNull String typeId() {
        return "choice";
    }
}
