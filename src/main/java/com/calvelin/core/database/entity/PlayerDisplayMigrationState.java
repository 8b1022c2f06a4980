package com.calvelin.core.database.entity;

import jakarta.persistence.Entity;

import java.util.UUID;

/**
 * A finished migration, keyed by provider id or edited:channel.
 */
@Entity
public class PlayerDisplayMigrationState extends PlayerDisplayRow {

    protected PlayerDisplayMigrationState() {
    }

    public PlayerDisplayMigrationState(final UUID player, final String key, final String value) {
        super(player, key, value);
    }
}
