/*
 * Themed button whose label and tracking label follow the next step of a purchase flow.
 * updateForStep() picks both from a step code: 0 login, 1 customer data, 2 payment list, 3 to 5 a
 * summary label, 6 relation product. getTrackingLabel() returns the last value set, which is empty
 * until the first known step.
 */
package de.rendavia.mticket.view.buttons;

import android.content.Context;
import android.util.AttributeSet;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.product.ProductKey;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;
import java.util.List;

public class ProceedButton
    extends ThemeButton
{

    /**
     * An unknown step leaves both the button text and this label unchanged.
     */
    private String trackingLabel = "";

    public ProceedButton( Context context )
    {
        super( context );
    }

    public ProceedButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public ProceedButton( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    public final void updateForStep( int nextStep, BigDecimal price, ProductKey productKey, boolean isCartChanged, List<NamedItem> relationProducts )
    {
        switch ( nextStep )
        {
            case 0:
                setText( R.string.button_proceed_login );
                trackingLabel = getContext().getString( R.string.tickeos_tracking_product_button_login );
                break;

            case 1:
                setText( R.string.button_proceed_customer_data );
                trackingLabel = getContext().getString( R.string.tickeos_tracking_product_button_personal_data );
                break;

            case 2:
                setText( R.string.button_proceed_payment_list );
                trackingLabel = getContext().getString( R.string.tickeos_tracking_product_button_payment_list );
                break;

            case 3:
            case 4:
            case 5:
                // Summary steps: with a multi-product cart backend, only whether the cart changed
                // matters. Otherwise a changed cart wins; next, a price of zero (checked with
                // compareTo, so 0.00 counts) together with a relation list chooses between the
                // add-on and free labels; anything else gets the plain no-cart label.
                if ( BackendManager.getActiveBackend().hasMultipleCartProducts() )
                {
                    if ( isCartChanged )
                    {
                        setText( R.string.button_proceed_summary_cart_changes );
                    }
                    else
                    {
                        setText( R.string.button_proceed_summary_cart );
                    }
                }
                else if ( isCartChanged )
                {
                    setText( R.string.button_proceed_summary_cart_changes );
                }
                else if ( price != null
                    && BigDecimal.ZERO.compareTo( price ) == 0
                    && relationProducts != null )
                {
                    // check whether the product is one of the given relation products
                    boolean isAddonProduct = false;
                    // The product counts as an add-on only if its key equals a relation item's
                    // identifier. A null productKey or an empty list falls through to the
                    // free-product label.
                    if ( !relationProducts.isEmpty() )
                    {
                        for ( NamedItem relationItem : relationProducts )
                        {
                            if ( productKey != null && productKey.equals( relationItem.getIdentifier() ) )
                            {
                                isAddonProduct = true;
                                break;
                            }
                        }
                    }
                    if ( isAddonProduct )
                    {
                        setText( R.string.button_proceed_summary_no_cart_validate );
                    }
                    else
                    {
                        setText( R.string.button_proceed_summary_no_cart_price_zero );
                    }
                }
                else
                {
                    setText( R.string.button_proceed_summary_no_cart );
                }
                trackingLabel = getContext().getString( R.string.tickeos_tracking_product_button_summary );
                break;

            case 6:
                setText( R.string.button_proceed_relation_product );
                trackingLabel = getContext().getString( R.string.tickeos_tracking_product_button_summary );
                break;

            default:
                LogCat.w( "ProceedButton", "updateProceedButton: unknown nextStep=" + nextStep );
                break;
        }
    }

    public final String getTrackingLabel()
    {
        return trackingLabel;
    }
}
