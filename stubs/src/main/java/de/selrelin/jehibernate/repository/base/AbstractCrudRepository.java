/*
 * Stand-in: small working replacement of the JPA repository base of the maker's library de.selrelin.jehibernate
 * (which cannot be had here). Its constructor is the only member this project calls.
 */
package de.selrelin.jehibernate.repository.base;

import jakarta.persistence.EntityManagerFactory;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/** Base of a repository of one entity type, run on an executor over an EntityManagerFactory. */
public abstract class AbstractCrudRepository<T, ID> {

    protected final ExecutorService executor;
    protected final EntityManagerFactory entityManagerFactory;
    protected final Class<T> entityType;

    protected AbstractCrudRepository(final ExecutorService executor, final EntityManagerFactory entityManagerFactory,
                                     final Class<T> entityType) {
        this.executor = Objects.requireNonNull(executor, "executor");
        this.entityManagerFactory = Objects.requireNonNull(entityManagerFactory, "entityManagerFactory");
        this.entityType = Objects.requireNonNull(entityType, "entityType");
    }
}
