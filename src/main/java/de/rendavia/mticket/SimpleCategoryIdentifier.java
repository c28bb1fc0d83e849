/*
 * Fixed pair of a category type and an identifier string, set once in the constructor and returned
 * unchanged by the interface getters.
 */
package de.rendavia.mticket;

public final class SimpleCategoryIdentifier implements TICKeosCategoryIdentifier {

    private String type;
    private String identifier;

    public SimpleCategoryIdentifier(String type, String identifier) {
        this.type = type;
        this.identifier = identifier;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }
}
