package com.calvelin.core.central.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jetbrains.annotations.NotNull;

/** Mirrors CalveLin POST /api/server-data/connect body. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ConnectRequest(
        @NotNull String serverUuid,
        @NotNull String serverVersion,
        @NotNull String serverType,
        @NotNull String pluginVersion,
        @NotNull String minecraftUuid,
        @NotNull String minecraftUsername,
        int maxPlayers
) {
}
