package com.calvelin.core.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Version;

import java.time.Instant;
import java.util.UUID;

/**
 * A player's display preferences head row; its version is the revision that saves check.
 */
@Entity
public class PlayerDisplayProfile {

    private static final int SCHEMA_VERSION = 1;

    @Id
    @Column(name = "player_uuid")
    private UUID playerUuid;

    @Version
    private long revision;

    @Column(name = "schema_version", nullable = false)
    private int schemaVersion;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    protected PlayerDisplayProfile() {
    }

    public PlayerDisplayProfile(final UUID player) {
        this.playerUuid = player;
        this.schemaVersion = SCHEMA_VERSION;
        this.updatedAt = Instant.now();
    }

    public long getRevision() {
        return this.revision;
    }

    public int getSchemaVersion() {
        return this.schemaVersion;
    }

    /**
     * Marks the profile modified, so the next flush writes it and raises the revision.
     */
    public void changed() {
        this.updatedAt = Instant.now();
    }
}
