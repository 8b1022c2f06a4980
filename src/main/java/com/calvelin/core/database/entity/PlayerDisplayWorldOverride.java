/*
 * Its own table of PlayerDisplayRow entries, one per world and channel, each holding that world's
 * visibility.
 */
package com.calvelin.core.database.entity;

import jakarta.persistence.Entity;

import java.util.UUID;

/**
 * A world's visibility, keyed by world id/channel.
 */
@Entity
public class PlayerDisplayWorldOverride extends PlayerDisplayRow {

    protected PlayerDisplayWorldOverride() {
    }

    public PlayerDisplayWorldOverride(final UUID player, final String key, final String value) {
        super(player, key, value);
    }
}
