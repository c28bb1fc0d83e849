/*
 * Carries a resource's type and path as plain strings, with no constructor or setter assigning
 * them. Equality and hashing are value-based and case-sensitive.
 */
package de.rendavia.mticket.model.product.category.payload;

public final class ResourceIdentifierPayload {
    private String type;
    private String path;

    public final String getType() {
        return this.type;
    }

    public final String getPath() {
        return this.path;
    }


    @Override
    public final String toString() {
        return "resource_identifier{type=\'" + this.type + "\', path=\'" + this.path + "\'}";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ResourceIdentifierPayload)) {
            return false;
        } else {
            ResourceIdentifierPayload otherIdentifier = (ResourceIdentifierPayload) other;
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
        // When both fields are null the hash is 0, just as both-null payloads are equal.
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + (this.path != null ? this.path.hashCode() : 0);
        return result;
    }
}
