package de.rendavia.mticket;

/**
 * Identifies a product category of the shop by its type and identifier.
 */
public interface TICKeosCategoryIdentifier {
    /**
     * Type and identifier together identify a category.
     */
    String getType();

    String getIdentifier();
}
