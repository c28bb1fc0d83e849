/*
 * Carries a category's identifier, name, description and resource in their raw snake_case form,
 * along with the type inherited from TypedPayload. The class only exposes these values through
 * getters; it has no constructor arguments or setters for them.
 */
package de.rendavia.mticket.model.product.category.payload;

@SuppressWarnings("unused")
public class CategoryPayload extends TypedPayload {
    private CategoryIdentifierPayload category_identifier;
    private String category_name;
    private String category_description;
    private ResourceIdentifierPayload resource_identifier;

    public final CategoryIdentifierPayload getCategoryIdentifier() {
        return this.category_identifier;
    }

    public final String getCategoryName() {
        return this.category_name;
    }

    public final String getCategoryDescription() {
        return this.category_description;
    }

    public final ResourceIdentifierPayload getResourceIdentifier() {
        return this.resource_identifier;
    }


    @Override
    public String toString() {
        // type is the package-private field from TypedPayload, read directly because this class
        // shares its package.
        return "category{type=\'" + this.type + "\', category_identifier=" + this.category_identifier + ", category_name=\'" + this.category_name + "\', category_description=\'" + this.category_description + "\', resource_identifier=" + this.resource_identifier + '}';
    }


}
