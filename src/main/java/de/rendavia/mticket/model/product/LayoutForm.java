package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link JsonModel} containing information about the used form and all the {@link FormField}s
 */
public class LayoutForm extends JsonModel implements Parcelable
{
    private ProductKey mProductIdentifier;
    private List<FormField> fields;
    private String headline;
    private String hint_text;
    /**
     * transient keeps Gson from reading or writing revision. Its value travels only through the
     * parcel.
     */
    @SuppressWarnings( { "FieldCanBeLocal", "UnusedDeclaration" } )
    private transient int revision;

    /**
     * Create a new {@link LayoutForm}
     */
    public LayoutForm() {
        super();
    }

    /**
     * Get the {@link #mProductIdentifier}
     *
     * @return {@link #mProductIdentifier} or new {@link IntIdentifier}
     */
    public ProductKey getProductIdentifier() {
        // Never returns null. When no key is set, each call creates a new IntIdentifier, so
        // changing the returned object does not change this form.
        return mProductIdentifier == null ? new IntIdentifier() : mProductIdentifier;
    }

    /**
     * Set the {@link #mProductIdentifier}
     *
     * @param identifier {@link ProductKey}
     */
    public void setProductIdentifier( final ProductKey identifier ) {
        mProductIdentifier = identifier;
    }

    /**
     * Does form contain a headline message
     *
     * @return Contain a headline
     */
    public boolean hasHeadline() {
        // TextUtils.isGraphic needs at least one visible character. An empty or whitespace-only
        // headline counts as no headline.
        return headline != null && TextUtils.isGraphic( headline );
    }

    /**
     * Get the headline message
     *
     * @return String headline
     */
    public String getHeadline() {
        return headline;
    }

    /**
     * Does the form contain a hint message
     *
     * @return Contain a hint
     */
    public boolean hasHint() {
        // Uses the same rule as hasHeadline: whitespace-only hint text counts as absent.
        return hint_text != null && TextUtils.isGraphic( hint_text );
    }

    /**
     * Get the hint message
     *
     * @return String hint
     */
    public String getHint() {
        return hint_text;
    }

    /**
     * Set the {@link #fields} to display.
     * @param fields {@link FormField}
     */
    public void setFields(final List<FormField> fields) {
        this.fields = fields;
    }

    /**
     * Get a list of all {@link FormField}. Returns empty list instead of null if none are present.
     *
     * @return a list of all {@link FormField}
     */
    public List<FormField> getFields() {
        // Callers always get a list, never null. When fields was never set, an empty list is
        // returned.
        return ListUtils.nullToEmpty( fields );
    }

    /**
     * Get the {@link FormField} object that matches provided name
     *
     * @param name Provided search name. Case sensitive.
     *
     * @return {@link FormField} object or null if not found
     */
    public FormField findFieldByName( final String name ) {
        // Null entries in the list are skipped. The name argument must not be null, since
        // name.equals is called on it. The first match wins when several fields share a name.
        for ( final FormField field : ListUtils.nullToEmpty( fields ) ) {
            if ( field != null && name.equals( field.getName() ) ) return field;
        }
        return null;
    }

    /**
     * Get the {@link FormField} objects that have a subproduct list
     *
     * @return all {@link FormField} objects that have a subproduct list
     */
    List<FormField> getSubproductFields() {
        final List<FormField> subproducts = new ArrayList<>();
        for ( final FormField field : ListUtils.nullToEmpty( fields ) ) {
            // Unlike findFieldByName, this loop does not skip null entries.
            if ( field.hasSubproductList() ) subproducts.add( field );
        }
        return subproducts;
    }

    /**
     * Reads headline, hint, fields and revision in the same order writeToParcel writes them.
     * fields is always a non-null list after unparceling, and it is empty when an empty list was
     * written.
     */
    private LayoutForm( final Parcel in ) {
        headline = in.readString();
        hint_text = in.readString();
        final List<FormField> fields = new ArrayList<>();
        in.readList( fields, FormField.class.getClassLoader() );
        this.fields = fields;
        revision = in.readInt();
    }

    public static final Creator<LayoutForm> CREATOR = new Creator<LayoutForm>()
    {
        @Override
        public LayoutForm createFromParcel( final Parcel in ) {
            return new LayoutForm( in );
        }

        @Override
        public LayoutForm[] newArray( final int size ) {
            return new LayoutForm[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags ) {
        dest.writeString( headline );
        dest.writeString( hint_text );
        dest.writeList( fields );
        dest.writeInt( revision );
    }
}
