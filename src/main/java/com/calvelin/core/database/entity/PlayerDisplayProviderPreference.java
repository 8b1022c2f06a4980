package com.calvelin.core.database.entity;

import jakarta.persistence.Entity;

import java.util.UUID;

/**
 * A provider's settings as JSON without its options, keyed by provider id.
 */
@Entity
public class PlayerDisplayProviderPreference extends PlayerDisplayRow {

    protected PlayerDisplayProviderPreference() {
    }

    public PlayerDisplayProviderPreference(final UUID player, final String key, final String value) {
        super(player, key, value);
    }
}
