/*
 * Holds a ticket entry with an action string, a cart product under request_blocks and a top-seller
 * hash, and can be sent through an Android Parcel. As in ExternalProductTicket, isCancelled,
 * isTransferable and isRefundable each compare the action with one constant. Here, though,
 * isActive always returns false, and setters plus a public no-argument constructor let code build
 * instances directly. Parcel write and read follow the same three-field order, and equality and
 * hashing use only action and cartProduct.
 */
package de.rendavia.mticket.model.ticket.entry;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.VisibleForTesting;

import de.rendavia.gson.annotations.SerializedName;
import de.rendavia.mticket.model.cart.CartProduct;

import org.jetbrains.annotations.NotNull;

public class TickeosProductTicket extends AbstractTicket
{
	private String action = "";

	@SerializedName("request_blocks")
	private CartProduct cartProduct = null;

	/**
	 * Public only for tests; it is parcelled and returned by getTitle but left out of equals and
	 * hashCode.
	 */
	@SerializedName("personal_topseller_hash")
	@VisibleForTesting
	public String topSellerHash = "";

	@NotNull
	@Override
	public final String getIdentifier()
	{
		return action;
	}

	/**
	 * Passing null here makes the three state checks throw, since they call equals on the
	 * identifier.
	 */
	public final void setAction( String action )
	{
		this.action = action;
	}

	@Override
	public final CartProduct getDetails()
	{
		return cartProduct;
	}

	public final void setCartProduct( CartProduct cartProducts )
	{
		this.cartProduct = cartProducts;
	}

	/**
	 * Yields a ticket with an empty action and no cart product until the setters are called.
	 */
	public TickeosProductTicket()
	{
	}

	@Override
	public final boolean isCancelled()
	{
		return this.getIdentifier().equals("PRODUCT_TICKEOS_REBUY");
	}

	@Override
	public final boolean isTransferable()
	{
		return this.getIdentifier().equals("PRODUCT_TICKEOS_CREATE_FAVORITE");
	}

	@Override
	public final boolean isRefundable()
	{
		return this.getIdentifier().equals("PRODUCT_TICKEOS_PERSONAL_TOPSELLER");
	}

	@Override
	public final boolean isActive()
	{
		return false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// The order action, cartProduct, topSellerHash must match the reads in the Parcel
		// constructor.
		dest.writeString( action );
		dest.writeParcelable( cartProduct, flags );
		dest.writeString( topSellerHash );
	}

	public static final Parcelable.Creator<TickeosProductTicket> CREATOR = new Parcelable.Creator<TickeosProductTicket>()
	{
		public TickeosProductTicket createFromParcel( Parcel in )
		{
			return new TickeosProductTicket( in );
		}

		public TickeosProductTicket[] newArray( int size )
		{
			return new TickeosProductTicket[size];
		}
	};

	private TickeosProductTicket( Parcel in )
	{
		super();
		action = in.readString();
		cartProduct = in.readParcelable( TickeosProductTicket.class.getClassLoader() );
		topSellerHash = in.readString();
	}

	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
		{
			return true;
		}

		if ( !( o instanceof TickeosProductTicket ) )
		{
			return false;
		}

		TickeosProductTicket that = (TickeosProductTicket) o;

		if ( action != null ? !action.equals( that.action ) : that.action != null )
		{
			return false;
		}

		return cartProduct != null ? cartProduct.equals( that.cartProduct ) : that.cartProduct == null;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, with null adding 0.
		int result = action != null ? action.hashCode() : 0;

		result = 31 * result + ( cartProduct != null ? cartProduct.hashCode() : 0 );

		return result;
	}

	@NotNull
	@Override
	public final String getTitle()
	{
		return topSellerHash;
	}
}
