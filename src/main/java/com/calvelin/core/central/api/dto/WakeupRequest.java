package com.calvelin.core.central.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jetbrains.annotations.NotNull;

/** Mirrors CalveLin POST /api/server-data/wakeup body. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record WakeupRequest(
        @NotNull String minecraftUuid,
        @NotNull String minecraftUsername,
        @NotNull String serverVersion,
        @NotNull String serverType,
        @NotNull String pluginVersion,
        int maxPlayers
) {
}
