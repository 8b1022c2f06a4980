package com.calvelin.core.central.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jetbrains.annotations.NotNull;

/** Mirrors CalveLin POST /api/server-data/shutdown body. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ShutdownRequest(
        @NotNull String serverUuid,
        @NotNull String reason
) {
}
