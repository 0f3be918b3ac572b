/*
 * Guava predicates for filtering collections, chiefly queued documents, by the entity type of
 * their input document or by whether processing recorded an error.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rosette.res.internal.clustering.QueuedDocument;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

public final class RESPredicates {

    private RESPredicates() {

    }

    public static <T> Predicate<T> newNotNullPredicate() {
        return new Predicate<T>() {
            @Override
            public boolean apply(T t) {
                // Each call returns a new predicate, which keeps non-null elements.
                return t != null;
            }
        };
    }

    public static class EntityTypePredicate implements Predicate<QueuedDocument> {
        private ImmutableSet<String> entityTypes;

        public EntityTypePredicate(Iterable<String> entityTypes) {
            // The types are copied into an immutable set, so later changes to the argument have no
            // effect. Matching is exact string equality.
            this.entityTypes = ImmutableSet.copyOf(entityTypes);
        }

        public EntityTypePredicate(String entityType) {
            this(ImmutableSet.of(entityType));
        }

        @Override
        public boolean apply(QueuedDocument qd) {
            return entityTypes.contains(qd.getIndoc().getEntityType());
        }
    }

    public static class NoErrorPredicate implements Predicate<QueuedDocument> {
        @Override
        public boolean apply(QueuedDocument qd) {
            // A document passes only when no error has been recorded on it.
            return qd.getError() == null;
        }
    }
}
