/*
 * A form for creating or editing one season ticket entry in the customer storage under
 * "season_ticket". The arguments give the product whose layout blocks build the form, an optional
 * existing config to prefill, and the entry's guid; without a guid a random one is made, so saving
 * creates a new key. Saving writes the form fields to JSON and stores them under the guid.
 * Deleting, which is offered only when a config was passed, removes that key. Both return to
 * SeasonTicketManagementFragment on success. productForm ties the steps together: it is built in
 * onCreateView, filled in onStart and read in onClick.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductContent;
import de.rendavia.mticket.model.seasonticket.SeasonTicketConfig;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.tickeos.mobile.android.R;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class StorableProductFragment extends BaseFragment
        implements View.OnClickListener {

    public static final String ARG_PRODUCT = StorableProductFragment.class.getName() + ".ARG_PRODUCT";
    public static final String ARG_GUID = StorableProductFragment.class.getName() + ".ARG_GUID";
    public static final String ARG_SEASON_TICKET_CONFIG = StorableProductFragment.class.getName() + ".ARG_SEASON_TICKET_CONFIG";

    private BaseProduct product;
    /**
     * Non-null means an existing entry is being edited: it drives the prefill in onStart and the
     * visibility of the delete item.
     */
    private SeasonTicketConfig seasonTicketConfig;
    /**
     * Storage key of the entry; it stays null if the fragment has no arguments.
     */
    private String guid;

    private View contentView;
    /**
     * Stays null when no product argument was given, since the form is built only from a product.
     */
    private ProductFieldHandler productForm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the delete item from onCreateOptionsMenu appears.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PRODUCT)) {
                product = getArguments().getParcelable(ARG_PRODUCT);
            }
            if (getArguments().containsKey(ARG_SEASON_TICKET_CONFIG)) {
                seasonTicketConfig = getArguments().getParcelable(ARG_SEASON_TICKET_CONFIG);
            }
            if (getArguments().containsKey(ARG_GUID)) {
                guid = getArguments().getString(ARG_GUID);
            } else {
                // A fresh random key, so saving from this screen adds a new entry instead of
                // replacing one.
                guid = UUID.randomUUID().toString();
            }
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // The view is inflated once and returned again on later calls, so the built form and its
        // field values are kept while the fragment lives.
        if (contentView == null) {
            this.contentView = inflater.inflate(R.layout.fragment_storableproduct, container, false);
            final ViewGroup inflationArea = contentView.findViewById(R.id.tickeos_product_inflation_area);
            if (product != null) {
                final LayoutBlockManager blockManager = new LayoutBlockManager(this, inflationArea, false);
                blockManager.addBlocks(product.getLayoutBlocks());
                // Gives the handler the blocks created above; the product is cast to
                // ProductContent.
                this.productForm = new ProductFieldHandler(getContext(), blockManager.getBlocks(), (ProductContent) product, null);
            }
        }
        return contentView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Passes activity results to the form first, since its fields may have started the
        // activity.
        if (productForm != null) {
            productForm.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_season_ticket_management);
        getNavigationController().setActionButton(getString(R.string.button_save), this);
        getNavigationController().showActionButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (seasonTicketConfig != null) {
            // Turns the config into a JSON tree with the shared Gson, cast to an object, so
            // fillFields can match its keys to the form fields; this happens on every start.
            JsonElement json = GsonHolder.getGson().toJsonTree(seasonTicketConfig);
            JsonObject jsonObject = (JsonObject) json;
            productForm.fillFields(jsonObject);
        }
    }

    @Override
    public void onClick(View view) {
        if (getLifecycleActivity() != null) {
            final View current = getLifecycleActivity().getCurrentFocus();
            if (current != null) {
                current.clearFocus();
            }
        }

        if (view.getId() == R.id.tickeos_navigation_button && getContext() != null
                && !productForm.validate(true)) {

            final Context context = getContext();
            if (!productForm.validate(true)) {
                final JsonObject jsonObject = new JsonObject();
                // Collects the current field values into the empty object, which is then
                // serialized and stored under guid.
                productForm.writeFields(jsonObject, false, false);
                try {
                    TickeosLibrary.saveIntoCustomerStorage(context, "season_ticket", guid,
                            GsonHolder.getGson().toJson(jsonObject),
                            new SaveStorageCallback() {
                                @Override
                                public void onSaved() {
                                    Toast.makeText(getContext(), getString(R.string.tickeos_successfully_saved),
                                            Toast.LENGTH_LONG).show();
                                    // Returns to the list, whose onStart reloads storage and shows
                                    // the saved entry.
                                    getEosFragmentManager().popBackStackTo("SeasonTicketManagementFragment");
                                }

                                @Override
                                public void onRejected(Object response, HttpResponseStatus status, String message) {
                                    if (status != null) {
                                        ErrorDialog.buildErrorDialog(getContext(), status).create().show();
                                    } else if (message != null && !message.isEmpty()) {
                                        ErrorDialog.buildMessageDialog(getContext(), message).create().show();
                                    } else {
                                        LogCat.e("StorableProductFragment", "onRejected response=" + response + " status=" + status + " message=" + message);
                                    }
                                }
                            });
                } catch (StorageValidatorException e) {
                    // A validator failure is only logged; the user stays on the form with no
                    // message.
                    LogCat.stackTrace("StorableProductFragment", e);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NotNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.storableproduct, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_delete);
        if (item != null) {
            // The delete item appears only when editing an existing config.
            item.setVisible(seasonTicketConfig != null);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            if (getContext() != null) {
                final Context context = getContext();
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                // Puts the season ticket name into the confirmation text.
                alertDialog.setMessage(String.format(getString(R.string.tickeos_seasonticket_confirm_delete_message),
                        seasonTicketConfig.getSeasonTicketName()));
                // Deletion runs only after the positive button; the context captured above is
                // passed in.
                alertDialog.setPositiveButton(getString(R.string.dialog_delete), (di, i) -> deleteStoredProduct(context, di, i));
                alertDialog.setNegativeButton(getString(R.string.dialog_cancel), null);
                alertDialog.create().show();
                return true;
            } else {
                return false;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes the entry stored under guid; the dialog arguments are not used.
     */
    private void deleteStoredProduct(Context context, DialogInterface di, int i) {
        TickeosLibrary.deleteFromCustomerStorage(context, "season_ticket", guid, new DeleteStorageCallback() {
            @Override
            public final void onDeleted(int deleted) {
                // Only a count of exactly one counts as success; any other count, including 0,
                // leaves the screen open without a message.
                if (deleted == 1) {
                    Toast.makeText(
                            getContext(), getString(R.string.tickeos_successfully_deleted),
                            Toast.LENGTH_LONG).show();
                    getEosFragmentManager().popBackStackTo("SeasonTicketManagementFragment");
                }
            }

            @Override
            public final void onError(HttpResponseStatus status) {
                ErrorDialog.buildErrorDialog(getContext(), status).create().show();
            }
        });
    }
}
