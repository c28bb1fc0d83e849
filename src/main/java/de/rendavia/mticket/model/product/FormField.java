package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ParcelJson;
import de.rendavia.mticket.model.JsonModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link JsonModel} representing one field in {@link LayoutForm}
 */
public class FormField extends JsonModel implements Parcelable
{
    private String request_block;
    private String type;
    private String label;
    private String label_html;
    private String name;
    private String description;
    private String role;
    private Object value;
    /**
     * Starts as an empty object so the content lookups below work on a freshly constructed field
     * without a null check.
     */
    private JsonObject content = new JsonObject();

    public FormField() {
        super();
    }

    /**
     * The read order must match writeToParcel exactly: type, label, label_html, description, name,
     * request_block, role, then content.
     */
    private FormField( final Parcel in ) {
        type = in.readString();
        label = in.readString();
        label_html = in.readString();
        description = in.readString();
        name = in.readString();
        request_block = in.readString();
        role = in.readString();
        // getAsJsonObject requires the stored element to be a JSON object. Any other element type
        // makes unparceling fail.
        content = ParcelJson.readJsonElement( in ).getAsJsonObject();
    }

    /**
     * Get the type
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Set the type
     *
     * @param type the type
     */
    public void setType( final String type ) {
        this.type = type;
    }

    /**
     * Get the label
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the label
     *
     * @param label the label
     */
    public void setLabel( final String label ) {
        this.label = label;
    }

    /**
     * Has the field a html formatted label
     *
     * @return has html label
     */
    public boolean hasLabelHtml() {
        return label_html != null && TextUtils.isGraphic( label_html );
    }

    /**
     * Get the html formatted label
     *
     * @return the html formatted label
     */
    public String getLabelHtml() {
        return label_html;
    }

    /**
     * Get the description
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description
     *
     * @param description description
     */
    public void setDescription( final String description ) {
        this.description = description;
    }

    /**
     * Get the name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name
     *
     * @param name name
     */
    public void setName( final String name ) {
        this.name = name;
    }

    /**
     * Get the requestBlock
     *
     * @return requestBlock
     */
    public String getRequestBlock() {
        return request_block;
    }

    /**
     * Set the requestBlock
     *
     * @param requestBlock requestBlock
     */
    public void setRequestBlock( final String requestBlock ) {
        request_block = requestBlock;
    }

    /**
     * Get the role
     *
     * @return role
     */
    public String getRole() {
        return role;
    }

    /**
     * Get the content
     *
     * @return content
     */
    public JsonObject getContent() {
        return content;
    }

    /**
     * Set the content
     *
     * @param content content
     */
    public void setContent( final JsonObject content ) {
        this.content = content;
    }

    /**
     * Determine whether the current field has a subproduct list
     *
     * @return subproducts
     */
    boolean hasSubproductList() {
        // type must not be null here. Only the presence of the key is checked, not that it holds
        // an array, so this can be true while getSubproducts returns an empty list.
        return type.equals( "subproduct" ) && content.has( "subproduct_list" );
    }

    /**
     * Get subproducts for a product list field
     *
     * @return list of {@link ProductKey} objects
     */
    public List<ProductKey> getSubproducts() {
        final List<ProductKey> products = new ArrayList<>();
        // Returns the empty list when the key is missing or its value is not an array.
        if ( !content.has( "subproduct_list" ) || !content.get( "subproduct_list" ).isJsonArray() ) return products;

        final JsonArray productList = content.get( "subproduct_list" ).getAsJsonArray();
        for ( final JsonElement productElement : productList ) {
            // Every array element must be a JSON object. The value of each of its entries becomes
            // one ProductKey and the entry names are dropped. For example,
            // [{"a":{...},"b":{...}},{"c":{...}}] yields three keys in the order a, b, c.
            final JsonObject product = productElement.getAsJsonObject();
            for ( final Map.Entry<String, JsonElement> entry : product.entrySet() ) {
                final ProductKey identifier = GsonHolder.getGson().fromJson( entry.getValue(), ProductKey.class );
                products.add( identifier );
            }
        }

        return products;
    }

    /**
     * Get the type of the changableif content
     *
     * @return the changableif type
     */
    public String getChangeableType() {
        // A missing "changeableif" gives null and is passed to isJsonEmpty before use. A present
        // value that is not an object makes getAsJsonObject fail.
        final JsonObject changeableIf = content.getAsJsonObject( "changeableif" );
        if ( !GsonHolder.isJsonEmpty( changeableIf ) ) {
            final JsonElement typeElement = changeableIf.get( "type" );
            // A missing "type" gives null rather than an exception. A non-primitive "type" cannot
            // be read as a string.
            return typeElement == null ? null : typeElement.getAsString();
        }
        return null;
    }

    /**
     * Get the type of the visibleIf content
     *
     * @return the visibleIf type
     */
    public String getVisibleIfType() {
        // Follows the same rules as getChangeableType, but for the "visibleif" object.
        final JsonObject visibleIf = content.getAsJsonObject( "visibleif" );
        if ( !GsonHolder.isJsonEmpty( visibleIf ) ) {
            final JsonElement typeElement = visibleIf.get( "type" );
            return typeElement == null ? null : typeElement.getAsString();
        }
        return null;
    }

    /**
     * Get the ticket role
     *
     * @return the ticket role
     */
    public String getTicketRole() {
        final JsonElement roleElement = content.get( "ticket_role" );
        // Only a primitive value is returned, converted with getAsString. An object or array under
        // "ticket_role" gives null.
        if ( !GsonHolder.isJsonEmpty( roleElement ) && roleElement.isJsonPrimitive() ) {
            return roleElement.getAsString();
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        // The label is preferred, then the name, then the type, so the output always has some
        // identifying text even when several are null.
        if ( label != null ) return "BaseLayoutField (" + label + ")";
        if ( name != null ) return "BaseLayoutField (" + name + ")";
        return "BaseLayoutField (" + type + ")";
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags ) {
        dest.writeString( type );
        dest.writeString( label );
        dest.writeString( label_html );
        dest.writeString( description );
        dest.writeString( name );
        dest.writeString( request_block );
        dest.writeString( role );
        ParcelJson.writeJsonElement( content, dest );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FormField> CREATOR = new Creator<FormField>()
    {
        @Override
        public FormField createFromParcel( final Parcel in ) {
            return new FormField( in );
        }

        @Override
        public FormField[] newArray( final int size ) {
            return new FormField[size];
        }
    };
}
