package de.rendavia.mticket.model.auth;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.model.JsonModel;

/**
 * Stores identity provider information.
 * 
 */
public final class IdentityProvider extends JsonModel implements Parcelable {

    /** the selected or remote created row id of the model. */
    private transient long rowId;

    /** the backend identifier on which this idp was created. */
    private transient String backend;

    /**
     * Returns the backend identifier on which this idp was created.
     *
     * @return a backend key
     */
    public final String getBackend() {
        return this.backend;
    }

    /** the provider id to use. */
    @SuppressWarnings("unused")
    private String id;

    /**
     * Returns the provider id to use.
     *
     * @return a provider Id
     */
    public final String getId() {
        return this.id;
    }

    /** the authentication URI to redirect to. */
    @SuppressWarnings("unused")
    private String auth_uri;

    /**
     * Returns the authentication URI to redirect to.
     *
     * @return an auth URI
     */
    public final String getAuthUri() {
        return this.auth_uri;
    }

    /** the done endpoint to use in the callback. */
    @SuppressWarnings("unused")
    private String done_uri;

    /**
     * Returns the done URI to use.
     *
     * @return a done URI
     */
    public final String getDoneUri() {
        return this.done_uri;
    }

    /** the request parameter to extract the code from. */
    @SuppressWarnings("unused")
    private String request_code_parameter;

    /**
     * Returns the request parameter to extract the code from.
     *
     * @return the name of a parameter
     */
    public final String getRequestCodeParameter() {
        return this.request_code_parameter;
    }

    /** the request parameter to extract the error from. */
    @SuppressWarnings("unused")
    private String request_error_parameter;

    /**
     * Returns the request parameter to extract the error from.
     *
     * @return the name of a parameter
     */
    @Nullable
    public final String getRequestErrorParameter() {
        return this.request_error_parameter;
    }

    /** the request parameter to extract the error description from. */
    @SuppressWarnings("unused")
    private String request_error_description_parameter;

    /**
     * Returns the request parameter to extract the error description from.
     *
     * @return the name of a parameter
     */
    @Nullable
    public final String getRequestErrorDescriptionParameter() {
        return this.request_error_description_parameter;
    }

    /** the label of the identity provider. */
    @SuppressWarnings("unused")
    private String label;

    /**
     * Returns the label of the identity provider.
     *
     * @return a label
     */
    public final String getLabel() {
        return this.label;
    }

    /** the logo to use when displaying the provider. */
    @SuppressWarnings("unused")
    private String logo_resource_identifier;

    /**
     * Returns the logo resource identifier.
     *
     * @return a logos resource identifier
     */
    public final String getLogoResourceIdentifier() {
        return this.logo_resource_identifier;
    }

    /**
     * Empty constructor for JSON parsing and for fromCursor.
     */
    public IdentityProvider() {
    }

    /**
     * Creates a {@link IdentityProvider} model instance out of the given {@link Cursor}. The <code>Cursor</code> must be
     * positioned at the target row.
     *
     * @param cursor
     *            the <code>Cursor</code> with the row data to parse
     * @return the instance created
     */
    public static IdentityProvider fromCursor(Cursor cursor) {
        final IdentityProvider idp = new IdentityProvider();
        // Each column is looked up by name; getColumnIndex returns -1 for a missing column, and
        // reading that index fails.
        idp.rowId = cursor.getLong(cursor.getColumnIndex("_ID"));
        idp.backend = cursor.getString(cursor.getColumnIndex("backend"));
        // The database column server_id fills the id field, so the column name and the field name
        // differ.
        idp.id = cursor.getString(cursor.getColumnIndex("server_id"));
        idp.auth_uri = cursor.getString(cursor.getColumnIndex("auth_uri"));
        idp.done_uri = cursor.getString(cursor.getColumnIndex("done_uri"));
        idp.request_code_parameter = cursor.getString(cursor.getColumnIndex("request_code_param"));
        idp.request_error_parameter = cursor.getString(cursor.getColumnIndex("request_error_param"));
        idp.request_error_description_parameter = cursor.getString(cursor.getColumnIndex("request_error_desc_param"));
        idp.label = cursor.getString(cursor.getColumnIndex("label"));
        // This is read as logo_ident, a shorter column name than the field.
        idp.logo_resource_identifier = cursor.getString(cursor.getColumnIndex("logo_ident"));
        return idp;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this is 0.
        return 0;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    protected IdentityProvider(Parcel in) {
        rowId = in.readLong();
        backend = in.readString();
        id = in.readString();
        auth_uri = in.readString();
        done_uri = in.readString();
        request_code_parameter = in.readString();
        // The error fields come directly after request_code_parameter here and in writeToParcel;
        // they must stay at the same spot in both methods.
        request_error_parameter = in.readString();
        request_error_description_parameter = in.readString();
        label = in.readString();
        logo_resource_identifier = in.readString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This order must match the Parcel constructor; rowId and backend are transient for JSON
        // but still go into the parcel.
        dest.writeLong(rowId);
        dest.writeString(backend);
        dest.writeString(id);
        dest.writeString(auth_uri);
        dest.writeString(done_uri);
        dest.writeString(request_code_parameter);
        dest.writeString(request_error_parameter);
        dest.writeString(request_error_description_parameter);
        dest.writeString(label);
        dest.writeString(logo_resource_identifier);
    }

    public static final Parcelable.Creator<IdentityProvider> CREATOR = new Parcelable.Creator<IdentityProvider>() {
        @Override
        public IdentityProvider createFromParcel(Parcel in) {
            return new IdentityProvider(in);
        }

        @Override
        public IdentityProvider[] newArray(int size) {
            return new IdentityProvider[size];
        }
    };
}
