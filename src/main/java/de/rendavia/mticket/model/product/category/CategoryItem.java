package de.rendavia.mticket.model.product.category;

/**
 * Represents a node (or item) inside the product and category tree.
 * It can either be a product node that holds a ProductKey or a category group,
 * that again holds its associated category and its sub-items.
 */
public interface CategoryItem {
}
