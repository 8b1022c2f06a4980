package com.calvelin.core.database.entity;

import jakarta.persistence.Entity;

import java.util.UUID;

/**
 * An event's settings as JSON, keyed by provider/event.
 */
@Entity
public class PlayerDisplayEventPreference extends PlayerDisplayRow {

    protected PlayerDisplayEventPreference() {
    }

    public PlayerDisplayEventPreference(final UUID player, final String key, final String value) {
        super(player, key, value);
    }
}
