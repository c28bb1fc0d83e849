/*
 * Shows a mixed list of category groups and product nodes in a RecyclerView, choosing one of three
 * row kinds by each item's runtime type. getItemViewType picks the kind, onCreateViewHolder
 * inflates the matching row, and onBindViewHolder hands the item to the holder through RowBinder,
 * passing the adapter itself as the ProductItemListener. A tapped row calls back into
 * onProductItemSelected, which forwards categories and products to the two listeners and resets
 * the slide direction used by the next binds.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category.CategoryGroup;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.ProductNode;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

public final class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ProductItemListener {

    /**
     * Receives the product node after a product row is tapped, right after the category listener
     * has been told.
     */
    private final ProductClickListener productClickListener;

    /**
     * Backing list; it stays null until setItems or clearItems runs, and getItemCount treats null
     * as zero rows.
     */
    private List<CategoryItem> items;

    private CategorySelectListener categoryClickListener;

    /**
     * Chooses the slide-in animation applied on every bind; false slides rows in from the right.
     */
    private boolean animateFromLeft = false;

    ProductListAdapter(ProductClickListener productClickListener, CategorySelectListener mCategoryClickListener) {
        this.productClickListener = productClickListener;
        this.categoryClickListener = mCategoryClickListener;
    }

    /**
     * Takes effect for rows bound after this call; rows already on screen keep the animation they
     * started with.
     */
    final void setAnimateFromLeft(boolean animateFromLeft) {
        this.animateFromLeft = animateFromLeft;
    }

    /**
     * Row for a ProductNode; its text comes from the attached BaseProduct, and the price only
     * shows when the active backend allows a starting price and the product has both a price and a
     * currency.
     */
    public static final class ProductViewHolder extends RecyclerView.ViewHolder implements RowBinder {
        View rowView;
        TextView nameView;
        TextView descriptionView;
        TextView priceView;

        ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = itemView.findViewById(R.id.tickeos_product_list_entry_name);
            descriptionView = itemView.findViewById(R.id.tickeos_product_list_entry_description);
            priceView = itemView.findViewById(R.id.tickeos_product_list_entry_price);
        }

        @Override
        public void bind(final ProductItemListener listener, final CategoryItem item) {
            // The cast relies on getItemViewType giving type 0, and so this holder, only to
            // ProductNode items.
            final ProductNode productNode = (ProductNode) item;
            final BaseProduct baseProduct = productNode.getBaseProduct();
            String ticketName = "";
            String ticketDescription = "";
            String ticketPrice;
            if (baseProduct != null) { // product with content
                ticketName = baseProduct.getTicketName();
                ticketDescription = baseProduct.getTicketDescription();

                // All three conditions must hold, otherwise the else branch clears the price text.
                if (BackendManager.getActiveBackend().hasProductListStartingPrice() && baseProduct.getStartingPrice() != null &&
                        baseProduct.getCurrency() != null) {
                    final String price = CurrencyFormat.formatCurrency(baseProduct.getStartingPrice(),
                            baseProduct.getCurrency());
                    // The formatted amount is inserted into the starting-price string resource, so
                    // the row shows the resource wording around the amount.
                    ticketPrice = rowView.getContext().getString(R.string.tickeos_product_price_starting, price);
                    priceView.setVisibility(View.VISIBLE);
                } else {
                    // The else branch hides the price view; the branch above shows it again.
                    priceView.setText("");
                    priceView.setVisibility(View.GONE);
                    ticketPrice = "";
                }
            } else {
                // No BaseProduct is attached to this node, so the row keeps an empty name and
                // description and no price text.
                LogCat.e("ProductListRecyclerViewAdapter.ProductViewHolder", "There ain't no content without a matching product identifier. "
                        + "Compare product_identifier of categories part in ProductResponse and identifier of products part in ProductResponse.");
                ticketPrice = "";
            }
            nameView.setText(ticketName);
            // isGraphic is false for text made only of whitespace, so a blank description hides
            // the view just as a null one does.
            if (ticketDescription != null && TextUtils.isGraphic(ticketDescription)) {
                descriptionView.setText(ticketDescription);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
            priceView.setText(ticketPrice);

            // The click listener is replaced on each bind, so a recycled row reports the item it
            // currently shows.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProductItemSelected(item);
                }
            });

        }
    }

    /**
     * Row for a CategoryGroup, showing the category name and its description when there is one.
     */
    public static final class CategoryButtonViewHolder extends RecyclerView.ViewHolder implements RowBinder {
        private TextView nameView;
        private TextView descriptionView;
        private View rowView;

        CategoryButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tickeos_product_list_entry_name);
            descriptionView = itemView.findViewById(R.id.tickeos_category_discription_text);
        }

        @Override
        public void bind(final ProductItemListener listener, final CategoryItem item) {
            // The cast relies on getItemViewType giving type 1, and so this holder, only to
            // CategoryGroup items.
            final CategoryGroup categoryNode = (CategoryGroup) item;
            final Category category = categoryNode.getCategory();
            nameView.setText(category.getName());
            // Visible only when a description exists, hidden otherwise.
            if (category.getDescription() != null && !category.getDescription().equals("")) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(category.getDescription());
            } else {
                descriptionView.setText("");
                descriptionView.setVisibility(View.GONE);
            }
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProductItemSelected(item);
                }
            });
        }
    }

    /**
     * Row for any item that is neither a category group nor a product node; bind leaves the blank
     * layout as it is and sets no click listener.
     */
    public static final class EmptyViewHolder extends RecyclerView.ViewHolder implements RowBinder {
        EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final ProductItemListener listener, final CategoryItem item) {
        }
    }

    /**
     * Set the backend elements to be shown in the list.
     *
     * @param categories list of {@link ProductNode}s and {@link CategoryGroup}s
     */
    /* package */
    void setItems(@NonNull final List<CategoryItem> categories) {
        // The list is kept by reference and not copied, so later changes to the caller's list show
        // here; notifyDataSetChanged then redraws every row.
        this.items = categories;
        notifyDataSetChanged();
    }

    /**
     * Clear the backend elements to be shown in the list.
     */
    /* package */
    void clearItems() {
        // An existing list is emptied in place, which also empties the list the caller passed to
        // setItems.
        if (items != null) {
            this.items.clear();
        } else {
            this.items = Collections.emptyList();
        }
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 0 is a product row, whose layout is looked up by resource name at run time instead
        // of through R; type 1 is a category row; every other type, including -1, gets the empty
        // layout.
        if (viewType == 0) {
            final View view = inflater
                    .inflate(parent.getResources()
                                    .getIdentifier("fragment_productlist_row", "layout", parent.getContext().getPackageName()), parent,
                            false);
            return new ProductViewHolder(view);

        } else if (viewType == 1) {
            final View view = inflater
                    .inflate(R.layout.fragment_productlist_category_row_button, parent,
                            false);
            return new CategoryButtonViewHolder(view);

        } else {
            final View view = inflater.inflate(R.layout.empty_layout, parent, false);
            return new EmptyViewHolder(view);
        }
    }

    /**
     * Returns 1 for CategoryGroup, 0 for ProductNode and -1 for anything else; onCreateViewHolder
     * must use the same numbers.
     */
    @Override
    public int getItemViewType(final int position) {
        final CategoryItem item = items.get(position);
        if (item instanceof CategoryGroup) {
            return 1;
        } else if (item instanceof ProductNode) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final CategoryItem item = items.get(position);
        // Every holder created by this adapter implements RowBinder, so this check only skips
        // holders of other classes.
        if (holder instanceof RowBinder) {
            RowBinder rowBinder = (RowBinder) holder;
            rowBinder.bind(this, item);

        }
        View itemView = holder.itemView;

        // The animation starts again on every bind, including when a scrolled row is bound anew.
        if (animateFromLeft) {
            itemView.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.list_element_slide_in_left));
        } else {
            itemView.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.list_element_slide_in_right));
        }

        // Only the last position, getItemCount() - 1, hides its divider, and INVISIBLE keeps its
        // space in the layout; with 5 items only position 4 hides it.
        if ((getItemCount() - 1 == position) && holder.itemView.findViewById(R.id.tickeos_divider) != null) {
            holder.itemView.findViewById(R.id.tickeos_divider).setVisibility(View.INVISIBLE);
        } else {
            holder.itemView.findViewById(R.id.tickeos_divider).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /*
     * Represents an element of the view list.
     */
    interface RowBinder {

        /**
         * Fills the row from the item and wires its click to the listener; each holder casts the
         * item to the type its view type promises.
         */
        void bind(ProductItemListener listener, CategoryItem item);

    }

/**
 * Tap handler for every row; it resets the slide direction so the rows of the next list enter from
 * the right.
 */
@Override
public void onProductItemSelected(final CategoryItem item) {
    // transit animation is from right to left
    animateFromLeft = false;
    if (item instanceof CategoryGroup) {
        // A category tap passes the category with false; a product tap first passes null with true
        // to the category listener, then hands the node to the product listener.
        categoryClickListener.onCategorySelected(((CategoryGroup) item).getCategory(), false);
    } else if (item instanceof ProductNode) {
        categoryClickListener.onCategorySelected(null, true);
        productClickListener.onProductSelected((ProductNode) item);
    }
}

}
