/*
 * Describes a follow-up step as an action name plus a Params group of service, ref and path
 * strings. Neither class has a constructor argument or setter for these fields, so they stay null
 * unless assigned from outside the class. Both compare and hash by value, case-sensitively and
 * null-safely. Their toString methods together produce JSON-shaped text nested under a next_action
 * key.
 */
package de.rendavia.mticket.model.product.category.domain;

public class NextAction {
    private String action;
    private NextAction.Params params;

    public final NextAction.Params getParams() {
        return this.params;
    }

    public final String getAction() {
        return this.action;
    }

    /**
     * Compares action first, then params by Params.equals; a null on one side matches only a null
     * on the other.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NextAction)) {
            return false;
        } else {
            NextAction otherAction = (NextAction) other;
            if (this.action != null) {
                if (!this.action.equals(otherAction.action)) {
                    return false;
                }
            } else if (otherAction.action != null) {
                return false;
            }

            if (this.params != null) {
                if (!this.params.equals(otherAction.params)) {
                    return false;
                }
            } else if (otherAction.params != null) {
                return false;
            }

            return true;
        }
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with the 31 multiplier, and a null field counts as 0, so
        // equal objects hash alike.
        int result = this.action != null ? this.action.hashCode() : 0;
        result = 31 * result + (this.params != null ? this.params.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Values are concatenated without escaping, so quotes inside action would break the JSON
        // shape. A null action prints as "null" in quotes, while null params prints as bare null.
        return "{\"next_action\":{\"action\":\"" + this.action + "\",\"params\":" + this.params + "}}";
    }

    /**
     * Params is an inner, non-static class, so every instance is bound to an enclosing NextAction
     * instance.
     */
    public final class Params {
        private String service;
        private String ref;
        private String path;

        public final String getService() {
            return this.service;
        }

        public final String getRef() {
            return this.ref;
        }

        public final String getPath() {
            return this.path;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof NextAction.Params)) {
                return false;
            } else {
                NextAction.Params otherParams = (NextAction.Params) other;
                // All three fields must match exactly, with case mattering; two nulls in the same
                // field count as equal.
                if (this.service != null) {
                    if (!this.service.equals(otherParams.service)) {
                        return false;
                    }
                } else if (otherParams.service != null) {
                    return false;
                }

                if (this.ref != null) {
                    if (!this.ref.equals(otherParams.ref)) {
                        return false;
                    }
                } else if (otherParams.ref != null) {
                    return false;
                }

                if (this.path != null) {
                    if (!this.path.equals(otherParams.path)) {
                        return false;
                    }
                } else if (otherParams.path != null) {
                    return false;
                }

                return true;
            }
        }

        @Override
        public final int hashCode() {
            // Example: with only service set to "a", the hash is 97*31*31 = 93217, because ref and
            // path each add 0.
            int result = this.service != null ? this.service.hashCode() : 0;
            result = 31 * result + (this.ref != null ? this.ref.hashCode() : 0);
            result = 31 * result + (this.path != null ? this.path.hashCode() : 0);
            return result;
        }

        @Override
        public final String toString() {
            // Each field is wrapped in quotes, so a null field prints as the quoted text "null".
            return "{\"service\":\"" + this.service + "\", \"ref\":\"" + this.ref + "\", \"path\":\"" + this.path + "\"}";
        }
    }
}
