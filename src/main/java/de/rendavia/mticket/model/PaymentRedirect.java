/*
 * Holds a payment redirect: a type, redirect, done and cancel URLs, and two JSON objects. It
 * crosses Android component boundaries as a Parcelable. writeToParcel writes the four strings and
 * then both JSON objects through ParcelJson, and the private parcel constructor reads them back in
 * the same order. Of the generic parameters object, only the PayPal token is exposed.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ParcelJson;

public class PaymentRedirect implements Parcelable {
	
	private String type;
	private String redirect_url;
	private String done_url;
	private String cancel_url;
	private JsonObject redirect_parameters;
	private JsonObject parameters;
	
	public PaymentRedirect() {
		
	}

	/**
	 * @return the type
	 */
	public final String getType() {
		return type;
	}

	/**
	 * @return the done_url
	 */
	public final String getDoneUrl() {
		return done_url;
	}

	/**
	 * @return the redirect_url
	 */
	public final String getRedirectUrl() {
		return redirect_url;
	}

	/**
	 * @return the cancel_url
	 */
	public final String getCancelUrl() {
		return cancel_url;
	}
	
	public final JsonObject getRedirectParameters() {
		return redirect_parameters;
	}
	
	/**
	 * Returns the paypal_token entry as a string only when parameters exists and that entry is a
	 * JSON primitive, so a number 42 comes back as "42". A missing key, a nested object or array,
	 * or JSON null all yield null.
	 */
	public final String getPaypalToken() {
		if (parameters == null) {
			return null;
		}
		JsonElement param = parameters.get("paypal_token");
		if (param instanceof JsonPrimitive) {
			JsonPrimitive primitive = (JsonPrimitive)param;
			return primitive.getAsString();
		}
		return null;
	}

	private PaymentRedirect(Parcel parcel) {
		// The read order here must match writeToParcel exactly, because a parcel is read in
		// sequence and carries no field names.
		type = parcel.readString();
		redirect_url = parcel.readString();
		done_url = parcel.readString();
		cancel_url = parcel.readString();
		redirect_parameters = GsonHolder.getAsJsonObjectOrNull(ParcelJson.readJsonElement(parcel));
		parameters = GsonHolder.getAsJsonObjectOrNull(ParcelJson.readJsonElement(parcel));
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel parcel, int flags) {
		parcel.writeString(type);
		parcel.writeString(redirect_url);
		parcel.writeString(done_url);
		parcel.writeString(cancel_url);
		ParcelJson.writeJsonElement(redirect_parameters, parcel);
		ParcelJson.writeJsonElement(parameters, parcel);
	}

	/**
	 * This field is needed for Android to be able to create new objects, individually or as arrays.
	 */
	public static final Creator<PaymentRedirect> CREATOR = new Creator() {
		@Override
		public PaymentRedirect createFromParcel(Parcel parcel) {
			return new PaymentRedirect(parcel);
		}

		@Override
		public PaymentRedirect[] newArray(int i) {
			return new PaymentRedirect[i];
		}
	};

}
