package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;

import java.math.BigDecimal;

public final class TopSellerFavorite extends JsonModel implements Parcelable, HasProductKey
{
    /**
     * -1 means no id has been assigned. Both the Parcel constructor and writeToParcel carry this
     * value through unchanged.
     */
    private int personal_top_seller_id = -1;
    private ProductKey mProductIdentifier;
    private String backend_key;
    private String customer_code;
    private String personal_top_seller_name;
    private String personal_top_seller_ticket_description;
    private CartProduct personal_top_seller_parameters;
    private String personal_top_seller_parameters_hash;
    private BigDecimal personal_top_seller_weight;
    private AbstractTicket ticketAction;

    public TopSellerFavorite() {
        super();
    }

    /**
     * The read order must mirror writeToParcel field for field. The readValue and writeValue pairs
     * store a type tag with each value, so null values and the concrete runtime type survive the
     * round trip.
     */
    protected TopSellerFavorite( final Parcel in ) {
        personal_top_seller_id = in.readInt();
        mProductIdentifier = in.readParcelable( ProductKey.class.getClassLoader() );
        backend_key = in.readString();
        customer_code = in.readString();
        personal_top_seller_name = in.readString();
        personal_top_seller_ticket_description = in.readString();
        // The cast relies on writeToParcel having written a CartProduct or null at this position.
        personal_top_seller_parameters = ( CartProduct ) in.readValue( CartProduct.class.getClassLoader() );
        personal_top_seller_parameters_hash = in.readString();
        // BigDecimal is written through writeValue, which keeps its scale. For example, 1.50 comes
        // back as 1.50, not 1.5.
        personal_top_seller_weight = ( BigDecimal ) in.readValue( BigDecimal.class.getClassLoader() );
        ticketAction = ( AbstractTicket ) in.readValue( AbstractTicket.class.getClassLoader() );
    }

    /**
     * Constructor for TopSellerFavorite.
     *
     * @param meta             Ticket meta data
     * @param backendKey       Backend key
     * @param parametersHash   Hash for the top seller parameters
     */
    public TopSellerFavorite( final BaseTicketMeta meta, final String backendKey, final String parametersHash ) {
        // meta must not be null. The id stays at -1 and the weight stays null, because this
        // constructor sets neither of them.
        this.customer_code = meta.getCustomerCode();
        this.backend_key = backendKey;
        this.personal_top_seller_name = meta.getTitle();
        this.personal_top_seller_ticket_description = meta.getDescription();
        this.mProductIdentifier = meta.getProductIdentifier();
        this.personal_top_seller_parameters = meta.getRebuyCartProduct();
        this.personal_top_seller_parameters_hash = parametersHash;
        this.ticketAction = meta.getTopSellerNextAction();
    }

    /**
     * Get the personal top seller id
     *
     * @return Top seller id. -1 if no id is set
     */
    public int getPersonalTopSellerId() {
        return personal_top_seller_id;
    }

    /**
     * Set the personal top seller id
     *
     * @param personalTopSellerId Personal top seller id
     */
    public void setPersonalTopSellerId( final int personalTopSellerId ) {
        this.personal_top_seller_id = personalTopSellerId;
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
    public void setBackendKey( final String backendKey ) {
        this.backend_key = backendKey;
    }

    /**
     * Get the customer code
     *
     * @return Customer code
     */
    public String getCustomerCode() {
        return customer_code;
    }

    /**
     * Set the customer code
     * @param code Customer code
     */
    public void setCustomerCode( final String code ) {
        this.customer_code = code;
    }

    /**
     * Get the personal top seller name
     *
     * @return Top seller name
     */
    public String getPersonalTopSellerName() {
        return personal_top_seller_name;
    }

    /**
     * Set the personal top seller name
     *
     * @param personalTopSellerName Personal top seller name
     */
    public void setPersonalTopSellerName( final String personalTopSellerName ) {
        this.personal_top_seller_name = personalTopSellerName;
    }

    /**
     * Get the personal top seller ticket description
     *
     * @return Top seller ticket description
     */
    public String getPersonalTopSellerTicketDescription() {
        return personal_top_seller_ticket_description;
    }

    /**
     * Set the personal top seller ticket description
     *
     * @param description Ticket description
     */
    public void setPersonalTopSellerTicketDescription( final String description ) {
        this.personal_top_seller_ticket_description = description;
    }

    /**
     * Get the personal top seller parameters
     *
     * @return Top seller parameters
     */
    public CartProduct getPersonalTopSellerParameters() {
        return personal_top_seller_parameters;
    }

    /**
     * Get this favorites {@link AbstractTicket} action
     *
     * @return {@link AbstractTicket} action within this favorite
     */
    public AbstractTicket getTicketAction() {
        return ticketAction;
    }

    /**
     * Set this favorites {@link AbstractTicket} action
     *
     * @param action {@link AbstractTicket} action
     */
    public void setTicketAction( final AbstractTicket action ) {
        ticketAction = action;
    }

    /**
     * Set the personal top seller parameters
     *
     * @param personalTopSellerParameters Top seller parameters
     */
    public void setPersonalTopSellerParameters( final CartProduct personalTopSellerParameters ) {
        this.personal_top_seller_parameters = personalTopSellerParameters;
    }

    /**
     * Set the hash value of the top seller parameters
     *
     * @param parametersHash Top seller parameters hash value
     */
    public void setPersonalTopSellerParametersHash( final String parametersHash ) {
        this.personal_top_seller_parameters_hash = parametersHash;
    }

    /**
     * Get the hash value of the top seller parameters
     *
     * @return hash value of the top seller parameters as string
     */
    public String getPersonalTopSellerParametersHash() {
        return personal_top_seller_parameters_hash;
    }

    /**
     * Get the weight of this favorite
     *
     * @return Weight
     */
    public BigDecimal getPersonalTopSellerWeight() {
        return personal_top_seller_weight;
    }

    /**
     * Get the weight of this favorite as string
     *
     * @return Weight as string
     */
    public String getPersonalTopSellerWeightString() {
        // Returns null when no weight is set. The string it produces can be passed back to
        // setPersonalTopSellerWeightString.
        return personal_top_seller_weight == null ? null : personal_top_seller_weight.toString();
    }

    /**
     * Set the weight of this favorite
     *
     * @param weight Weight to set
     */
    public void setPersonalTopSellerWeight( final BigDecimal weight ) {
        this.personal_top_seller_weight = weight;
    }

    /**
     * Set the weight of this favorite as string
     *
     * @param weight Weight to set
     */
    public void setPersonalTopSellerWeightString( final String weight ) {
        // A null argument clears the weight. Text that is not a valid decimal makes the BigDecimal
        // constructor throw NumberFormatException, and the old weight is then kept.
        personal_top_seller_weight = weight == null ? null : new BigDecimal( weight );
    }

    @Override
    public ProductKey getProductKey() {
        return mProductIdentifier;
    }

    /**
     * Set the product identifier
     * @param identifier {@link ProductKey}
     */
    public void setProductIdentifier( final ProductKey identifier ) {
        mProductIdentifier = identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags ) {
        // The order here must stay identical to the Parcel constructor. writeValue is used for the
        // fields the constructor reads with readValue, and writeParcelable for the key, which the
        // constructor reads with readParcelable.
        dest.writeInt( personal_top_seller_id );
        dest.writeParcelable( mProductIdentifier, flags );
        dest.writeString( backend_key );
        dest.writeString( customer_code );
        dest.writeString( personal_top_seller_name );
        dest.writeString( personal_top_seller_ticket_description );
        dest.writeValue( personal_top_seller_parameters );
        dest.writeString( personal_top_seller_parameters_hash );
        dest.writeValue( personal_top_seller_weight );
        dest.writeValue( ticketAction );
    }

    public static final Creator<TopSellerFavorite> CREATOR = new Creator<TopSellerFavorite>()
    {
        @Override
        public TopSellerFavorite createFromParcel( final Parcel in ) {
            return new TopSellerFavorite( in );
        }

        @Override
        public TopSellerFavorite[] newArray( final int size ) {
            return new TopSellerFavorite[size];
        }
    };
}
