package com.calvelin.core.database.entity;

import jakarta.persistence.Entity;

import java.util.UUID;

/**
 * A channel's settings as JSON, keyed by channel name.
 */
@Entity
public class PlayerDisplayChannelPreference extends PlayerDisplayRow {

    protected PlayerDisplayChannelPreference() {
    }

    public PlayerDisplayChannelPreference(final UUID player, final String key, final String value) {
        super(player, key, value);
    }
}
