package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only action and encoding have getters, but method is parcelled too.
 */
public class FormDescriptor implements Parcelable {

	/** Url to send form */
	private String action;
	private String method;
	private String encoding;

	/**
	 * @return the action
	 */
	public final String getAction() {
		return action;
	}

	/**
	 * @return the encoding
	 */
	public final String getEncoding() {
		return encoding;
	}

	/**
	 * The read order must match writeToParcel: action, method, encoding.
	 */
	protected FormDescriptor(final Parcel parcel) {
		action = parcel.readString();
		method = parcel.readString();
		encoding = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(action);
		parcel.writeString(method);
		parcel.writeString(encoding);
	}

	/**
	 * This field is needed for Android to be able to create new objects, individually or as arrays.
	 */
	public static final Creator<FormDescriptor> CREATOR = new Creator<FormDescriptor>() {
		@Override
		public FormDescriptor createFromParcel(final Parcel parcel) {
			return new FormDescriptor(parcel);
		}

		@Override
		public FormDescriptor[] newArray(int i) {
			return new FormDescriptor[i];
		}
	};
}
