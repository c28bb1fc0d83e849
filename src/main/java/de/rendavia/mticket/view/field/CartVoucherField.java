/*
 * Shows a voucher in the cart as a summary row that can be removed with a long press while the
 * field is changeable. Confirming the dialog removes the voucher from the cart state by the field
 * model's name and notifies the field view's listeners. Cancelling does nothing.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

/**
 * A summary field for a voucher in the cart. A long click offers to remove the voucher.
 */
public final class CartVoucherField extends SummaryField {

    public CartVoucherField(final LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public final boolean onLongClick(View v) {
        if (isChangeable()) {
            // The cart state is captured once, when the dialog opens, and the confirm listener
            // later works on that same object.
            final CartState cart = ((BaseCartFragment)getFieldView().getSession())
                    .getCartContextProvider().getCart().getCartPriceRequestBody();

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_cart_remove_voucher_title)
                    .setMessage(getContext().getResources().getString(R.string.dialog_cart_remove_voucher))
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The voucher is looked up by the name of the field view's model.
                            cart.getCart().removeVoucher(getFieldView().getModel().getName());
                            getFieldView().notifyListeners();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();

            // True consumes the long click; a field that is not changeable returns false and shows
            // no dialog.
            return true;
        }
        return false;
    }
}
