package de.rendavia.mticket.buyticket.product;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.ProductSummary;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.peer.product.FavoriteDao;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;

/**
 * Dialog builders and background save tasks for favorites; callers receive builders and decide
 * when to show them.
 */
public final class FavoriteDialogs {

    /**
     * Builds a dialog to save the ticket as a favorite.
     * On positive event store the favorite with given name in backing store.
     *
     * @param listener        Listener to be notified when an action was performed.
     * @param context         Context for creating the dialog and building resources.
     * @param defaultValue    Default that is shown at the start of the dialog.
     * @param ticketCategory  Ticket see {@link AbstractTicket}
     * @param key             Ticket key see {@link ProductKey}
     * @param productSummary  Summary of the favorite
     */
    public static AlertDialog.Builder createFavoriteDialog(final FavoriteSaveListener listener,
                                                           final Context context,
                                                           String defaultValue,
                                                           final AbstractTicket ticketCategory,
                                                           final ProductKey key,
                                                           final ProductSummary productSummary) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.fav_prod_save_title));
        // Display message
        builder.setMessage(context.getString(R.string.fav_prod_save_text));
        LinearLayout layout = new LinearLayout(context);
        final EditText editText = new EditText(context);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(GraphicUtils.dpToPx(20, context),
                GraphicUtils.dpToPx(0, context),
                GraphicUtils.dpToPx(20, context),
                GraphicUtils.dpToPx(10, context));
        editText.setLayoutParams(params);
        editText.setText(defaultValue);
        // An empty name shows an error and enlarges the bottom margin from 10dp to 50dp so the
        // error popup has room; any other text restores 10dp.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    editText.setError(context.getString(R.string.favorite_dialog_not_empty_error));
                    params.setMargins(GraphicUtils.dpToPx(20, context),
                            GraphicUtils.dpToPx(0, context),
                            GraphicUtils.dpToPx(20, context),
                            GraphicUtils.dpToPx(50, context));
                } else {
                    params.setMargins(GraphicUtils.dpToPx(20, context),
                            GraphicUtils.dpToPx(0, context),
                            GraphicUtils.dpToPx(20, context),
                            GraphicUtils.dpToPx(10, context));
                }
                editText.setLayoutParams(params);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        layout.addView(editText);

        builder.setView(layout);

        // Set up the buttons
        builder.setPositiveButton(context.getString(R.string.dialog_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // With an empty name no task starts; the dialog closes and the listener is told
                // through onDismissed.
                if (context != null) {
                    String name = editText.getText().toString();
                    if (name.length() > 0) {
                        // Argument order must match the casts in
                        // FavoriteNameSaveTask.doInBackground: name, key, category, summary,
                        // dialog.
                        new FavoriteNameSaveTask(listener, new WeakReference<>(context)).execute(name, key, ticketCategory, productSummary, dialog);
                    } else {
                        dialog.dismiss();
                        listener.onDismissed();
                    }
                } else {
                    dialog.dismiss();
                    listener.onDismissed();
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onDismissed();
            }
        });
        // Not cancelable, so the dialog only closes via its buttons and the listener is always
        // informed through onResult or onDismissed.
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        // Forces the soft keyboard open whenever the name field gains focus.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Places the cursor after the prefilled default name so typing appends to it.
        ViewUtils.moveCursorToEnd(editText);
        return builder;
    }

    public static AlertDialog.Builder favoriteSavedDialog(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.favorite_dialog_saved_successful_title)
                .setMessage(context.getString(R.string.favorite_dialog_saved_successful_msg, message))
                .setPositiveButton(R.string.dialog_set, null);
    }

    public static AlertDialog.Builder favoriteNameErrorDialog(Context context){
        return new AlertDialog.Builder(context)
                .setTitle(R.string.fav_prod_name_error_title)
                .setMessage(context.getString(R.string.fav_prod_name_error));
    }

    /**
     * Shown when the chosen name is taken; confirming reopens the name dialog prefilled with the
     * rejected name.
     */
    public static AlertDialog.Builder favoriteNameExistsDialog(final FavoriteSaveListener listener,
                                                               final Context context,
                                                               final String name,
                                                               final AbstractTicket ticketCategory,
                                                               final ProductKey key,
                                                               final ProductSummary productSummary){
        return new AlertDialog.Builder(context)
                .setTitle(R.string.fav_prod_name_exists_title)
                .setMessage(context.getString(R.string.fav_prod_name_exists, name))
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ask again
                        createFavoriteDialog(listener, context, name, ticketCategory, key, productSummary).show();
                    }
                });
    }

    /**
     * Helper for Saving a Named Ticket.
     */
    public static final class FavoriteNameSaveTask extends AsyncTask<Object, Void, Integer> {

        /**
         * Result codes passed to FavoriteSaveListener.onResult.
         */
        public static int SAVED = 1;
        public static int DUPLICATE = 2;
        public static int FAILED = 0;

        private WeakReference<Context> contextRef;
        private FavoriteSaveListener listener;
        private String name;
        private ProductKey ticketType;
        private AbstractTicket ticketCategory;
        private ProductSummary settings;
        private DialogInterface progressDialog;

        FavoriteNameSaveTask(FavoriteSaveListener listener, WeakReference<Context> contextRef) {
            this.listener = listener;
            this.contextRef = contextRef;
        }

        /**
         * Decide in background if this favorite, identified by name, exists, and then insert it.
         *
         * @param params must be five objects, first object is a String with the name, second is an
         *               implementation of a ProductKey, third an Abstract Ticket action, the fourth the
         *               {@link ProductSummary} and the fifth the dialog to dismiss afterwards
         * @return SAVED, if ticket was stored, DUPLICATE, if it was refused due to duplicate and FAILED, if there was an error.
         */
        @Override
        protected Integer doInBackground(final Object... params) {
            // A wrong argument type at any of the five positions aborts with FAILED before the
            // database is touched.
            try {
                this.name = (String) params[0];
                this.ticketType = (ProductKey) params[1];
                this.ticketCategory = (AbstractTicket) params[2];
                this.settings = (ProductSummary) params[3];
                this.progressDialog = (DialogInterface) params[4];
            } catch (ClassCastException e) {
                LogCat.e("FavoriteManager", e.getMessage());
                return FAILED;
            }

            // load favorite to see if it does not exist.
            DatabaseProvider db = DatabaseProvider.getInstance(this.contextRef.get());
            FavoriteDao dao = new FavoriteDao(db);

            // Duplicate names are rejected before insert; this check and the insert are separate
            // steps, not one atomic operation.
            if (!dao.existsWithName(name)){
                // save later
            } else {
                return DUPLICATE;
            }

            try {
                Favorite favorite = new Favorite();
                favorite.setFavoriteName(name);
                favorite.setBackendKey(BackendManager.getActiveBackend().getKey());
                favorite.setProductIdentifier(ticketType);
                // The summary is stored as JSON text, not as an object.
                favorite.setFavoriteFieldSummary(GsonHolder.getGson().toJson(settings));
                favorite.setTicketAction(ticketCategory);
                dao.insert(favorite);

                // Listeners are only notified after a successful insert.
                FavoriteDao.sendChangeBroadcast(contextRef.get());
                return SAVED;

            } catch (Exception ex) {
                LogCat.e("FavoriteManager", ex.getMessage());
                return FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog passed as the fifth argument is closed on every result, including
            // DUPLICATE and FAILED.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            listener.onResult(result);
        }
    }

    /**
     * Helper for Saving a Favorite {@link CartProduct}.
     */
    public static final class FavoriteProductSaveTask extends AsyncTask<Object, Void, Void> {

        private WeakReference<Context> contextRef;
        // Parameter of the database request is a Favorite Model
        private Favorite favorite;
        private ProductSummary productSummary;
        private CartProduct productModel;


        FavoriteProductSaveTask(WeakReference<Context> contextRef) {
            this.contextRef = contextRef;
        }

        /**
         * Store the provided favorite in database backing store.
         *
         * @param params must be three objects, first is {@link Favorite},
         *               second is {@link ProductSummary},
         *               third is {@link CartProduct}
         * @return always null
         */
        @Override
        protected Void doInBackground(final Object... params) {
            try {
                // Argument order must be Favorite, ProductSummary, CartProduct; a cast failure is
                // logged and the save skipped silently.
                this.favorite = (Favorite) params[0];
                this.productSummary = (ProductSummary) params[1];
                this.productModel = (CartProduct) params[2];

                // Copy the favorite with the current field values and summary.
                final Favorite fav = new Favorite();
                // Keeps the existing favorite id, name, backend key and ticket action so the stored
                // entry is the same favorite with new field values.
                fav.setFavoriteId(this.favorite.getFavoriteId());
                fav.setBackendKey(this.favorite.getBackendKey());
                fav.setFavoriteName(this.favorite.getFavoriteName());
                fav.setTicketAction(this.favorite.getTicketAction());
                fav.setProductIdentifier(favorite.getProductKey());
                // Current cart field values and the summary are both serialized to JSON for
                // storage.
                fav.setFavoriteFieldValues(GsonHolder.getGson().toJson(productModel));
                fav.setFavoriteFieldSummary(GsonHolder.getGson().toJson(productSummary));

                DatabaseProvider db = DatabaseProvider.getInstance(contextRef.get());
                FavoriteDao dao = new FavoriteDao(db);
                dao.insert(fav);
                FavoriteDao.sendChangeBroadcast(contextRef.get());
            } catch (ClassCastException e) {
                LogCat.e("FavoriteManager", e.getMessage());
            }

            return null;
        }
    }
}
