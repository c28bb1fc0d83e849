/*
 * Extends CartProduct with a raw JSON object holding season-ticket data. It is built either by
 * fromJson with the shared Gson instance or from a parcel. The parcel layout is the superclass
 * fields first, then the JSON element.
 */
package de.rendavia.mticket.model.seasonticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.Gson;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ParcelJson;
import de.rendavia.mticket.model.cart.CartProduct;

public class SeasonTicketConfig extends CartProduct implements Parcelable
{
	private JsonObject season_ticket;

	/**
	 * Returns the season_ticket_name value as a string. It returns an empty string when the object
	 * is null, the key is absent, or the value is an object, array or JSON null.
	 */
	public final String getSeasonTicketName()
	{
		if (season_ticket != null && season_ticket.has("season_ticket_name"))
		{
			JsonElement modus = season_ticket.get("season_ticket_name");
			if (modus.isJsonPrimitive())
			{
				return modus.getAsString();
			}
		}

		return "";
	}

	protected SeasonTicketConfig(Parcel in)
	{
		super(in);
		// Must come after super(in), matching writeToParcel, which writes the superclass state
		// before the JSON element.
		season_ticket = GsonHolder.getAsJsonObjectOrNull(ParcelJson.readJsonElement(in));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		ParcelJson.writeJsonElement(season_ticket, dest);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static SeasonTicketConfig fromJson(String json)
	{
		Gson gson = GsonHolder.getGson();
		return gson.fromJson(json, SeasonTicketConfig.class);
	}

	@Override
	public String toString()
	{
		// Serializes this object with the shared Gson instance, so the output is its JSON form.
		return "SeasonTicketConfig:" + GsonHolder.getGson().toJson(this);
	}

	public static final Creator<SeasonTicketConfig> CREATOR = new Creator<SeasonTicketConfig>()
	{
		@Override
		public SeasonTicketConfig createFromParcel(Parcel in)
		{
			return new SeasonTicketConfig(in);
		}

		@Override
		public SeasonTicketConfig[] newArray(int size)
		{
			return new SeasonTicketConfig[size];
		}
	};
}
