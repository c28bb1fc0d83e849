/*
 * Holds a ticket entry whose fields are mapped from JSON keys through SerializedName (action, the
 * cart product under request_blocks, params, layout blocks and a top-seller hash) and which can be
 * sent through an Android Parcel. The action string drives the state checks: isCancelled,
 * isRefundable and isTransferable each compare it with one fixed constant, while isActive always
 * returns true. writeToParcel and the private Parcel constructor must keep the same field order,
 * because Parcel reads are positional. Equality and hashing cover action, cartProduct, params and
 * layoutBlocks but not topSellerHash, which only getTitle exposes.
 */
package de.rendavia.mticket.model.ticket.entry;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.annotations.SerializedName;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.model.product.ProductKey;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExternalProductTicket extends AbstractTicket
{
	/**
	 * The three state checks call equals on this value through getIdentifier, so it must not be
	 * null when they run.
	 */
	private String action = "";
	@SerializedName("request_blocks")
	private CartProduct cartProduct = null;
	private ExternalProductIdentifier params = null;
	@SerializedName("layout_blocks")
	private List<LayoutForm> layoutBlocks = new ArrayList<>();
	@SerializedName("personal_topseller_hash")
	private String topSellerHash = "";

	@NotNull
	@Override
	public final String getIdentifier()
	{
		return action;
	}

	@NotNull
	@Override
	public final CartProduct getDetails()
	{
		return cartProduct;
	}

	public final ExternalProductIdentifier getParams()
	{
		return params;
	}

	@Override
	public final boolean isCancelled()
	{
		return this.getIdentifier().equals("PRODUCT_EXTERNAL_REBUY");
	}

	@Override
	public final boolean isRefundable()
	{
		return this.getIdentifier().equals("PRODUCT_EXTERNAL_PERSONAL_TOPSELLER");
	}

	@Override
	public final boolean isTransferable()
	{
		return this.getIdentifier().equals("PRODUCT_EXTERNAL_CREATE_FAVORITE");
	}

	@Override
	public final boolean isActive()
	{
		// TickeosProductTicket returns false here; this type reports itself active whatever its
		// fields hold.
		return true;
	}

	public final List<LayoutForm> getLayoutBlocks() {
		return layoutBlocks;
	}

	/**
	 * This method and getCartProductHash both dereference cartProduct, so they need request_blocks
	 * to have been present; with a null cartProduct they throw NullPointerException.
	 */
	public final ProductKey getCartProductMeta() {
		return cartProduct.getProductKey();
	}

	public final String getCartProductHash() {
		return cartProduct.getTicketMatchingName();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// The order is action, cartProduct, params, layoutBlocks, topSellerHash; the Parcel
		// constructor reads back in exactly this order, so a new field has to be added at the same
		// position in both.
		dest.writeString( action );
		dest.writeParcelable( cartProduct, flags );
		dest.writeParcelable( params, flags );
		// The list goes through ParcelUtils and must be read back with its matching
		// readParcelableList.
		ParcelUtils.writeParcelableCollection( dest, layoutBlocks, flags );
		dest.writeString( topSellerHash );
	}

	/**
	 * Android's Parcelable mechanism looks up this static field by name to rebuild instances;
	 * newArray only allocates an empty typed array.
	 */
	public static final Parcelable.Creator<ExternalProductTicket> CREATOR = new Parcelable.Creator<ExternalProductTicket>()
	{
		public ExternalProductTicket createFromParcel( Parcel in )
		{
			return new ExternalProductTicket( in );
		}

		public ExternalProductTicket[] newArray( int size )
		{
			return new ExternalProductTicket[size];
		}
	};

	/**
	 * Reached only through CREATOR; each class loader passed to readParcelable resolves the nested
	 * Parcelable type it reads.
	 */
	private ExternalProductTicket( Parcel in )
	{
		super();
		action = in.readString();
		cartProduct = in.readParcelable( CartProduct.class.getClassLoader() );
		params = in.readParcelable( ExternalProductIdentifier.class.getClassLoader() );
		layoutBlocks = ParcelUtils.readParcelableList( in, LayoutForm.class.getClassLoader() );
		topSellerHash = in.readString();
	}

	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
		{
			return true;
		}

		if ( !( o instanceof ExternalProductTicket ) )
		{
			return false;
		}

		ExternalProductTicket that = (ExternalProductTicket) o;

		// Each field comparison is null-safe: two nulls count as equal, while a null and a value
		// do not.
		if ( action != null ? !action.equals( that.action ) : that.action != null )
		{
			return false;
		}

		if ( cartProduct != null ? !cartProduct.equals( that.cartProduct ) : that.cartProduct != null )
		{
			return false;
		}

		if ( params != null ? !params.equals( that.params ) : that.params != null )
		{
			return false;
		}

		// List equality is element-wise and order-sensitive, so the same layout blocks in a
		// different order make two tickets unequal.
		return layoutBlocks != null ? layoutBlocks.equals( that.layoutBlocks ) : that.layoutBlocks == null;
	}

	@Override
	public int hashCode()
	{
		// Combines the same four fields as equals with the usual multiplier of 31, a null field
		// adding 0, so equal tickets get equal hashes.
		int result = action != null ? action.hashCode() : 0;

		result = 31 * result + ( cartProduct != null ? cartProduct.hashCode() : 0 );

		result = 31 * result + ( params != null ? params.hashCode() : 0 );

		result = 31 * result + ( layoutBlocks != null ? layoutBlocks.hashCode() : 0 );

		return result;
	}

	/**
	 * The personal_topseller_hash value is returned unchanged as the title.
	 */
	@NotNull
	@Override
	public final String getTitle()
	{
		return topSellerHash;
	}
}
