package org.cyberix.model;

/** Stands in for the platform: an entity with an identifier. */
public interface IEntity {

    Object getId();

    boolean isTransient();
}
