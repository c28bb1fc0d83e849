/*
 * Rebuilds the rows of the products widget, up to ten. Favorites come first, then personal top
 * sellers, and only when neither adds a row, top sellers loaded by a task. start calls init to
 * create the shared database helpers and then enqueues work; onHandleWork moves the rebuild to the
 * main thread. There, createItems fills mWidgetItems, and performProductsUpdate drops non-product
 * rows that have no cart product, stores the rest and refreshes the widgets. onTopSellerLoaded
 * appends top sellers and runs performProductsUpdate again, reusing the instance fields that
 * createItems reset.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.gson.Gson;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ProductSummary;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.TopSellerFavorite;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.widget.OrderItem;
import de.rendavia.mticket.peer.product.FavoriteDao;
import de.rendavia.mticket.peer.product.PersonalTopSellerDao;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class ProductsWidgetUpdateService extends JobIntentService implements TopSellerCallback {

    private static final String TAG = "ProductsWidgetUpdateService";

    /**
     * Cap shared by all three sources; mPos counts the rows already added against it.
     */
    private static final int MAX_ITEMS = 10;

    /**
     * The static helpers are created once by init and shared by every service instance. init must
     * run before any work is handled, which start ensures.
     */
    private static FavoriteDao mFavoritePeer;
    private static AppWidgetItemPeer mItemPeer;
    private static PersonalTopSellerDao mPersonalTopSellerPeer;
    private static ProductTable mProductPeer;

    public static final String ACTION_STATE_CHANGE = ProductsWidgetUpdateService.class.getName()
            + ".STATE_CHANGE";

    public static final String EXTRA_WIDGET_TYPE = ProductsWidgetUpdateService.class.getName()
            + ".WIDGET_TYPE";

    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 5555;

    private List<Favorite> mFavorites = new ArrayList<>();
    private List<TopSellerFavorite> mPersonalTopSellers;
    private final List<OrderItem> mWidgetItems = new ArrayList<>();
    private int mPos = 0;

    private List<BaseProduct> mTopseller = new ArrayList<>();
    private static Context mViewContext;

    public static void init(Context context) {
        // Replaced on every init; it gives the top-seller task and the top-seller id lookups a
        // themed context.
        mViewContext = new ContextThemeWrapper(context, R.style.ThemeDefault);

        if (mItemPeer == null) {
            mItemPeer = new AppWidgetItemPeer(context);
        }

        if (mFavoritePeer == null) {
            mFavoritePeer = new FavoriteDao(DatabaseProvider.getInstance(context));
        }

        if (mPersonalTopSellerPeer == null) {
            mPersonalTopSellerPeer = new PersonalTopSellerDao(DatabaseProvider.getInstance(context));
        }

        if (mProductPeer == null) {
            mProductPeer = new ProductTable(DatabaseProvider.getInstance(context));
        }
    }

    public static void start(Context context) {
        init(context);
        Intent intent = new Intent(context, ProductsWidgetUpdateService.class);
        JobIntentService.enqueueWork(context, ProductsWidgetUpdateService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogCat.v(TAG, "onHandleWork()");

        // JobIntentService calls this off the main thread and treats the work as done when it
        // returns. The rebuild is posted to the main looper, so it runs after this method has
        // returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedPrefStore.saveLong(ProductsWidgetUpdateService.this,
                        MobileShopPrefKey.WIDGET_UPDATE_UPTIME, SystemClock.uptimeMillis());
                createItems();
                performProductsUpdate();
            }
        });
    }

    private boolean performProductsUpdate() {

        // With no rows at all, the stored rows are deleted and the widgets are refreshed to their
        // empty state.
        if (mWidgetItems.isEmpty()) {
            mItemPeer.deleteAll(null, true);
            updateList();
            return false;
        }

        // remove items whose cart product no longer exists (product items are kept)
        for (int i = 0; i < mWidgetItems.size(); i++) {
            CartProduct cartProduct = getCartProductByPos(i);
            if (cartProduct == null && mWidgetItems.get(i).getItemType() != 1) {
                // Stepping i back makes the loop check the row that shifted into this index. For
                // example, with [favorite A without parameters, favorite B], A is removed and B,
                // now at index 0, is examined next.
                mWidgetItems.remove(i);
                i--;
            }
        }

        mItemPeer.replaceList(mWidgetItems);

        // check for cart products and update items
        for (int i = 0; i < mWidgetItems.size(); i++) {
            if (!updateItem(i, mWidgetItems.get(i))) {
                break;
            }
        }

        updateList();
        return false;
    }

    private void updateList() {
        // Refreshes the widget lists, then tells local listeners that the rows changed.
        ProductsAppWidgetProvider.refreshProductsList(this);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE_CHANGE));
    }

    private void createItems() {
        // load favorites
        ArrayList<Favorite> favorites = mFavoritePeer.getFavorites();

        // Reset for each rebuild so positions start at 0 again.
        mWidgetItems.clear();
        mPos = 0;

        // Stays true only if neither favorites nor personal top sellers add a row, which is the
        // one case that loads top sellers.
        boolean top5Needed = true;

        if (BackendManager.getActiveBackend().hasProductFavourites()) {
            for (Favorite favorite : favorites) {
                String summary = null;
                ProductSummary productSummary = ProductSummary.parse(favorite);
                if (productSummary != null) {
                    summary = productSummary.toSummaryString();
                }
                // Each favorite becomes a row tagged 2, with its id as a string, its name and a
                // summary that stays null when ProductSummary.parse returns null.
                OrderItem item = new OrderItem(
                        -1L, mPos,
                        0,
                        2,
                        String.valueOf(favorite.getFavoriteId()),
                        null,
                        favorite.getFavoriteName(),
                        summary);

                mWidgetItems.add(item);

                mPos++;
                top5Needed = false;
                if (mPos >= MAX_ITEMS) {
                    break;
                }
            }
        }

        // Personal top sellers fill the remaining slots; for example, 7 favorites leave room for 3
        // of them.
        if (mPos < MAX_ITEMS && BackendManager.getActiveBackend().hasPersonalTopseller()) {
            ArrayList<TopSellerFavorite> personalTopSellers = mPersonalTopSellerPeer.getAll();
            for (TopSellerFavorite topSeller : personalTopSellers) {
                OrderItem item = new OrderItem(
                        -1L, mPos,
                        0,
                        3,
                        String.valueOf(topSeller.getPersonalTopSellerId()),
                        null,
                        topSeller.getPersonalTopSellerName(),
                        topSeller.getPersonalTopSellerTicketDescription()
                );
                mWidgetItems.add(item);
                mPos++;
                top5Needed = false;
                if (mPos >= MAX_ITEMS) {
                    break;
                }
            }
            // Kept for getCartProductByPos. It is set only in this branch, which is also the only
            // place that creates type 3 rows.
            mPersonalTopSellers = personalTopSellers;
        }

        // load top sellers only if no favorites or personal top sellers were added
        if (mPos < MAX_ITEMS && top5Needed) {
            // No row was added in this case, so the performProductsUpdate call that follows
            // createItems clears the stored rows. The rows built from the task's results are added
            // by onTopSellerLoaded.
            TopSellerAsyncTask task = new TopSellerAsyncTask(this, mViewContext);
            task.execute();
        }


        mFavorites = favorites;

    }

    private boolean updateItem(int i, OrderItem item) {

        CartProduct cartProduct = getCartProductByPos(i);

        Gson gsonSerializer = GsonHolder.getGson();
        item.setData(gsonSerializer.toJson(cartProduct, CartProduct.class));

        // The price is copied as text only when a cart product with a price exists; otherwise the
        // row keeps its earlier value.
        if (cartProduct != null) {
            if (cartProduct.getPrice() != null) {
                item.setValue(cartProduct.getPrice().toString());
            }
        }

        mItemPeer.insert(item);
        return true;
    }

    private CartProduct getCartProductByPos(int i) {

        CartProduct cartProduct = null;
        OrderItem item = mWidgetItems.get(i);

        if (item.getItemType() == 2) {
            // The loop does not break, so when several favorites share the id, the last one wins.
            for (Favorite favorite : mFavorites) {

                if (favorite.getFavoriteId() == item.getFavoriteId()) {
                    cartProduct = favorite.getParameters();
                }
            }
        } else if (item.getItemType() == 3) {
            for (TopSellerFavorite topSeller : mPersonalTopSellers) {
                if (topSeller.getPersonalTopSellerId() == item.getTopSellerId(mViewContext)) {
                    cartProduct = topSeller.getPersonalTopSellerParameters();
                }
            }
        }

        // Null for product rows and for rows with no matching favorite or personal top seller.
        return cartProduct;
    }


    @Override
    public void onTopSellerLoaded(List<BaseProduct> products) {
        // Appends after any existing rows, continuing from mPos, and stops at the cap. The full
        // list then goes through performProductsUpdate, where product rows pass the cart check.
        mTopseller = products;
        for (BaseProduct product : products) {
            OrderItem item = new OrderItem(-1L, mPos,
                    0, 1,
                    product.getProductKey().toJson(), null,
                    product.getTicketName(), product.getTicketDescription());
            mWidgetItems.add(item);
            mPos++;
            if (mPos >= MAX_ITEMS) {
                break;
            }
        }
        performProductsUpdate();
    }
}
