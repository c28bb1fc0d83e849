package de.rendavia.mticket.model.item;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.product.ProductKey;

/**
 * An item with identifier, name, description and credit
 */
public class NamedItem extends JsonModel implements Parcelable {

    /**
     * Parcel creator; the Parcel constructor reads fields in the same order writeToParcel writes
     * them.
     */
    public static final Creator<NamedItem> CREATOR = new Creator<NamedItem>() {
        @Override
        public NamedItem createFromParcel(Parcel in) {
            return new NamedItem(in);
        }

        @Override
        public NamedItem[] newArray(int size) {
            return new NamedItem[size];
        }
    };

    /**
     * Id of this object
     */
    transient private long id;
    /**
     * Identifier for the {@link NamedItem}
     */
    private ProductKey identifier;
    /**
     * human readable name of the item
     */
    private String name;
    /**
     * human readable description of the item
     */
    private String description;
    private String credit;

    /**
     * Default constructor.
     */
    public NamedItem() {
    }

    /**
     * Create a new NamedItem identifying a product.
     *
     * @param aId          Id of this object
     * @param anIdentifier Identifier for the {@link NamedItem}
     * @param aName        human readable name of the item
     * @param aDescription human readable description of the item
     * @param aCredit      credit of the item
     */
    public NamedItem(final long aId, final ProductKey anIdentifier, final String aName,
            final String aDescription, final String aCredit) {
        super();
        id = aId;
        identifier = anIdentifier;
        name = aName;
        description = aDescription;
        credit = aCredit;
    }

    /**
     * @return Id of this NamedItem
     */
    public final long getId() {
        return id;
    }

    /**
     * @return Identifier for the {@link NamedItem}
     */
    public final ProductKey getIdentifier() {
        return identifier;
    }

    /**
     * @return human readable name of the item
     */
    public final String getName() {
        return name;
    }

    /**
     * @return human readable description of the item
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Credit as given; no format is applied here.
     */
    public final String getCredit() {
        return credit;
    }

    /**
     * Reads id, identifier, name, description, credit in that exact order; any reorder must be
     * applied to writeToParcel too.
     */
    public NamedItem(Parcel in) {
        id = in.readLong();
        // The ProductKey class loader is passed so the nested Parcelable can be recreated.
        identifier = in.readParcelable(ProductKey.class.getClassLoader());
        name = in.readString();
        description = in.readString();
        credit = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Id is parcelled even though it is excluded from JSON.
        dest.writeLong(id);
        dest.writeParcelable(identifier, flags);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(credit);
    }
}
