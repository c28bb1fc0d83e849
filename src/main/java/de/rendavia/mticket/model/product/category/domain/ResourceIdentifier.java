/*
 * Points to a resource by a type string and a path, both fixed at construction. Equality and
 * hashing cover both fields and are case-sensitive. isImage tests the type against one exact
 * value.
 */
package de.rendavia.mticket.model.product.category.domain;

import androidx.annotation.NonNull;

public final class ResourceIdentifier {
    private String type;
    private String path;

    public ResourceIdentifier(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }


    @Override
    @NonNull
    public final String toString() {
        return "ResourceIdentifier{type=\'" + this.type + "\', path=\'" + this.path + "\'}";
    }

    /**
     * Unlike CategoryIdentifier, the comparison here is case-sensitive, so "IMAGE" and "image"
     * make two unequal identifiers.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ResourceIdentifier)) {
            return false;
        } else {
            ResourceIdentifier otherIdentifier = (ResourceIdentifier) other;
            if (this.type != null) {
                if (!this.type.equals(otherIdentifier.type)) {
                    return false;
                }
            } else if (otherIdentifier.type != null) {
                return false;
            }

            if (this.path != null) {
                if (!this.path.equals(otherIdentifier.path)) {
                    return false;
                }
            } else if (otherIdentifier.path != null) {
                return false;
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Uses String.hashCode for each field, which keeps hashing consistent with the
        // case-sensitive equals.
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + (this.path != null ? this.path.hashCode() : 0);
        return result;
    }

    /**
     * Matches only the exact upper-case text, so "image" returns false. type must be non-null,
     * because equals is called on it and a null type throws NullPointerException.
     */
    public final boolean isImage() {
        return this.type.equals("IMAGE");
    }
}
