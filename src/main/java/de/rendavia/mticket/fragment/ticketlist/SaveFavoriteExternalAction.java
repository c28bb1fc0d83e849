/*
 * A dialog choice for tickets whose favourite product key is external. Instead of opening a
 * product screen, it shows the favourite-saving dialog at once, passing the meta's title,
 * favourite action and product identifier.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.buyticket.product.FavoriteDialogs;
import de.rendavia.mticket.buyticket.product.FavoriteSaveListener;
import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

final class SaveFavoriteExternalAction extends DialogUtils.DialogChoice {
    final Context context;
    final BaseTicketMeta meta;

    SaveFavoriteExternalAction(CharSequence primary, Context context, BaseTicketMeta meta) {
        super(primary);
        this.context = context;
        this.meta = meta;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        // Both callbacks are empty, so neither a returned favourite id nor a dismissal triggers
        // anything further from this row.
        FavoriteSaveListener favoriteSaveListener = new FavoriteSaveListener() {
            @Override
            public void onResult(Integer favoriteId) {

            }

            @Override
            public void onDismissed() {

            }
        };
        // The final argument is passed as null, and the created dialog is shown directly without
        // keeping a reference.
        FavoriteDialogs.createFavoriteDialog(
                favoriteSaveListener,
                context,
                meta.getTitle(),
                meta.getFavoriteNextAction(),
                meta.getProductIdentifier(),
                null
        ).show();
    }
}
