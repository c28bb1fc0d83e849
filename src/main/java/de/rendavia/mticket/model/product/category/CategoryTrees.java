package de.rendavia.mticket.model.product.category;

import androidx.annotation.NonNull;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.rendavia.mticket.model.product.category.domain.CategoryIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides helpers to work with listed {@link CategoryItem}s.
 */
public final class CategoryTrees {

    /**
     * Attaches given {@link BaseProduct}s to {@link ProductNode}s, if given {@link ProductKey}
     * matches {@link BaseProduct}'s {@link ProductKey}
     *
     * @param categoryItems given categories
     * @param baseProducts  given products
     * @return updated categories
     */
    @NonNull
    public static List<CategoryItem> attachBaseProducts(@NonNull final List<CategoryItem> categoryItems,
                                                        @NonNull final List<BaseProduct> baseProducts) {
        //iterate over categories
        for (CategoryItem category : categoryItems) {
            //sub categories
            if (category instanceof CategoryGroup) {
                // Recurses into nested groups; matches are set on existing nodes, so the input
                // tree is changed in place.
                CategoryGroup categoryGroup = (CategoryGroup) category;
                attachBaseProducts(categoryGroup.getItems(), baseProducts);
            } else if (category instanceof ProductNode) {
                ProductNode productNode = (ProductNode) category;
                ProductKey productKey = productNode.getProductIdentifier();
                //iterate over products, find match, set base product
                for (BaseProduct baseProduct : baseProducts) {
                    // Every matching product is set in turn, so with duplicate keys the last one
                    // in baseProducts wins.
                    if (productKey.equals(baseProduct.getProductKey())) {
                        productNode.setBaseProduct(baseProduct);
                    }
                }
            }
        }
        return categoryItems;
    }

    /**
     * Search given categories for given {@link CategoryIdentifier} and returns true if found.
     *
     * @param categoryItems      given categories
     * @param categoryIdentifier related categoryIdentifier
     * @return true if found, else false
     */
    private static boolean containsCategory(@NonNull final List<CategoryItem> categoryItems,
                                            @NonNull final CategoryIdentifier categoryIdentifier) {
        // Only groups are checked; product nodes cannot hold a category identifier.
        for (CategoryItem category : categoryItems) {
            if (category instanceof CategoryGroup) {
                CategoryGroup categoryGroup = (CategoryGroup) category;
                if (categoryGroup.getCategory().getIdentifier().equals(categoryIdentifier)) {
                    return true;
                }
                if (containsCategory(categoryGroup.getItems(), categoryIdentifier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches given categories for given {@link ProductKey}.
     *
     * @param categoryItems    given categories
     * @param productIndentier searched product key
     * @return true if given categories contains the specified product, else false
     */
    public static boolean containsProduct(@NonNull final List<CategoryItem> categoryItems,
                                          @NonNull final ProductKey productIndentier) {
        // Depth-first; returns on the first match at any depth.
        for (CategoryItem item : categoryItems) {
            if (item instanceof ProductNode) {
                ProductNode productNode = (ProductNode) item;
                if (productNode.getProductIdentifier().equals(productIndentier)) {
                    return true;
                }
            } else if (item instanceof CategoryGroup) {
                CategoryGroup categoryGroup = (CategoryGroup) item;
                if (containsProduct(categoryGroup.getItems(), productIndentier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches for {@link Category} in given categories, matching the given {@link CategoryIdentifier}.
     * The search stops at the first group whose sub-items contain the identifier.
     *
     * @param categoryItems      given category items
     * @param categoryIdentifier related category identifier
     * @return category if found on this level, else null
     */
    public static Category findCategory(@NonNull final List<CategoryItem> categoryItems,
                                        @NonNull final CategoryIdentifier categoryIdentifier) {
        // Returns only a direct group on this level; if the identifier sits deeper inside a group
        // the loop stops and null is returned.
        for (CategoryItem categoryItem : categoryItems) {
            if (categoryItem instanceof CategoryGroup) {
                CategoryGroup categoryGroup = (CategoryGroup) categoryItem;
                if (categoryGroup.getCategory().getIdentifier().equals(categoryIdentifier)) {
                    return categoryGroup.getCategory();
                }
                if (containsCategory(categoryGroup.getItems(), categoryIdentifier)) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Returns a completely flat-mapped {@link List} of {@link Category}s of given {@link CategoryItem}s
     *
     * @param categoryItems given categories
     * @return flat-mapped categories
     */
    public static List<Category> flattenCategories(List<CategoryItem> categoryItems) {
        //create list
        ArrayList<Category> categories = new ArrayList<>();
        //iterate over categories items
        for (CategoryItem categoryItem : categoryItems) {
            //check if categoryItem is category-group
            if (categoryItem instanceof CategoryGroup) {
                // Pre-order: a group's category comes before those of its descendants.
                CategoryGroup categoryGroup = (CategoryGroup) categoryItem;
                //add categoryGroup's category
                categories.add(categoryGroup.getCategory());
                //add all sub-categories
                categories.addAll(flattenCategories(categoryGroup.getItems()));
            }
        }
        return categories;
    }

    /**
     * Returns a completely flat-mapped {@link List} of {@link ProductKey}s of given {@link CategoryItem}s
     *
     * @param categoryItems given categories
     * @return flat-mapped ProductKeys
     */
    public static List<ProductKey> flattenProducts(List<CategoryItem> categoryItems) {
        //create list
        ArrayList<ProductKey> products = new ArrayList<>();
        //iterate over categories items
        for (CategoryItem pCategoryItem : categoryItems) {
            //check if categoryItem is category-group
            if (pCategoryItem instanceof CategoryGroup) {
                CategoryGroup categoryGroup = (CategoryGroup) pCategoryItem;
                //add all sub-categories
                products.addAll(flattenProducts(categoryGroup.getItems()));
            } else if (pCategoryItem instanceof ProductNode) {
                ProductNode productNode = (ProductNode) pCategoryItem;
                //add product node
                products.add(productNode.getProductIdentifier());
            }
        }
        return products;
    }

    /**
     * Returns the children of the first group, at any depth, whose identifier matches; a matching
     * group with no items counts as not found and the search continues.
     */
    public static List<CategoryItem> getCategoryItems(final List<CategoryItem> items, CategoryIdentifier identifier) {
        if (items == null) {
            return new ArrayList<>();
        }

        for (CategoryItem categoryItem : items) {
            if (categoryItem instanceof CategoryGroup) {
                CategoryGroup category = (CategoryGroup) categoryItem;
                if (category.getCategory().getIdentifier().equals(identifier)) {
                    return category.getItems();
                }

                List<CategoryItem> subItems = getCategoryItems(category.getItems(), identifier);

                if (!subItems.isEmpty()) {
                    return subItems;
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Each direct parent group of a matching product is added, once for every occurrence.
     */
    public static List<Category> findCategoriesWithProduct(final List<CategoryItem> items, final ProductKey productKey) {
        return collectCategories(items, null, productKey);
    }

    private static List<Category> collectCategories(final List<CategoryItem> items, CategoryGroup parent, ProductKey productKey) {
        List<Category> categories = new ArrayList<>();

        if (items == null || items.isEmpty()) {
            return categories;
        }

        for (CategoryItem categoryItem : items) {
            if (categoryItem instanceof CategoryGroup) {
                //recurse with this group as the parent of its items
                CategoryGroup category = (CategoryGroup) categoryItem;
                categories.addAll(collectCategories(category.getItems(), category, productKey));
            } else if (categoryItem instanceof ProductNode) {
                ProductNode node = (ProductNode) categoryItem;
                // Top-level product nodes have no parent and contribute nothing.
                if (node.getProductIdentifier().equals(productKey) && parent != null) {
                    categories.add(parent.getCategory());
                }
            }
        }

        return categories;
    }

    /**
     * Builds a new tree and leaves the input untouched; groups are kept even when all their items
     * are filtered out.
     */
    public static List<CategoryItem> filterByTimestamp(@NonNull final List<CategoryItem> categories, final long timestamp) {
        List<CategoryItem> filtered = new ArrayList<>();

        for (CategoryItem item : categories) {
            if (item instanceof ProductNode) {
                ProductNode productNode = (ProductNode) item;
                //keep product node only if a base product is attached and it is on sale at the given timestamp
                if (productNode.getBaseProduct() != null && productNode.getBaseProduct().isOnSaleAt(timestamp)) {
                    filtered.add(item);
                }
            } else if (item instanceof CategoryGroup) {
                CategoryGroup group = (CategoryGroup) item;
                //create new group without any items
                CategoryGroup filteredGroup = new CategoryGroup(group.getCategory());
                //fill group with filtered items
                filteredGroup.addItems(filterByTimestamp(group.getItems(), timestamp));
                //add group to result
                filtered.add(filteredGroup);
            }
        }
        return filtered;
    }
}
