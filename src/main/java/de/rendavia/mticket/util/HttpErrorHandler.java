/*
 * Turns a NOT_FOUND response into an error dialog. The dialog shows the server's message when
 * there is one, otherwise a fixed string, and records that message as a tracking error. Its button
 * clears the cart and pops the back stack to a point that depends on the active backend.
 */
package de.rendavia.mticket.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

/**
 * Handler which shows an error dialog for responses with the http status 404.
 */
public final class HttpErrorHandler {
    private Context context;
    private FragmentNavigator navigator;
    private CartProvider fragmentContext;

    public HttpErrorHandler(final Context context, final FragmentNavigator navigator, final CartProvider fragmentContext) {
        this.context = context;
        this.navigator = navigator;
        this.fragmentContext = fragmentContext;
    }

    /**
     * Returns true when the dialog was shown. It returns false for a null status or any other
     * code, so the caller can handle those itself.
     */
    public boolean handleNotFoundStatus(final HttpResponseStatus responseStatus) {

        if (responseStatus != null && responseStatus.getStatusCode() == HttpResponseStatus.NOT_FOUND) {
            AlertDialog.Builder builder = ErrorDialog.createErrorBuilder(context);

            String message;
            if (responseStatus.hasServerMessage()) {
                message = responseStatus.getServerMessage();
            } else {
                message = context.getString(R.string.error_not_found);
            }

            builder.setMessage(message);

            // On click, the cart is emptied first. If the active backend hides the product list,
            // the whole back stack is popped. Otherwise it is popped to "ProductListFragment".
            builder.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    fragmentContext.getCart().clearData();
                    if (BackendManager.getActiveBackend().isProductListHidden()) {
                        navigator.popBackStackToWithFlags(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        navigator.popBackStackTo("ProductListFragment");
                    }
                }
            });
            builder.create().show();

            // Tracked as soon as the dialog is shown, not when the button is pressed.
            TrackerRegistry.getTracker().trackErrorEvent("global", message);

            return true;
        }
        return false;
    }

}
