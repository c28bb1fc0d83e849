package de.rendavia.mticket.fragment.context;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.util.List;

/**
 * Container object for data related to the cart calculation and buying process.
 * Can be parceled for Activity or Fragment data transfer.
 */
public class CartContext implements Parcelable
{

    /**
     * Log tag
     */
    private static final String TAG = CartContext.class.getSimpleName();

    /**
     * Field names use request and response terms, but the types are CartState and BuyResult.
     */
    private CartState mCartPriceRequestBody;
    private BuyResult mCartPriceResponse;
    private PaymentMethod mPayment;
    private MobileShopAuthType mAuthType;
    private boolean mAcceptedLogin;
    private boolean mHasOnlyCredits;

    public CartContext()
    {
        //default ctor
    }

    /**
     * get CartPriceRequestBody
     *
     * @return CartPriceRequestBody
     */
    public CartState getCartPriceRequestBody()
    {
        // Created lazily, so this getter never returns null, while the other getters may.
        if (mCartPriceRequestBody == null)
        {
            mCartPriceRequestBody = new CartState();
        }
        return mCartPriceRequestBody;
    }

    public void setCartPriceRequestBody(CartState cartPriceRequestBody)
    {
        mCartPriceRequestBody = cartPriceRequestBody;
    }

    /**
     * get CartPriceResponse
     *
     * @return CartPriceResponse
     */
    public BuyResult getCartPriceResponse()
    {
        return mCartPriceResponse;
    }

    public void setCartPriceResponse(BuyResult cartPriceResponse,
                                                Context context)
    {
        mCartPriceResponse = cartPriceResponse;
        // The selected payment is remapped before preference updates, so it refers to an object
        // from the new response.
        checkSelectedPayment();

        // Without a response or cart, the stored change date is left as it was.
        if ((cartPriceResponse != null) && (cartPriceResponse.getCart() != null))
        {
            if (cartPriceResponse.getCart().hasPriceChanges()
                    || cartPriceResponse.getCart().hasAvailabilityChanges())
            {
                // Stores server time, not device time, as the moment the cart last changed.
                SharedPrefStore.saveLong(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE,
                        ServerTime.getServerTimeMillis());
            }
            else
            {
                SharedPrefStore.removeValue(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE);
            }
        }
    }

    /**
     * returns whether there are payment methods
     *
     * @return whether there are payment methods
     */
    public boolean hasPaymentMethods()
    {
        return mCartPriceResponse != null
                && mCartPriceResponse.getPaymentMethods() != null
                && mCartPriceResponse.getPaymentMethods().size() > 0;
    }

    /**
     * Set payment methods in cart response
     *
     * @param paymentMethods list of payment methods
     */
    public void setPaymentMethods(List<PaymentMethod> paymentMethods)
    {

        // Without a cart response there is nothing to attach the methods to, and the call is
        // ignored.
        if (mCartPriceResponse == null)
        {
            return;
        }

        mCartPriceResponse.setPaymentMethods(paymentMethods);
        // Reassign the selected payment from the stored payment, to set correct price etc
        checkSelectedPayment();
    }

    /**
     * Method for checking which payment from currently stored payments matches to the selected
     * payment The payment objects from new request may not be same as before
     */
    private void checkSelectedPayment()
    {
        if (mPayment != null)
        {
            // If the id is no longer offered, the selection becomes null.
            setPayment(getPaymentById(mPayment.getId()));
        }
    }

    /**
     * Points to the payment VO in the list of payments
     *
     * @param paymentId The id of the payment
     * @return The payment from the list
     */
    private PaymentMethod getPaymentById(String paymentId)
    {

        if (mCartPriceResponse == null)
        {
            return null;
        }

        if (mCartPriceResponse.getPaymentMethods() == null)
        {
            return null;
        }

        for (PaymentMethod payment : mCartPriceResponse.getPaymentMethods())
        {
            // Calls equals on the listed id, so a payment method with a null id throws here.
            if (payment.getId().equals(paymentId))
            {
                return payment;
            }
        }

        return null;
    }

    /**
     * get user selected Payment
     *
     * @return user selected Payment
     */
    public PaymentMethod getPayment()
    {
        return mPayment;
    }

    public void setPayment(PaymentMethod payment)
    {
        mPayment = payment;
    }

    /**
     * get AuthType
     *
     * @return the auth type
     */
    public MobileShopAuthType getAuthType()
    {
        return mAuthType;
    }

    /**
     * sets AuthType
     *
     * @param authType MobileShopAuthType
     */
    public void setAuthType(MobileShopAuthType authType)
    {
        mAuthType = authType;
    }

    public boolean isLoginAccepted()
    {
        return mAcceptedLogin;
    }

    public void setLoginAccepted(boolean acceptedLogin)
    {
        mAcceptedLogin = acceptedLogin;
    }

    /**
     * resets the object to its initial values / clears all data
     */
    public void clearData()
    {
        mCartPriceRequestBody = null;
        mCartPriceResponse = null;
        mPayment = null;
        mAuthType = null;
        mAcceptedLogin = false;
        // Resets every field, making the object equal to a freshly constructed one.
        mHasOnlyCredits = false;
    }

    public static final Creator<CartContext> CREATOR = new Creator<CartContext>()
    {
        @Override
        public CartContext[] newArray(int size)
        {
            return new CartContext[size];
        }

        @Override
        public CartContext createFromParcel(Parcel in)
        {
            return new CartContext(in);
        }
    };

    /**
     * creates a logical copy of this object
     *
     * @return a copy of this object
     */
    public CartContext copy()
    {
        CartContext copy = new CartContext();
        // A single parcel is shared by the three copies below and recycled afterward.
        Parcel parcel = Parcel.obtain();

        copy.mCartPriceRequestBody = ParcelUtils.copyParcelable(parcel,
                mCartPriceRequestBody, CartState.class.getClassLoader());
        copy.mCartPriceResponse = ParcelUtils.copyParcelable(parcel,
                mCartPriceResponse, BuyResult.class.getClassLoader());
        copy.mPayment = ParcelUtils.copyParcelable(parcel,
                mPayment, PaymentMethod.class.getClassLoader());

        // Enum and boolean values are assigned directly, while the parcelable fields are
        // deep-copied.
        copy.mAuthType = getAuthType();
        copy.mAcceptedLogin = isLoginAccepted();
        copy.mHasOnlyCredits = hasOnlyCredits();

        parcel.recycle();
        return copy;
    }

    /**
     * Parceling part
     */
    public CartContext(Parcel in)
    {
        // The read order must match writeToParcel exactly; changing either side breaks restoring.
        mCartPriceRequestBody = in.readParcelable(CartState.class.getClassLoader());
        mCartPriceResponse = in.readParcelable(BuyResult.class.getClassLoader());
        mPayment = in.readParcelable(PaymentMethod.class.getClassLoader());
        mAuthType = (MobileShopAuthType) in.readSerializable();
        // Only the value 1 counts as true, matching the 1 or 0 written below.
        mAcceptedLogin = (in.readInt() == 1);
        mHasOnlyCredits = (in.readInt() == 1);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Null fields are allowed here and come back as null when read.
        dest.writeParcelable(mCartPriceRequestBody, flags);
        dest.writeParcelable(mCartPriceResponse, flags);
        dest.writeParcelable(mPayment, flags);
        dest.writeSerializable(mAuthType);
        dest.writeInt(mAcceptedLogin ? 1 : 0);
        dest.writeInt(mHasOnlyCredits ? 1 : 0);
    }

    /**
     * sets whether the user has credits and has also chosen to use them to pay for anything
     *
     * @param hasOnlyCredits whether the user has credits and has also chosen to use them to pay for
     *         anything
     */
    public void setHasOnlyCredits(boolean hasOnlyCredits)
    {
        mHasOnlyCredits = hasOnlyCredits;
    }

    /**
     * gets whether the user has credits and has also chosen to use them to pay for anything
     *
     * @return whether the user has credits and has also chosen to use them to pay for anything
     */
    public boolean hasOnlyCredits()
    {
        return mHasOnlyCredits;
    }
}
