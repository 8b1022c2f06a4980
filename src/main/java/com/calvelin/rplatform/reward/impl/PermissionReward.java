/*
 * Holds a permission node and a description key as a reward, built by Jackson from two required
 * properties; its type id is "permission" and its estimated value is always zero.
 */
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A permission granted; views show its description key, never the node.
 */
public final class PermissionReward extends AbstractReward {

    private final String permission;
    private final String descriptionKey;

    @JsonCreator
    public PermissionReward(@JsonProperty("permission") final String permission,
                            @JsonProperty("descriptionKey") final String descriptionKey) {
        this.permission = Objects.requireNonNull(permission, "permission");
        // Both strings are required, so a null for either fails construction with a
        // NullPointerException naming that field.
        this.descriptionKey = Objects.requireNonNull(descriptionKey, "descriptionKey");
    }

    public @NotNull String getPermission() {
        return this.permission;
    }

    /**
     * The accessor has no get prefix, so Jackson would not find it on its own; the annotation
     * exposes it under the same name the creator reads.
     */
    @JsonProperty("descriptionKey")
    public @NotNull String descriptionKey() {
        return this.descriptionKey;
    }

    @Override
    public @NotNull String typeId() {
        return "permission";
    }

    @Override
    public double estimatedValue() {
        return 0.0D;
    }
}
