/*
 * Extends the library's generic CRUD repository and also keeps its own references to the executor
 * and factory, which the player query below needs.
 */
package com.calvelin.core.database.repository;

import com.calvelin.core.database.entity.BossBarPreference;

import de.selrelin.jehibernate.repository.base.AbstractCrudRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Reads the legacy boss-bar preference rows that seed a player's HUD preferences.
 */
public class BossBarPreferenceRepository extends AbstractCrudRepository<BossBarPreference, Long> {

    private final EntityManagerFactory factory;
    private final ExecutorService executor;

    public BossBarPreferenceRepository(
        final ExecutorService executor,
        final EntityManagerFactory factory,
        final Class<BossBarPreference> type
    ) {
        super(executor, factory, type);
        // Kept so the custom query runs on the same executor the base class was given; RCore
        // passes its database pool.
        this.executor = executor;
        this.factory = factory;
    }

    /**
     * All rows of a player, with their options already loaded.
     */
    public CompletableFuture<List<BossBarPreference>> findAllByPlayerAsync(final UUID player) {
        // The query runs on that executor, never on the caller's thread; the future completes with
        // the rows or with the query's exception.
        return CompletableFuture.supplyAsync(() -> {
            // The entity manager closes when the block ends. The returned rows stay usable because
            // their options are fetched eagerly.
            try (EntityManager em = this.factory.createEntityManager()) {
                // The JPQL names the entity field playerUuid, not the column player_uuid.
                return em.createQuery("from BossBarPreference p where p.playerUuid = :player", BossBarPreference.class)
                    .setParameter("player", player).getResultList();
            }
        }, this.executor);
    }
}
