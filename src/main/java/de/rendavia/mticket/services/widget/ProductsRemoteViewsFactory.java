/*
 * Fills the products widget list from the item rows that ProductsWidgetUpdateService stores. Each
 * onDataSetChanged first reloads the base state, then loads all rows ordered by position, or an
 * empty list when the backend has no products widget. getCount and getViewAt read that snapshot.
 * Every filled row gets a fill-in intent whose extras ProductsAppWidgetProvider.onItemClick reads
 * back.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.widget.OrderItem;
import de.rendavia.mticket.model.widget.WidgetConfig;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

public class ProductsRemoteViewsFactory extends BaseRemoteViewsFactory {

    private static final String TAG = "ProductsRemoteViewsFactory";
    private final AppWidgetItemPeer mDataPeer;
    private List<OrderItem> mData;

    public ProductsRemoteViewsFactory(Context context, AppWidgetPeer widgetPeeer, WidgetConfig data) {
        super(context, widgetPeeer, data);
        mDataPeer = new AppWidgetItemPeer(context);
    }

    @Override
    public void onDataSetChanged() {
        // Must run first: it sets the description span and the size mode that getViewAt depends
        // on.
        super.onDataSetChanged();
        if (BackendManager.getActiveBackend().hasProductsAppWidget()) {
            mData = mDataPeer.queryAll(null, true, "position");
        } else {
            mData = Collections.emptyList();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }


    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews views = super.getViewAt(position);

        // A position past the loaded list returns the bare row from the base class, unfilled.
        if (mData.size() > position) {
            OrderItem item = mData.get(position);

            views.setTextViewText(R.id.tv_title, item.getTitle());
            if (item.getDescription() != null) {
                SpannableString spannableString = new SpannableString(item.getDescription());
                // Both spans cover the whole text: the 78% size and the theme description colour.
                // Without a description, the view is removed from the layout with GONE.
                spannableString.setSpan(SPAN_DESC, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(mSpanTextDesc, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                views.setTextViewText(R.id.tv_description, spannableString);
                views.setViewVisibility(R.id.tv_description, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.tv_description, View.GONE);
            }

            // Product rows never show a status; only the buy button stays visible.
            views.setTextViewText(R.id.tv_status, null);
            views.setViewVisibility(R.id.tv_status, View.GONE);

            views.setViewVisibility(R.id.img_status, View.GONE);
            views.setViewVisibility(R.id.btn_buy, View.VISIBLE);

            // fillIntent
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_ITEM_TYPE, item.getItemType());
            // Type 2 rows send the favorite id, type 3 rows the personal top-seller id, and all
            // other rows the product key as JSON. The item's data string is sent for every type.
            if (item.getItemType() == 2) {
                fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_ID, item.getFavoriteId());
            } else if (item.getItemType() == 3) {
                fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_ID, item.getTopSellerId(mContext));
            } else {
                fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_IDENTIFIER, item.getProductIdentifier().toJson());
            }
            fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_DATA, item.getData());

            // Attached to the whole row, so a tap anywhere on it delivers these extras.
            views.setOnClickFillInIntent(R.id.tickeos_widget_listrow, fillInIntent);
        }
        return views;
    }
}
