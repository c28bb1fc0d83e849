/*
 * Tree node that pairs a category with its child items, which may be further groups or product
 * nodes. The item list starts empty and grows only through addItems. getItems returns that same
 * list, so callers share it and can change it.
 */
package de.rendavia.mticket.model.product.category;

import de.rendavia.mticket.model.product.category.domain.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroup implements CategoryItem {

    private Category category;
    private List<CategoryItem> items;

    @SuppressWarnings("unused")
    public CategoryGroup(final Category category) {
        this.items = new ArrayList<>();
        this.category = category;
    }

    public final void addItems(final List<CategoryItem> items) {
        this.items.addAll(items);
    }

    public final List<CategoryItem> getItems() {
        return items;
    }

    public final Category getCategory() {
        return category;
    }
}
