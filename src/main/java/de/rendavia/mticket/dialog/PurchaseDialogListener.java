/*
 * Shows a confirmation dialog after a purchase and keeps it open until the ticket downloads that
 * follow have finished. One shared instance listens to both purchase and ticket download events.
 * onPurchaseFinished builds and shows the dialog, then starts either a ticket sync or a template
 * download, depending on the active backend. onAllTicketDownloadsFinished or unregister close the
 * dialog. The context is held weakly and can be replaced with setContextRef, which matters when
 * the hosting Activity is recreated.
 */
package de.rendavia.mticket.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;

/**
 * Singleton for displaying a dialog on a successful purchase.
 *  
 */
public final class PurchaseDialogListener implements
        TickeosLibraryPurchaseEventListener, TickeosLibraryTicketDownloadEventListener {

    /**
     * Weak, so the singleton does not keep a finished Activity alive; get() may return null once
     * that Activity is gone.
     */
    private WeakReference<Context> contextRef;
    /**
     * The last dialog built, kept so that download callbacks or unregister can dismiss it later.
     */
    private AlertDialog dialog;
    private static PurchaseDialogListener instance;

    private PurchaseDialogListener(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * @param context context
     * @return instance
     */
    public static PurchaseDialogListener getInstance(Context context) {
        // Only the first call uses its context; later calls return the existing instance
        // unchanged, so a new Activity has to call setContextRef.
        if (instance == null) {
            instance = new PurchaseDialogListener(context);
        }
        return instance;
    }


    /**
     * Unregisters Listener from Tickeos library.
     * Dismisses currently displayed dialog.
     */
    public void unregister() {
        // Removes this object from both listener lists it implements, then closes any dialog still
        // showing.
        TickeosLibrary.removePurchaseEventListener(this);
        TickeosLibrary.removeTicketDownloadEventListener(this);
        dismissDialog();
    }

    /**
     * @param context context to set
     */
    public void setContextRef(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Shows Dialog with confirmation message.
     * 
     * @param hasPayment true if some payment type was used.
     * @param usedCredit true if credit was used.
     */
    @Override
    public void onPurchaseFinished(boolean hasPayment, boolean usedCredit) {

        if (!BackendManager.getActiveBackend().hasSkipPurchaseConfirmation()) {
            final Context context = contextRef.get();
            // The context is cast to Activity a few lines below, so it must be one, or a
            // ClassCastException follows.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(
                    R.string.dialog_purchase_Confirmation_title));

            // The credit message is chosen only when credit was used and no other payment type
            // was: hasPayment=false with usedCredit=true gives the credit text, while true with
            // true gives the standard text.
            if (!hasPayment && usedCredit) {
                builder.setMessage(context.getResources()
                        .getString(R.string.dialog_credit_purchase_Confirmation_message));
            } else {
                builder.setMessage(context.getResources()
                        .getString(R.string.dialog_purchase_Confirmation_message));
            }

            builder.setIcon(R.drawable.tickeos_ic_badge_check_mask);
            builder.setPositiveButton("ok", PurchaseDialogListener::dismissOnClick);

            dialog = builder.create();
            // show() is skipped while the Activity is finishing; the built dialog is still stored
            // in the field.
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        }

        // Runs whether or not the dialog was shown, so the follow-up download also happens on
        // backends that skip the confirmation.
        if (BackendManager.getActiveBackend().shouldSyncTickets()) {
            TickeosLibraryFacade.syncTickets(contextRef.get(), true, false, true);
        } else {
            TickeosLibrary.downloadTicketTemplates(contextRef.get());
        }
    }

    private static void dismissOnClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onPurchaseInterrupted() {
        // Syncs with the same arguments as a finished purchase on syncing backends, but shows no
        // dialog and does not check shouldSyncTickets.
        TickeosLibraryFacade.syncTickets(contextRef.get(), true, false, true);

    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // Closes the confirmation once all downloads have ended; the single-download callbacks
        // below do nothing.
        dismissDialog();
    }

    @Override
    public void onTicketDownloadStarted(String baseurl) {}

    @Override
    public void onTicketDownloadFinished(String baseurl) {}

    @Override
    public void onTicketDownloadFailed(String baseurl, int errorCode) {}


    /**
     * Dismisses the currently displayed dialog.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
