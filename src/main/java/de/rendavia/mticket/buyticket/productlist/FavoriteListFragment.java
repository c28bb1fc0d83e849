/*
 * Shows the user's saved favorite products in a draggable list, where rows can be reordered or
 * dropped onto rename and delete actions. onCreateView starts a background load, and its callback
 * onProductsLoaded passes the resulting list to a new ProductAdapter and also assigns it to the
 * list view's items, so all three refer to the same list object. Tapping a row either opens an
 * external-product screen directly or starts a ticket-details load; onTicketLoaded pairs that
 * load's result with selectedProduct. Each kind of background task is kept in its own field, and
 * starting a new one cancels the previous one first.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.buyticket.load.LoadTicketTask;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductClickHandler;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.ticket.entry.ExternalProductTicket;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.draggablelistview.DragActionListener;
import de.rendavia.mticket.view.draggablelistview.DragCallback;
import de.rendavia.mticket.view.draggablelistview.DraggableListView;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

/**
 * Acts as its own click listener, load callback, drag-action listener and drag callback, so the
 * list view and the tasks report back into this one object.
 */
public class FavoriteListFragment extends BaseCartFragment implements AdapterView.OnItemClickListener
    , LoadTicketTask.TicketLoadCallback, ProductsLoadedListener
    , DragActionListener, DragCallback {

    private static final String LOG_TAG = "FavoriteListFragment";
    /**
     * Holds all {@link Favorite}s
     */
    ArrayList<Favorite> favoriteProducts;
    /**
     * Adapter of the listview
     */
    ProductAdapter adapter;
    /**
     * Gets its adapter, items, actions container and drag listener only in onProductsLoaded, not
     * in onCreateView.
     */
    private DraggableListView<Favorite> listView;
    /**
     * Holds the rename and delete drop targets; onDropped tells them apart by view id.
     */
    private ViewGroup actionsContainer;
    /**
     * Asynctask for loading products.
     */
    private AsyncTask<?, ?, ?> loadTask;
    /**
     * Asynctask for deleting one product.
     */
    AsyncTask<Favorite, ?, ?> deleteTask;
    /**
     * Asynctask for renaming one product.
     */
    AsyncTask<Favorite, ?, ?> renameTask;
    /**
     * Holds the latest order-saving task, which saveFavoriteOrder cancels before it starts a new
     * one.
     */
    private AsyncTask<ArrayList<Favorite>, ?, ?> saveOrderTask;
    /**
     * Asynctask for loading product details.
     */
    private AsyncTask<Void, Void, BaseProduct> detailsTask;
    /**
     * Holds the selected product.
     */
    private Favorite selectedProduct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout maincontainer = (RelativeLayout) inflater.inflate(
            R.layout.fragment_favoritelist, container, false);

        this.listView = maincontainer.findViewById(R.id.tickeos_favorite_listview);
        this.listView.setEmptyView(maincontainer.findViewById(R.id.tickeos_empty_view));
        this.actionsContainer = maincontainer.findViewById(R.id.tickeos_listview_actions);

        // load favorite products list
        if (loadTask != null) {
            // Cancels a load left over from an earlier view creation, so only the newest load
            // keeps running.
            loadTask.cancel(true);
        }

        // A detached fragment has no context; then no load starts and the list shows only its
        // empty view.
        if (getContext() != null) {
            loadTask = new LoadProductsTask(this, getContext().getApplicationContext()).execute();
        }

        return maincontainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast relies on the fragment's context being the hosting Activity.
        TrackerRegistry.getTracker().trackPageEvent((Activity) this.getContext(), getString(R.string.tickeos_tracking_view_favorite_list));
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().enableBackNavigation();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.favoritetlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // adapter exists only after onProductsLoaded, so clicks work only once the products have
        // loaded.
        Favorite fproduct = adapter.getItem(position);

        // if its external product
        if (fproduct.getProductKey().isExternal()) {
            ExternalProductFragment extProd = new ExternalProductFragment();
            // External favorites are assumed to carry an ExternalProductTicket as their ticket
            // action; any other type fails this cast.
            extProd.setTicketProduct((ExternalProductTicket) fproduct.getTicketAction());

            getEosFragmentManager().showFragment(extProd, "ExternalProductFragment");
        } else {
            Favorite item = adapter.getItem(position);

            if (detailsTask != null) {
                detailsTask.cancel(true);
            }

            // Stored before the load starts so that onTicketLoaded can hand the loaded details on
            // together with the favorite that was tapped.
            selectedProduct = item;

            detailsTask = new LoadTicketTask(this, getContext(), item.getProductKey());
            detailsTask.execute();

        }
    }

    /**
     * Saves the current order of the FavoriteList
     */
    final void saveFavoriteOrder() {
        // Takes the order from the adapter currently on the list view, so the saved order matches
        // what is on screen.
        final int size = listView.getAdapter().getCount();
        ArrayList<Favorite> favorites = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            // Inserting at index i always appends, because the list grows by exactly one entry per
            // pass.
            favorites.add(i, (Favorite) listView.getAdapter().getItem(i));
        }

        // Cancel previously running task.
        if (saveOrderTask != null) {
            saveOrderTask.cancel(true);
        }

        // Execute new task.
        if (getContext() != null) {
            // The application context keeps the task from holding on to the activity.
            saveOrderTask = new SaveProductListTask(getContext().getApplicationContext())
                .execute(favorites);
        }
    }

    @Override
    public final void updateDragHover(View view, boolean hovered) {

        // Only TextView rows can be highlighted; any other view is logged and left as it is.
        if (!(view instanceof TextView)) {
            LogCat.e(LOG_TAG, "updateDragHover: invalid view: " + view);
            return;
        }

        final TextView text = (TextView) view;
        final Drawable[] drawables = text.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 0 is
        // the left icon.
        Drawable left = drawables[0];
        if (left != null) {
            if (hovered) {
                // Multiplying by grey darkens the icon while a dragged row hovers over this
                // action.
                left.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            } else {
                left.clearColorFilter();
            }
        }

        // Hovered actions use the theme's primary text color; otherwise they use the dimmer
        // description color.
        final int colorId = hovered
            ? android.R.attr.textColorPrimary
            : R.attr.tickeos_text_color_description;
        text.setTextColor(ViewUtils.getThemeColor(getLifecycleActivity(), colorId));
        // Sets only the left drawable again, so any top, right or bottom drawables are cleared.
        text.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
    }

    @Override
    public final void onDropped(View actionView, final int dividerPosition) {
        // A null view means the drop did not land on an action, so nothing happens.
        if (actionView == null) {
            return;
        }

        int id = actionView.getId();
        if (id == R.id.tickeos_listview_action_delete) {

            // dividerPosition indexes favoriteProducts; a drop outside the list's range is
            // ignored.
            if (dividerPosition < 0 || dividerPosition >= favoriteProducts.size()) {
                return;
            }

            final Favorite product = favoriteProducts.get(dividerPosition);
            if (product == null) {
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getLifecycleActivity());
            // The favorite's name fills the placeholder in the localized confirmation text.
            alert.setMessage(String.format(mActivity.getResources().getString(R.string.fav_prod_delete_confirm), product.getFavoriteName()));

            alert.setPositiveButton(getLifecycleActivity().getString(R.string.dialog_set),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (deleteTask != null) {
                            deleteTask.cancel(true);
                        }

                        // only start the task while attached to a context
                        if (getContext() != null) {
                            // The background task receives the product before it is taken out of
                            // the local list.
                            deleteTask = new SaveProductTask(getContext().getApplicationContext())
                                .execute(product);
                        }

                        // remove it from the list too
                        favoriteProducts.remove(product);

                        // The adapter's items are rebuilt and then redrawn, so the removed row
                        // disappears right away.
                        adapter.refreshItems();
                        adapter.notifyDataSetChanged();

                        // Saves the order again once the row is gone, so the stored order no
                        // longer includes the deleted favorite.
                        saveFavoriteOrder();
                    }
                });

            alert.setNegativeButton(getLifecycleActivity().getString(R.string.dialog_cancel), null);
            alert.create().show();

        } else if (id == R.id.tickeos_listview_action_rename) {

            if (dividerPosition < 0 || dividerPosition >= favoriteProducts.size()) {
                return;
            }

            final Favorite product = favoriteProducts.get(dividerPosition);
            if (product == null) {
                return;
            }

            // Prefilled with the current name; the dialog's view is this field.
            final EditText productName = new EditText(getLifecycleActivity());
            productName.setText(product.getFavoriteName());
            AlertDialog.Builder alert = new AlertDialog.Builder(getLifecycleActivity());

            alert.setTitle(getLifecycleActivity().getString(R.string.fav_prod_rename_title));
            alert.setMessage(getLifecycleActivity().getString(R.string.fav_prod_rename_text));
            alert.setView(productName);
            alert.setPositiveButton(getLifecycleActivity().getString(R.string.dialog_set),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name changes only when the positive button is pressed; cancelling
                        // leaves the favorite untouched.
                        product.setFavoriteName(productName.getText().toString());

                        if (renameTask != null) {
                            renameTask.cancel(true);
                        }

                        if (getContext() != null) {
                            renameTask = new ProductSaveTask(getContext().getApplicationContext())
                                .execute(product);
                        }

                        // Writes the same object back at the position captured when the row was
                        // dropped, then redraws the list.
                        favoriteProducts.set(dividerPosition, product);
                        adapter.notifyDataSetChanged();
                    }
                });
            alert.setNegativeButton(getLifecycleActivity().getString(R.string.dialog_cancel), null);

            Dialog dialog = alert.create();
            // Forces the soft keyboard open as soon as the name field takes focus.
            productName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            dialog.show();
            // Called after show so that the caret sits after the prefilled name.
            ViewUtils.moveCursorToEnd(productName);
        } else {

            // Drops on any other view id are only logged.
            LogCat.w(LOG_TAG, "onDropped: unknown view: " + id);
        }
    }

    @Override
    public final void onDragFinished() {
        // Each completed drag saves the new order at once.
        saveFavoriteOrder();
    }

    @Override
    public final void onProductsLoaded(@NonNull final ArrayList<Favorite> products) {
        // If the fragment is detached when the load completes, the products are dropped and no
        // views change.
        if (getContext() != null) {
            this.favoriteProducts = products;

            this.adapter = new ProductAdapter(getContext(), this.favoriteProducts);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(this);

            // The list view gets the same list object, so the positions it reports match indexes
            // into favoriteProducts.
            this.listView.items = this.favoriteProducts;
            this.listView.setActionsContainer(this.actionsContainer, this);
            this.listView.setDragListener(this);
        }
    }

    @Override
    public final void onTicketLoaded(BaseProduct _product) {
        // A null result, such as a failed load, leaves the screen as it was.
        if (_product != null) {
            ProductClickHandler.handleProductSelection(_product, selectedProduct, null, mActivity,
                null);
        }
    }
}
