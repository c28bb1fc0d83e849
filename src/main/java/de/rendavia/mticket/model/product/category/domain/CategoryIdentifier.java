package de.rendavia.mticket.model.product.category.domain;

import androidx.annotation.NonNull;

/**
 * Identity of a category, compared on both id and type.
 */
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
     * hashCode uses the case-sensitive String hash while equals ignores case, so "A" and "a" are
     * equal but usually hash apart, and hash-based sets and maps may treat them as different keys.
     */
    @Override
    public final int hashCode() {
        int result = this.id != null ? this.id.hashCode() : 0;
        result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
        return result;
    }
}
