/*
 * Gives each entity subclass the same four columns (a generated id, player_uuid, entry_key and
 * entry_value) in that subclass's own table. The subclasses add no fields, only their
 * constructors.
 */
package com.calvelin.core.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;

import java.util.UUID;

/**
 * One keyed value of a player's display preferences. The columns are not named key and value,
 * which some databases reserve.
 */
@MappedSuperclass
public abstract class PlayerDisplayRow {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "player_uuid", nullable = false)
    private UUID playerUuid;

    @Column(name = "entry_key", nullable = false)
    private String entryKey;

    /**
     * Mapped as a large object, so a JSON value is not held to the ordinary string column length.
     */
    @Lob
    @Column(name = "entry_value", nullable = false)
    private String entryValue;

    protected PlayerDisplayRow() {
    }

    /**
     * Used by the subclasses' public constructors. The no-argument constructor above is only for
     * JPA.
     */
    protected PlayerDisplayRow(final UUID player, final String key, final String value) {
        this.playerUuid = player;
        this.entryKey = key;
        this.entryValue = value;
    }

    public String key() {
        return this.entryKey;
    }

    public String getValue() {
        return this.entryValue;
    }
}
