/*
 * Shows one row per named credit in a RecyclerView. At bind time each credit is paired with the
 * product whose key equals the credit's identifier. The view holder then shows the name, the
 * credit value and the description, and swaps in an info-badge hint when no product matched or the
 * category refs don't contain it. Row taps go back through the adapter, which acts as the
 * TicketListCallback: the holder calls onDataChanged, and the adapter forwards the product to the
 * CreditClickListener. The three lists are stored as passed in, so the owner changes them and then
 * notifies the adapter.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.util.GraphicChecker;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public final class CreditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TicketListCallback {

    /**
     * Searched linearly on every bind to find the product for a credit's identifier.
     */
    private final List<BaseProduct> products;
    /**
     * Sets the row count and order; the owner fills this same list in place.
     */
    private final ArrayList<NamedItem> credits;
    private final CreditClickListener creditClickListener;
    /**
     * Passed to CategoryTrees.containsProduct to decide whether a credit gets the not-purchasable
     * hint.
     */
    private final List<CategoryItem> ticketRefs;

    /**
     * Click listener for a credit entry.
     */
    public interface CreditClickListener {

        /**
         * Called when a list entry is clicked.
         *
         * @param creditProduct the product to buy
         */
        void onCreditClicked(final BaseProduct creditProduct);
    }

    /**
     * @param credits           A list of available credits for the backend
     * @param products          A list of products (they contain also the credit items)
     * @param ticketRefs        A list of available category refs to the credit item
     * @param creditClickListener the {@link CreditClickListener} listening for click events on credit list entries
     */
    public CreditListAdapter(final ArrayList<NamedItem> credits,
                             final List<BaseProduct> products,
                             final List<CategoryItem> ticketRefs,
                             final CreditClickListener creditClickListener) {
        this.products = products;
        this.credits = credits;
        this.ticketRefs = ticketRefs;
        this.creditClickListener = creditClickListener;
    }

    @Override
    public int getItemCount() {
        // A null credits list yields zero rows, so onBindViewHolder is never reached with a null
        // list.
        return credits != null ? credits.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tickeos_row_credit, parent, false);
        return new CreditViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        // A position past the end of the list binds nothing, and the holder keeps whatever it
        // showed before.
        if (credits.size() > position) {
            final NamedItem namedCredit = credits.get(position);
            BaseProduct creditProduct = null;
            // The loop has no break, so if several products share the key, the last one wins.
            // Example: products A(k1), B(k2), C(k2) and credit identifier k2 give C. No match
            // leaves creditProduct null.
            for (final BaseProduct product : products) {
                if (product.getProductKey().equals(namedCredit.getIdentifier())) {
                    creditProduct = product;
                }
            }

            // The adapter is typed on the generic ViewHolder, so binding goes through the binder
            // interface.
            if (viewHolder instanceof CreditViewHolderBinder) {
                ((CreditViewHolderBinder) viewHolder).bind(this, namedCredit, creditProduct, ticketRefs);
            }
        }
    }

    @Override
    public void onDataChanged(final BaseProduct product) {
        // Row taps reach this method through the holder's click listener and pass on the bound
        // product, which may be null.
        creditClickListener.onCreditClicked(product);
    }

    interface CreditViewHolderBinder {
        void bind(TicketListCallback callback, NamedItem namedCredit, BaseProduct creditProduct, List<CategoryItem> ticketRefs);
    }

    public static final class CreditViewHolder extends RecyclerView.ViewHolder implements CreditViewHolderBinder {

        /**
         * The last bound credit and product, compared by identity in bind and read by the click
         * listener when a tap happens.
         */
        private NamedItem boundCredit;
        private BaseProduct boundProduct;
        private TextView creditNameView;
        private TextView creditValueView;
        private TextView creditDescriptionView;

        CreditViewHolder(@NonNull final View itemView) {
            super(itemView);

            creditNameView = itemView.findViewById(R.id.tickeos_credit_list_entry_name);
            creditValueView = itemView.findViewById(R.id.tickeos_credit_list_entry_price);
            creditDescriptionView = itemView.findViewById(R.id.tickeos_credit_list_entry_description);
        }

        /**
         * Shows data of the specific credit item
         * @param callback The {@link TicketListCallback} reference
         * @param namedCredit Provides the name and credit of a credit item
         * @param boundProduct Provides the credit item
         * @param ticketRefs Available ref for the credit item
         */
        @Override
        public void bind(@NonNull final TicketListCallback callback, @NonNull final NamedItem namedCredit, final BaseProduct boundProduct, final List<CategoryItem> ticketRefs) {
            // If the same credit and product instances are bound again, the text, hint and
            // listener are all left as they are.
            if (this.boundCredit == namedCredit && this.boundProduct == boundProduct) {
                return;
            }

            this.boundCredit = namedCredit;
            this.boundProduct = boundProduct;

            creditNameView.setText(boundCredit.getName());
            creditValueView.setText(boundCredit.getCredit());

            CharSequence description = boundCredit.getDescription();

            // Credits without an identifier get neither the hint nor a click listener from this
            // call, and keep their plain description.
            if (boundCredit.getIdentifier() != null) {
                // Create disabled hint for non valid credit items
                if (boundProduct == null || !CategoryTrees.containsProduct(ticketRefs, boundProduct.getProductKey())) {
                    CharSequence hintText;
                    // The timetable-specific hint applies only when a product exists and reports
                    // isPurchasableViaTimetable. A null product always gets the generic hint.
                    if (boundProduct != null && boundProduct.isPurchasableViaTimetable()) {
                        hintText = itemView.getContext().getText(R.string.tickeos_credit_notpurchasable_timetable_hint);
                    } else {
                        hintText = itemView.getContext().getText(R.string.tickeos_credit_notpurchasable_hint);
                    }

                    // Characters 0 to 3, "(i)", are covered by the ImageSpan below, so they show
                    // as the badge icon. The trailing space stays as a gap before the hint text.
                    description = new SpannableString("(i) " + hintText);
                    final Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.tickeos_ic_badge_info);
                    final int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.tickeos_text_badge_size);
                    // ImageSpan draws the drawable inside its bounds, so without setBounds the
                    // badge would have no size. It is made a square of the badge dimension.
                    drawable.setBounds(0, 0, size, size);
                    ((SpannableString) description).setSpan(new ImageSpan(drawable), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Set listener for every credit item that has an identifier
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is read at click time rather than captured, so a recycled
                        // holder always reports the product it was most recently bound to.
                        callback.onDataChanged(CreditViewHolder.this.boundProduct);
                    }
                });
            }

            // If the check fails, the text is cleared and the view set to GONE, so a recycled row
            // shows no stale description and takes no space.
            if (GraphicChecker.isPrintable(description)) {
                creditDescriptionView.setText(description);
                creditDescriptionView.setVisibility(View.VISIBLE);
            } else {
                creditDescriptionView.setText("");
                creditDescriptionView.setVisibility(View.GONE);
            }
        }
    }
}
