/*
 * Loads and saves a player's display preferences as one profile row plus several kinds of keyed
 * child rows, each async call running its own entity manager and transaction on the supplied
 * executor. load reads the profile, creating it when absent, and rebuilds a DisplayPreferences
 * from channel, provider, option, event, world and migration rows. save accepts the write only
 * when the caller's expected revision matches the stored profile, then deletes every child row of
 * the player and inserts fresh ones from the given value. Values are JSON-encoded with Jackson
 * except world overrides, option values and migration flags, which are stored as plain strings.
 */
package com.calvelin.core.database.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.database.entity.PlayerDisplayChannelPreference;
import com.calvelin.core.database.entity.PlayerDisplayEventPreference;
import com.calvelin.core.database.entity.PlayerDisplayMigrationState;
import com.calvelin.core.database.entity.PlayerDisplayOption;
import com.calvelin.core.database.entity.PlayerDisplayProfile;
import com.calvelin.core.database.entity.PlayerDisplayProviderPreference;
import com.calvelin.core.database.entity.PlayerDisplayRow;
import com.calvelin.core.database.entity.PlayerDisplayWorldOverride;
import com.calvelin.core.service.display.DisplayPreferenceStore;

import de.selrelin.jehibernate.repository.base.AbstractCrudRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.LockModeType;
import jakarta.persistence.OptimisticLockException;
import jakarta.persistence.PersistenceException;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Stores normalized display-preference rows behind one player profile revision.
 */
public class PlayerDisplayRepository extends AbstractCrudRepository<PlayerDisplayProfile, UUID>
    implements DisplayPreferenceStore {

    /**
     * read rejects any profile whose schema version differs from this value with an
     * IllegalStateException.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * save runs one bulk delete per entry, in this order; each class's simple name is used as its
     * query entity name.
     */
    private static final List<Class<? extends PlayerDisplayRow>> ROW_TYPES = List.of(
        PlayerDisplayChannelPreference.class,
        PlayerDisplayProviderPreference.class,
        PlayerDisplayOption.class,
        PlayerDisplayEventPreference.class,
        PlayerDisplayWorldOverride.class,
        PlayerDisplayMigrationState.class
    );

    private final EntityManagerFactory factory;
    private final ExecutorService executor;
    /**
     * Jackson mapper shared by encode and decode for every row value that holds a JSON object.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public PlayerDisplayRepository(
        final ExecutorService executor,
        final EntityManagerFactory factory,
        final Class<PlayerDisplayProfile> type
    ) {
        super(executor, factory, type);
        this.executor = executor;
        this.factory = factory;
    }

    @Override
    public CompletableFuture<DisplayPreferences> load(final UUID player) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Only a PersistenceException gets a second attempt; if that attempt also fails,
                // the returned future completes exceptionally.
                return read(player);
            } catch (final PersistenceException first) {
                // A single retry after a persistence failure.
                return read(player);
            }
        }, this.executor);
    }

    private DisplayPreferences read(final UUID player) {
        try (EntityManager em = this.factory.createEntityManager()) {
            final EntityTransaction tx = em.getTransaction();
            tx.begin();
            try {
                // OPTIMISTIC asks the provider to check the profile's version when the transaction
                // ends, so even this read-only path can fail at commit if the profile changed
                // meanwhile.
                PlayerDisplayProfile profile = em.find(PlayerDisplayProfile.class, player, LockModeType.OPTIMISTIC);
                if (profile == null) {
                    profile = new PlayerDisplayProfile(player);
                    em.persist(profile);
                    // Flushing writes the new profile now, so an insert failure is raised inside
                    // this try and rolled back.
                    em.flush();
                }
                if (profile.getSchemaVersion() != SCHEMA_VERSION) {
                    throw new IllegalStateException("Unsupported display preference schema");
                }
                final var channels = new EnumMap<DisplayChannel, DisplayPreferences.Channel>(DisplayChannel.class);
                for (final var row : rows(em, PlayerDisplayChannelPreference.class, player)) {
                    // valueOf throws IllegalArgumentException for a stored name that is not a
                    // DisplayChannel constant; that aborts the read and is not retried by load.
                    channels.put(DisplayChannel.valueOf(row.key()), decode(row.getValue(), DisplayPreferences.Channel.class));
                }
                final var providers = new HashMap<String, DisplayPreferences.Provider>();
                for (final var row : rows(em, PlayerDisplayProviderPreference.class, player)) {
                    providers.put(row.key(), decode(row.getValue(), DisplayPreferences.Provider.class));
                }
                // Option keys are stored as "provider|option".
                for (final var row : rows(em, PlayerDisplayOption.class, player)) {
                    // The limit of 2 keeps any later bars in the option name, e.g.
                    // "scoreboard|a|b" gives provider "scoreboard" and option "a|b".
                    final String[] parts = row.key().split("\\|", 2);
                    final var provider = providers.get(parts[0]);
                    // Options whose provider has no row of its own are dropped.
                    if (provider != null) providers.put(parts[0], provider.option(parts[1], row.getValue()));
                }
                final var events = new HashMap<String, DisplayPreferences.Event>();
                for (final var row : rows(em, PlayerDisplayEventPreference.class, player)) {
                    events.put(row.key(), decode(row.getValue(), DisplayPreferences.Event.class));
                }
                final var worlds = new HashMap<String, DisplayPreferences.Visibility>();
                for (final var row : rows(em, PlayerDisplayWorldOverride.class, player)) {
                    worlds.put(row.key(), DisplayPreferences.Visibility.valueOf(row.getValue()));
                }
                final var migrations = new HashSet<String>();
                // Only the key is read; save writes every migration row with the value "1".
                for (final var row : rows(em, PlayerDisplayMigrationState.class, player)) migrations.add(row.key());
                final var result = new DisplayPreferences(profile.getRevision(), channels, providers, events, worlds, migrations);
                // Committing rather than just returning lets the optimistic version check run.
                tx.commit();
                return result;
            } catch (final RuntimeException failure) {
                // The transaction may already have ended, for example when commit itself failed,
                // so rollback runs only while it is still active.
                if (tx.isActive()) tx.rollback();
                throw failure;
            }
        }
    }

    @Override
    public CompletableFuture<DisplayPreferences> save(
        final UUID player,
        final long expectedRevision,
        final DisplayPreferences value
    ) {
        return CompletableFuture.supplyAsync(() -> {
            try (EntityManager em = this.factory.createEntityManager()) {
                final EntityTransaction tx = em.getTransaction();
                tx.begin();
                try {
                    // No lock mode is requested; the revision comparison below is the concurrency
                    // check.
                    final PlayerDisplayProfile profile = em.find(PlayerDisplayProfile.class, player);
                    if (profile == null || profile.getRevision() != expectedRevision) {
                        // A missing profile is treated like a stale revision, so save never
                        // creates a profile.
                        throw new OptimisticLockException("Display settings changed; refresh and try again");
                    }
                    profile.changed();
                    // The profile change is flushed before the bulk deletes, which go straight to
                    // the database rather than through the persistence context.
                    em.flush();
                    // Replace all rows of the player with the new values.
                    for (final var type : ROW_TYPES) {
                        // Bulk deletes skip the persistence context, so every child row of the
                        // player is removed regardless of which rows were loaded.
                        em.createQuery("delete from " + type.getSimpleName() + " r where r.playerUuid = :player")
                            .setParameter("player", player).executeUpdate();
                    }
                    value.channels().forEach((key, settings) ->
                        em.persist(new PlayerDisplayChannelPreference(player, key.name(), encode(settings))));
                    // Provider options are stored as separate rows, not in the encoded provider.
                    value.providers().forEach((key, settings) -> {
                        em.persist(new PlayerDisplayProviderPreference(player, key,
                            encode(new DisplayPreferences.Provider(settings.enabled(), settings.inCycle(), settings.order(), Map.of(), settings.channel()))));
                        settings.options().forEach((option, optionValue) ->
                            em.persist(new PlayerDisplayOption(player, key + "|" + option, optionValue)));
                    });
                    value.events().forEach((key, settings) ->
                        em.persist(new PlayerDisplayEventPreference(player, key, encode(settings))));
                    value.worlds().forEach((key, settings) ->
                        em.persist(new PlayerDisplayWorldOverride(player, key, settings.name())));
                    value.migrations().forEach(key ->
                        em.persist(new PlayerDisplayMigrationState(player, key, "1")));
                    em.flush();
                    // The revision is read after the final flush, so the returned copy carries the
                    // value the profile holds once its changes are written.
                    final long revision = profile.getRevision();
                    tx.commit();
                    // The caller gets the saved value with the stored revision, ready for its next
                    // expected revision.
                    return value.withRevision(revision);
                } catch (final RuntimeException failure) {
                    if (tx.isActive()) tx.rollback();
                    throw failure;
                }
            }
        }, this.executor);
    }

    private <T extends PlayerDisplayRow> List<T> rows(
        final EntityManager em,
        final Class<T> type,
        final UUID player
    ) {
        // Returns every row of the given kind for the player, in no guaranteed order; later
        // duplicate keys overwrite earlier ones in the maps built by read.
        return em.createQuery("from " + type.getSimpleName() + " r where r.playerUuid = :player", type)
            .setParameter("player", player).getResultList();
    }

    private String encode(final Object value) {
        try {
            return this.mapper.writeValueAsString(value);
        } catch (final JsonProcessingException failure) {
            // Serialization failures become IllegalArgumentException, so save rolls back and
            // load's retry does not apply.
            throw new IllegalArgumentException("Invalid display preferences", failure);
        }
    }

    private <T> T decode(final String value, final Class<T> type) {
        try {
            return this.mapper.readValue(value, type);
        } catch (final JsonProcessingException failure) {
            // Unparseable stored JSON becomes IllegalStateException, which rolls back read and is
            // not retried.
            throw new IllegalStateException("Unreadable display preferences", failure);
        }
    }
}
