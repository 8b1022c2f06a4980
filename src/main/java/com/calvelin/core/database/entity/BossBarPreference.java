/*
 * Maps one legacy boss-bar row per player and provider key, with its options in a separate table
 * joined by preference_id. The options are cascaded and orphan-removed, so they are saved and
 * deleted together with their parent.
 */
package com.calvelin.core.database.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A legacy boss-bar preference of one player for one provider key, read once to seed the HUD
 * preferences.
 */
@Entity
public class BossBarPreference {

    /**
     * Surrogate key generated by the persistence provider.
     */
    @Id
    @GeneratedValue
    private Long id;

    /**
     * The column that findAllByPlayerAsync filters on.
     */
    @Column(name = "player_uuid", nullable = false)
    private UUID playerUuid;

    @Column(name = "provider_key", nullable = false)
    private String providerKey;

    @Column(nullable = false)
    private boolean enabled;

    // Eager, because the options are read after the repository's entity manager is closed.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "preference_id")
    private List<BossBarPreferenceOption> options = new ArrayList<>();

    /**
     * No-argument constructor that JPA needs to build instances from rows.
     */
    protected BossBarPreference() {
    }

    public BossBarPreference(final UUID player, final String providerKey, final boolean enabled,
                             final List<BossBarPreferenceOption> options) {
        this.playerUuid = player;
        this.providerKey = providerKey;
        this.enabled = enabled;
        // Copies into a mutable list, so the caller's list is not shared and Hibernate can manage
        // this one.
        this.options = new ArrayList<>(options);
    }

    public String getProviderKey() {
        return this.providerKey;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns the managed list itself, not a copy.
     */
    public List<BossBarPreferenceOption> getOptions() {
        return this.options;
    }
}
