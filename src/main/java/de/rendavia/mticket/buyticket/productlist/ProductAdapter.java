/*
 * List adapter that draws each favorite as a row with a name and an optional summary line. Rows
 * are inflated once and then reused through a view holder kept in the row's tag. The summary comes
 * from parsing the favorite into a product summary.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.model.ProductSummary;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.view.draggablelistview.DraggableListAdapter;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

public final class ProductAdapter extends DraggableListAdapter<Favorite> {
    public ProductAdapter(Context context, ArrayList<Favorite> items) {
        super(context, items);
    }

    /**
     * Caches the two text views of one row, so a reused row skips the findViewById lookups.
     */
    private final class ViewHolder {
        TextView nameView;
        TextView descriptionView;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Favorite item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_favoritelist_row, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.tickeos_fav_name);
            holder.descriptionView = convertView.findViewById(R.id.tickeos_fav_description);
            // The holder is stored on the row so the else branch can fetch it when this view comes
            // back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A row with no item or no holder is returned without being filled.
        if (item == null || holder == null) {
            return convertView;
        }

        holder.nameView.setText(item.getFavoriteName());
        // The description view is optional; a row layout without it shows only the name.
        if (holder.descriptionView != null) {
            ProductSummary productSummary = ProductSummary.parse(item);
            // The summary line is hidden when the favorite cannot be parsed or yields no summary
            // text, so no empty line takes up space.
            if (productSummary == null || productSummary.toSummaryString() == null) {
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                holder.descriptionView.setText(productSummary.toSummaryString());
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }
}
