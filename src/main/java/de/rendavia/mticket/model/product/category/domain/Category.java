/*
 * Holds one product category as built from its identifier, name, description and linked resource.
 * All four are set once in the constructor and only read back through the getters, since the class
 * has no setters. It does not override equals or hashCode, so two instances compare by reference
 * even when their fields match.
 */
package de.rendavia.mticket.model.product.category.domain;

import androidx.annotation.NonNull;

public class Category {

    private CategoryIdentifier identifier;
    private String name;
    private String description;
    private ResourceIdentifier resourceIdentifier;

    public Category(CategoryIdentifier identifier, String name, String description, ResourceIdentifier resourceIdentifier) {
        this.identifier = identifier;
        this.name = name;
        this.description = description;
        this.resourceIdentifier = resourceIdentifier;
    }


    public final CategoryIdentifier getIdentifier() {
        return this.identifier;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final ResourceIdentifier getResourceIdentifier() {
        return this.resourceIdentifier;
    }


    @Override
    @NonNull
    public String toString() {
        // Each nested identifier is printed through its own toString, and a null field appears as
        // the text null.
        return "Category{, categoryIdentifier=" + this.identifier + ", categoryName=\'" + this.name + "\', categoryDescription=\'" + this.description + "\', resourceIdentifier=" + this.resourceIdentifier + '}';
    }

}
