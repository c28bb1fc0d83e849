/*
 * Holds an id plus payment method parameters and browser parameters as string maps, passes them
 * between components as a Parcel, and turns the payment method map's done_url entry into a Uri.
 */
package de.rendavia.mticket.model.payment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.ModelBase;

import java.util.HashMap;
import java.util.Map;

public final class RedirectParameters
extends ModelBase
implements Parcelable {
    public static final Parcelable.Creator<RedirectParameters> CREATOR = new Parcelable.Creator<RedirectParameters>(){

        public final RedirectParameters createFromParcel(Parcel parcel) {
            return new RedirectParameters(parcel);
        }

        public final RedirectParameters[] newArray(int size) {
            return new RedirectParameters[size];
        }
    };
    private Map<String, String> browser_parameters;
    private String id;
    private Map<String, String> payment_method;

    public RedirectParameters() {
    }

    public RedirectParameters(String id) {
        // Leaves the payment method map null, so getDoneUri returns null for such an instance.
        this(id, null);
    }

    public RedirectParameters(String id, Map<String, String> map) {
        this.id = id;
        this.payment_method = map;
        // browser_parameters is filled only when read from a Parcel; both value constructors leave
        // it null.
        this.browser_parameters = null;
    }

    public RedirectParameters(Parcel parcel) {
        this.id = parcel.readString();
        // New HashMaps are assigned before readMap fills them, so both maps are non-null after
        // unparcelling.
        this.payment_method = new HashMap<String, String>();
        parcel.readMap(this.payment_method, RedirectParameters.class.getClassLoader());
        this.browser_parameters = new HashMap<String, String>();
        parcel.readMap(this.browser_parameters, RedirectParameters.class.getClassLoader());
    }

    /**
     * Returns null when the map is absent or has no done_url key; otherwise Uri.parse wraps the
     * stored string.
     */
    public final Uri getDoneUri() {
        Map<String, String> map = this.payment_method;
        if (map == null) {
            return null;
        }
        String doneUrl = map.get("done_url");
        if (doneUrl == null) {
            return null;
        }
        return Uri.parse(doneUrl);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeMap(this.payment_method);
        parcel.writeMap(this.browser_parameters);
    }

}
