package de.rendavia.mticket.model;

/**
 * Base class for classes, which should be used as models.
 */
public abstract class ModelBase {
}
