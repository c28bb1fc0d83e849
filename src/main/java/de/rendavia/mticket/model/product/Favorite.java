package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;

/**
 * {@link JsonModel} for Favorite
 */
public final class Favorite extends JsonModel implements Parcelable, HasProductKey
{

    /**
     * -1 means no id has been assigned yet. getFavoriteId keeps returning it until setFavoriteId
     * is called, so callers can test for -1 instead of null.
     */
    private int favorite_id = -1;
    private String backend_key;
    private String favorite_name;
    private ProductKey mProductIdentifier;
    private String product_ref;
    private String product_path;
    private String product_service;
    private String favorite_field_values;
    private String favorite_field_summary;
    private AbstractTicket ticketAction;

    public Favorite() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering, adding or
     * removing a read on one side without the other shifts every later value into the wrong field.
     */
    public Favorite( Parcel in ) {
        favorite_id = in.readInt();
        backend_key = in.readString();
        favorite_name = in.readString();
        // The ProductKey class loader is passed so the parcel can create whatever concrete
        // ProductKey was written. A null key written by writeParcelable comes back as null.
        mProductIdentifier = in.readParcelable( ProductKey.class.getClassLoader() );
        product_ref = in.readString();
        product_path = in.readString();
        favorite_field_values = in.readString();
        favorite_field_summary = in.readString();
        // The same applies to the concrete AbstractTicket type. This read must stay last, matching
        // the last write.
        ticketAction = in.readParcelable( AbstractTicket.class.getClassLoader() );
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>()
    {
        @Override
        public Favorite createFromParcel( Parcel in ) {
            return new Favorite( in );
        }

        @Override
        public Favorite[] newArray( int size ) {
            return new Favorite[size];
        }
    };

    /**
     * Get the favorite id
     * @return Favorite id. -1 if no id is set
     */
    public int getFavoriteId() {
        return favorite_id;
    }

    /**
     * Set the favorite id
     * @param favoriteId Favorite id
     */
    public void setFavoriteId( int favoriteId ) {
        this.favorite_id = favoriteId;
    }

    /**
     * Get the backend key
     * @return Backend key
     */
    public String getBackendKey() {
        return backend_key;
    }

    /**
     * Set the backend key
     * @param backendKey Backend key
     */
    public void setBackendKey( String backendKey ) {
        this.backend_key = backendKey;
    }

    /**
     * Get the favorite name
     * @return Favorite name
     */
    public String getFavoriteName() {
        return favorite_name;
    }

    /**
     * Set the favorite name
     * @param favoriteName Favorite name
     */
    public void setFavoriteName( String favoriteName ) {
        this.favorite_name = favoriteName;
    }

    public String getName() {
        return favorite_name;
    }

    public void setName( String name ) {
        setFavoriteName( name );
    }

    @Override
    public ProductKey getProductKey() {
        return mProductIdentifier;
    }

    /**
     * Set the {@link ProductKey}
     * @param identifier {@link ProductKey}
     */
    public void setProductIdentifier( ProductKey identifier ) {
        this.mProductIdentifier = identifier;
    }

    /**
     * Set the product reference string.
     * @param productRef Product reference
     */
    public void setProductRef( String productRef ) {
        this.product_ref = productRef;
    }

    /**
     * Get the product path.
     * @return Product path
     */
    public String getProductPath() {
        return product_path;
    }

    /**
     * Set the product path.
     * @param productPath Product path
     */
    public void setProductPath( String productPath ) {
        this.product_path = productPath;
    }

    /**
     * Returns if the {@link Favorite} has both product reference and product path set
     * @return true if complete, false otherwise
     */
    public boolean isComplete() {
        // Both the reference and the path must be non-null and non-empty. A string of only spaces
        // still counts as set, because only the length is checked.
        return !( product_ref == null || product_ref.length() <= 0 || product_path == null || product_path.length() <= 0 );
    }

    /**
     * Get the favorite field values
     * @return Favorite field values
     */
    public String getFavoriteFieldValues() {
        return favorite_field_values;
    }

    /**
     * Get the json parameters
     *
     * @return {@link CartProduct} parameters
     */
    public CartProduct getParameters() {
        // Sources are tried in a fixed order: the stored JSON field values first, then the ticket
        // action's details, then a new empty CartProduct. When both are present, the JSON wins and
        // the ticket action is ignored. Each call builds a new object from the JSON, so changes to
        // the result are not written back to favorite_field_values.
        if ( favorite_field_values != null ) {
            return GsonHolder.getGson().fromJson( favorite_field_values, CartProduct.class );
        }
        else if ( ticketAction != null ) {
            return ticketAction.getDetails();
        }
        else {
            return new CartProduct();
        }
    }

    /**
     * Set the favorite field values
     * @param favoriteFieldValues Favorite field values
     */
    public void setFavoriteFieldValues( String favoriteFieldValues ) {
        this.favorite_field_values = favoriteFieldValues;
    }

    /**
     * Get the favorite field summary
     * @return Favorite field summary
     */
    public String getFavoriteFieldSummary() {
        return favorite_field_summary;
    }

    /**
     * Set the favorite field summary
     * @param favoriteFieldSummary Favorite field summary
     */
    public void setFavoriteFieldSummary( String favoriteFieldSummary ) {
        this.favorite_field_summary = favoriteFieldSummary;
    }

    /**
     * Set the ticket action
     * @param ticketAction Ticket action
     */
    public void setTicketAction( AbstractTicket ticketAction ) {
        this.ticketAction = ticketAction;
    }

    /**
     * Get the ticket action
     * @return AbstractTicket
     */
    public AbstractTicket getTicketAction() {
        return ticketAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // The write order must stay identical to the order the Parcel constructor reads in.
        // Strings and parcelables are written with their null markers, so null fields round-trip
        // as null.
        dest.writeInt( favorite_id );
        dest.writeString( backend_key );
        dest.writeString( favorite_name );
        dest.writeParcelable( mProductIdentifier, flags );
        dest.writeString( product_ref );
        dest.writeString( product_path );
        dest.writeString( favorite_field_values );
        dest.writeString( favorite_field_summary );
        dest.writeParcelable( ticketAction, flags );
    }

    @Override
    public String toString() {
        // The field dump comes first, then the superclass representation is appended after the
        // closing brace.
        return "BaseFavorite{" +
                "favorite_id=" + favorite_id +
                ", backend_key='" + backend_key + '\'' +
                ", favorite_name='" + favorite_name + '\'' +
                ", mProductIdentifier=" + mProductIdentifier +
                ", product_ref='" + product_ref + '\'' +
                ", product_path='" + product_path + '\'' +
                ", product_service='" + product_service + '\'' +
                ", favorite_field_values='" + favorite_field_values + '\'' +
                ", favorite_field_summary='" + favorite_field_summary + '\'' +
                ", ticketAction=" + ticketAction +
                "} " + super.toString();
    }
}
