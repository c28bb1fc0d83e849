/*
 * Carries a category's id and type as plain strings. Neither field is assigned by any constructor
 * or setter in the class. Equality and hashing are value-based and case-sensitive.
 */
package de.rendavia.mticket.model.product.category.payload;

public final class CategoryIdentifierPayload {
    private String id;
    private String type;

    public final String getId() {
        return this.id;
    }

    public final String getType() {
        return this.type;
    }


    @Override
    public final String toString() {
        // The category_identifier prefix is also what appears when CategoryPayload prints this
        // object inside its own text.
        return "category_identifier{id=\'" + this.id + "\', type=\'" + this.type + "\'}";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CategoryIdentifierPayload)) {
            return false;
        } else {
            CategoryIdentifierPayload otherIdentifier = (CategoryIdentifierPayload) other;
            // Uses case-sensitive String.equals, so ids that differ only in case are unequal here,
            // although the matching CategoryIdentifier values would be equal.
            if (this.id != null) {
                if (!this.id.equals(otherIdentifier.id)) {
                    return false;
                }
            } else if (otherIdentifier.id != null) {
                return false;
            }

            if (this.type != null) {
                if (!this.type.equals(otherIdentifier.type)) {
                    return false;
                }
            } else if (otherIdentifier.type != null) {
                return false;
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        // A null field contributes 0, matching equals, where two nulls are equal.
        int result = this.id != null ? this.id.hashCode() : 0;
        result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
        return result;
    }
}
