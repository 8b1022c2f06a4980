/*
 * Its own table of PlayerDisplayRow entries, one row per provider option, with the key joining the
 * provider and option by a bar.
 */
package com.calvelin.core.database.entity;

import jakarta.persistence.Entity;

import java.util.UUID;

/**
 * One provider option, keyed by provider|option.
 */
@Entity
public class PlayerDisplayOption extends PlayerDisplayRow {

    protected PlayerDisplayOption() {
    }

    public PlayerDisplayOption(final UUID player, final String key, final String value) {
        super(player, key, value);
    }
}
