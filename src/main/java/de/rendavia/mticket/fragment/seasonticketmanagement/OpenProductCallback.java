/*
 * Opens the product screen for one season ticket once its product has loaded. On success it packs
 * the product, the ticket's config and GUID into arguments for a StorableProductFragment and
 * pushes it through the adapter's fragment manager. On failure it shows an error dialog built from
 * the HTTP status.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.seasonticket.SeasonTicket;
import de.rendavia.mticket.peer.product.ProductProvider;
import de.rendavia.mticket.request.HttpResponseStatus;

final class OpenProductCallback implements ProductProvider.LoadCallback {

    private final SeasonTicketAdapter adapter;
    private final SeasonTicket ticket;

    OpenProductCallback(SeasonTicketAdapter adapter, SeasonTicket ticket) {
        this.adapter = adapter;
        this.ticket = ticket;
    }

    @Override
    public void onSuccess(Object result) {
        // The provider hands back an untyped result; the cast assumes a BaseProduct and throws
        // ClassCastException for anything else.
        BaseProduct product = (BaseProduct) result;
        Bundle args = new Bundle();
        args.putParcelable(StorableProductFragment.ARG_PRODUCT, product);
        args.putParcelable(StorableProductFragment.ARG_SEASON_TICKET_CONFIG, ticket.getConfig());
        args.putString(StorableProductFragment.ARG_GUID, ticket.getGuid());
        Fragment productFragment = new StorableProductFragment();
        productFragment.setArguments(args);

        // Reaches the hosting fragment through the adapter's package-visible field.
        adapter.fragment.getEosFragmentManager().addFragment(productFragment, "ProductFragment");
    }

    @Override
    public void onError(HttpResponseStatus status) {
        ErrorDialog.buildErrorDialog(adapter.context, status).create().show();
    }
}
