/*
 * Identifies a category by an id and a type string, both fixed at construction. Unlike the other
 * identifiers in this package, it matches both fields without regard to case. hashCode folds case
 * the same way, so instances stay usable as keys in hash-based sets and maps.
 */
package de.rendavia.mticket.model.product.category.domain;

import androidx.annotation.NonNull;

public final class CategoryIdentifier {
    private String id;
    private String type;

    public CategoryIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public final String getId() {
        return this.id;
    }

    public final String getType() {
        return this.type;
    }


    @Override
    @NonNull
    public final String toString() {
        return "CategoryIdentifier{id=\'" + this.id + "\', type=\'" + this.type + "\'}";
    }

    // id and type are compared case-insensitively
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CategoryIdentifier)) {
            return false;
        } else {
            CategoryIdentifier otherIdentifier = (CategoryIdentifier) other;
            // Two null ids count as equal, but a null id never matches a non-null one; the type
            // check below follows the same rule.
            if (this.id != null) {
                if (!this.id.equalsIgnoreCase(otherIdentifier.id)) {
                    return false;
                }
            } else if (otherIdentifier.id != null) {
                return false;
            }

            if (this.type != null) {
                if (!this.type.equalsIgnoreCase(otherIdentifier.type)) {
                    return false;
                }
            } else if (otherIdentifier.type != null) {
                return false;
            }

            return true;
        }
    }

    /**
     * hashCode folds case per character the same way equals does, so values that are equal
     * ignoring case also share a hash code.
     */
    @Override
    public final int hashCode() {
        // A null field contributes 0, matching equals, where two nulls are equal.
        int result = this.id != null ? caseInsensitiveHash(this.id) : 0;
        result = 31 * result + (this.type != null ? caseInsensitiveHash(this.type) : 0);
        return result;
    }

    /**
     * Example: "Ab" and "aB" both fold to 'a','b', giving 31*97+98 = 3105, so ids that differ only
     * in case hash alike.
     */
    private static int caseInsensitiveHash(String value) {
        int hash = 0;
        for (int i = 0; i < value.length(); i++) {
            // String.equalsIgnoreCase treats two characters as equal if their upper-case or
            // lower-case forms match. Folding through upper then lower maps every such pair to one
            // value, which a single toLowerCase might not do.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        }
        return hash;
    }
}
