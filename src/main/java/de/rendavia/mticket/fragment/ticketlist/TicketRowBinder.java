/*
 * Prepares and fills the view holder for one ticket row in a list. createRowHolder looks up the
 * row's views once, and bindTicketRow is called for each ticket shown in that row. bindTicketRow
 * wires the tap handler, collects the context actions allowed by the active backend and the
 * ticket's state, and renders title, number, validity, status and loading state. One action list
 * backs both the long-press dialog and the status icon button, so both follow the same count rule.
 * showTransferDialog is shared with ShowTicketAction and TransferTicketAction.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ticket.DownloadCallback;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;

public final class TicketRowBinder {

    /**
     * Each found view is cast to the type its holder field needs, so a layout whose id points at
     * another view type throws ClassCastException. The listener is stored so bindTicketRow can
     * pass it to the actions it creates.
     */
    public static TicketRowHolder createRowHolder(View rootView, TicketRowListener listener) {

        final TicketRowHolder holder = new TicketRowHolder();

        holder.rootView = rootView;
        holder.nameText = (TextView) rootView.findViewById(R.id.tickeos_row_ticket_name);
        holder.validityText = (TextView) rootView.findViewById(R.id.tickeos_row_ticket_validity);
        holder.numberText = (TextView) rootView.findViewById(R.id.tickeos_row_ticket_nr);
        holder.descriptionText = (TextView) rootView.findViewById(R.id.tickeos_row_ticket_desc);
        holder.statusText = (TextView) rootView.findViewById(R.id.tickeos_row_ticket_status);
        holder.statusBackground = (ViewGroup) rootView.findViewById(R.id.tickeos_row_ticket_status_background);
        holder.statusIconArea = (ViewGroup) rootView.findViewById(R.id.tickeos_ticket_row_status_icon_area);
        holder.arrowView = rootView.findViewById(R.id.tickeos_row_ticket_arrow);
        holder.progressBar = rootView.findViewById(R.id.tickeos_ticket_row_progressbar);
        holder.imageButton = rootView.findViewById(R.id.tickeos_ticket_row_image_button);
        holder.rowContainer = rootView.findViewById(R.id.tickeos_list_row_ticket);
        holder.background = (TicketBackground) rootView.findViewById(R.id.bg);
        holder.listener = listener;
        return holder;
    }

    /**
     * On every call this replaces the row's click handler, long-click handler and status icon
     * handler, so a recycled holder keeps none from the ticket it showed before. callback receives
     * the result of any transfer download started from this row.
     */
    public static void bindTicketRow(final Context context, TicketRowHolder holder, final BaseTicketMeta meta, final String trackingName, @NonNull final DownloadCallback callback) {
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A plain tap logs only the tracking name, then checks in the same order as
                // ShowTicketAction: download error, foreign device, template.
                TrackerRegistry.getTracker().trackListItemEvent(trackingName, null);
                if (meta.hasDownloadError()) {
                    TickeosLibrary.buildDownloadFailedTicketDialog(context, meta).show();
                    TrackerRegistry.getTracker().trackErrorEvent("global", context.getString(R.string.error_ticket_downlaod_failed));
                } else if (!meta.isTicketForThisDevice(context)) {
                    showTransferDialog(context, meta, callback);
                } else if (meta.hasTemplate()) {
                    try {
                        TickeosLibrary.showTicket(context, meta.getPurchaseId());
                    } catch (TicketNotFoundException e) {
                    }
                }
            }
        });

        final TicketRowListener listener = holder.listener;
        // The list is built once per bind and captured by the listeners below. Choices appear in
        // the dialog in the order they are added.
        final ArrayList<DialogUtils.DialogChoice> list = new ArrayList<>();

        // Show ticket, when present, is always the first entry. Notifications need both backend
        // support and a template.
        if (meta.hasTemplate()) {
            list.add(new ShowTicketAction(context.getText(R.string.tickeos_btn_show_ticket), context, meta, trackingName, callback));
        }
        if (BackendManager.getActiveBackend().hasTicketNotifications() && meta.hasTemplate()) {
            list.add(new ShowNotificationAction(context.getText(R.string.tickeos_btn_show_notification), context, meta));
        }
        // A receipt needs backend support and a purchase id. Buy-again needs backend support and
        // meta.canBuyAgain().
        if (BackendManager.getActiveBackend().hasRequestReceipt() && meta.getPurchaseId() != null) {
            list.add(new RequestReceiptAction(context.getText(R.string.tickeos_btn_request_receipt), meta, listener));
        }
        if (BackendManager.getActiveBackend().hasRepurchaseTicket() && meta.canBuyAgain()) {
            list.add(new BuyAgainAction(context.getText(R.string.tickeos_btn_buy_again), meta, listener));
        }
        // Favourites need two backend flags and a favourite cart product. A key of type external
        // gets SaveFavoriteExternalAction. Any other key gets SaveFavoriteProductAction, but only
        // if the local product table has a matching entry.
        if (BackendManager.getActiveBackend().hasProductFavourites() && BackendManager.getActiveBackend().hasCreateFavouriteFromPurchase() && meta.getFavoriteCartProduct() != null) {
            CartProduct favoriteCartProduct = meta.getFavoriteCartProduct();
            // A null key takes the local branch, where the null check below skips it.
            if (favoriteCartProduct.getProductKey() == null || !favoriteCartProduct.getProductKey().getType().equals("external")) {
                // The product table is opened only on this branch, so each bind of a row with a
                // non-external favourite performs a database lookup.
                ProductTable productTable = new ProductTable(DatabaseProvider.getInstance(context));
                if (favoriteCartProduct.getProductKey() != null && productTable.findByIdentifier(favoriteCartProduct.getProductKey()) != null) {
                    list.add(new SaveFavoriteProductAction(context.getText(R.string.tickeos_btn_save_as_fav), favoriteCartProduct, listener));
                }
            } else {
                list.add(new SaveFavoriteExternalAction(context.getText(R.string.tickeos_btn_save_as_fav), context, meta));
            }
        }
        // Transfer is offered whenever the ticket belongs to another device, regardless of backend
        // flags.
        if (!meta.isTicketForThisDevice(context)) {
            list.add(new TransferTicketAction(context.getText(R.string.tickeos_btn_transfer_ticket), meta, context, callback));
        }

        // With a template, the first entry is Show ticket, which a tap already does, so the menu
        // is worth showing only when something else is present. For example, template plus receipt
        // gives size 2 and the menu appears; template alone gives size 1 and it does not. Without
        // a template, a single choice is enough.
        if ((meta.hasTemplate() && list.size() > 1) || (!meta.hasTemplate() && list.size() > 0)) {
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DialogUtils.buildChoiceDialog(context, list)
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .setTitle(meta.getTitle())
                            .show();
                    return true;
                }
            });
        } else {
            // setLongClickable(false) is also needed because an earlier setOnLongClickListener
            // call made the view long-clickable, and clearing the listener does not undo that.
            holder.rootView.setOnLongClickListener(null);
            holder.rootView.setLongClickable(false);
        }

        holder.nameText.setText(meta.getTitle());
        if (meta.isExternalEntitlement()) {
            holder.numberText.setVisibility(View.GONE);
        } else {
            String text = meta.getPurchaseId();
            // Print tickets get the print label in parentheses, so a purchase id 123 becomes "123
            // (label)". An empty label string leaves the id unchanged.
            if (meta.isPrintTicket()) {
                if (context.getResources().getString(R.string.ticket_distribution_print).length() > 0) {
                    text += " (" + context.getResources().getString(R.string.ticket_distribution_print) + ")";
                }
            }
            holder.numberText.setText(text);
            holder.numberText.setVisibility(View.VISIBLE);
        }

        String validity;
        // A preformatted validity string is used when it contains any printable character, as
        // judged by TextUtils.isGraphic. Otherwise a begin-end range is built from the timestamps.
        if (meta.getValidDatetimeString() != null && TextUtils.isGraphic(meta.getValidDatetimeString())) {
            validity = meta.getValidDatetimeString() + " ";
        } else {
            // Begin and end are read as millisecond timestamps into a default-zone Calendar. The
            // calendar is passed five times because each %t conversion consumes one argument,
            // giving day.month.two-digit-year hour:minute.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(meta.getValidityBegin());
            validity = ConvertUtils.formatCalendars("%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal) + " ";
            cal.setTimeInMillis(meta.getValidityEnd());
            // Both formatted dates fill the two placeholders of the ticket_validity string. Both
            // branches leave trailing spaces in the text.
            validity = String.format(context.getResources().getString(R.string.ticket_validity), validity, ConvertUtils.formatCalendars("%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal) + " ") + " ";
        }
        holder.validityText.setText(validity);
        // getTicketState is called with 0. When the created view is null, the status background,
        // text and image button are left unchanged.
        ColoredText ticketState = meta.getTicketState(context, 0).createView(context);
        if (ticketState != null) {
            holder.statusBackground.setBackgroundColor(ViewUtils.getThemeColor(context, ticketState.getColor()));
            holder.statusText.setText(ticketState.getText());
            // A limit of -1 means no icon. Any other value is applied as a drawable resource id
            // for the image button background.
            if (ticketState.getLimit() != -1) {
                holder.imageButton.setBackgroundResource(ticketState.getLimit());
            }
        }
        // The arrow uses INVISIBLE rather than GONE, so the row keeps its space even without a
        // template.
        if (meta.hasTemplate()) {
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setVisibility(View.INVISIBLE);
        }
        if (meta.hasDescription()) {
            holder.descriptionText.setText(meta.getDescription());
            holder.descriptionText.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }

        // While loading, the progress bar replaces the action button and the icon area ignores
        // taps, whatever the list holds.
        if (meta.isLoading()) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.imageButton.setVisibility(View.GONE);
            holder.statusIconArea.setOnClickListener(null);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            // Apart from external entitlements, this condition is the exact negation of the
            // long-press rule above. When not loading, the icon button is therefore visible
            // exactly when the long-press menu is, except that external entitlements never show
            // it.
            if (meta.isExternalEntitlement() || ((meta.hasTemplate() && list.size() <= 1) || (!meta.hasTemplate() && list.size() <= 0))) {
                holder.imageButton.setVisibility(View.GONE);
                holder.statusIconArea.setOnClickListener(null);
                holder.statusIconArea.setClickable(false);
            } else {
                holder.statusIconArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.buildChoiceDialog(context, list)
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .setTitle(meta.getTitle())
                                .show();
                    }
                });
                holder.imageButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for confirmation before fetching a ticket that belongs to another device. Cancel only
     * closes the dialog. The positive button closes it and calls downloadTicketMeta, which reports
     * to callback.
     */
    static void showTransferDialog(final Context context, final BaseTicketMeta meta, @NonNull final DownloadCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tickeos_dialog_transfer_ticket_title);
        builder.setMessage(R.string.tickeos_dialog_transfer_ticket_message);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.tickeos_dialog_transfer_ticket_action_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mdialog, int id) {
                mdialog.dismiss();
                TickeosLibraryFacade.downloadTicketMeta(context, meta, callback);
            }
        });
        builder.show();
    }
}
