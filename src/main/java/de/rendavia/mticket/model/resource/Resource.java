/*
 * Carries one resource's identifier, hash, MIME type, size and URL, filled by the full constructor
 * or from a parcel and read through final getters. The Parcel constructor and writeToParcel must
 * keep the same field order for a parcel round trip to work.
 */
package de.rendavia.mticket.model.resource;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.JsonModel;

public class Resource extends JsonModel implements Parcelable
{
	private String identifier;

	private String hash;

	private String mime_type;

	private int size;

	private String url;

	/**
	 * Leaves every string field null and size at 0.
	 */
	public Resource()
	{
	}

	public Resource(String identifier, String hash, String mime_type, int size, String url)
	{
		this.identifier = identifier;
		this.hash = hash;
		this.mime_type = mime_type;
		this.size = size;
		this.url = url;
	}

	public final String getIdentifier()
	{
		return identifier;
	}

	public final String getHash()
	{
		return hash;
	}

	public final String getMimeType()
	{
		return mime_type;
	}

	public final int getSize()
	{
		return size;
	}

	public final String getUrl()
	{
		return url;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: two strings, the MIME type, the
	 * int size, then the URL. Reordering either side shifts every later value.
	 */
	public Resource(Parcel in)
	{
		this.identifier = in.readString();
		this.hash = in.readString();
		this.mime_type = in.readString();
		this.size = in.readInt();
		this.url = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.identifier);
		dest.writeString(this.hash);
		dest.writeString(this.mime_type);
		dest.writeInt(this.size);
		dest.writeString(this.url);
	}

	@Override
	public String toString()
	{
		// Appends the superclass's own toString output after the resource fields.
		return "Resource{" + "identifier='" + identifier + '\'' + ", hash='" + hash + '\'' + ", mime_type='" + mime_type + '\'' + ", size=" + size + ", url='"
				+ url + '\'' + "} " + super.toString();
	}

	/**
	 * Android needs this public static CREATOR to rebuild Resource objects from a parcel. It
	 * delegates to the Parcel constructor.
	 */
	public static final Creator<Resource> CREATOR = new Creator<Resource>()
	{
		@Override
		public Resource createFromParcel(Parcel source)
		{
			return new Resource(source);
		}

		@Override
		public Resource[] newArray(int size)
		{
			return new Resource[size];
		}
	};
}
