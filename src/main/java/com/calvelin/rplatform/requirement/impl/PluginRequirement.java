/*
 * Names another plugin and one of its requirement ids, with named parameters, under the type id
 * "plugin". The ids are stored as passed.
 */
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A requirement another plugin checks, with threshold parameters by name.
 */
public final class PluginRequirement extends AbstractRequirement {

    private final String pluginId;
    private final String requirementId;
    private final Map<String, Object> parameters;

    public PluginRequirement(final String pluginId, final String requirementId, final Map<String, Object> parameters) {
        this.pluginId = pluginId;
        this.requirementId = requirementId;
        // Map.copyOf makes an unmodifiable snapshot, so later edits to the caller's map are not
        // seen. It throws NullPointerException for a null map or any null key or value, so
        // parameters cannot hold nulls. The Object values themselves are shared, not copied.
        this.parameters = Map.copyOf(parameters);
    }

    public String getPluginId() {
        return this.pluginId;
    }

    public String getRequirementId() {
        return this.requirementId;
    }

    public Map<String, Object> getParameters() {
        return this.parameters;
    }

    @Override
    public @NotNull String typeId() {
        return "plugin";
    }
}
