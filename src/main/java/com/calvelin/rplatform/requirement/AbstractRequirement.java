package com.calvelin.rplatform.requirement;

import org.jetbrains.annotations.NotNull;

/**
 * Something a player must meet.
 */
public abstract class AbstractRequirement {

    /**
     * The id of this kind of requirement.
     */
    public abstract @NotNull String typeId();
}
