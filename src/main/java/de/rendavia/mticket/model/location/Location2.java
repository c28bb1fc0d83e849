package de.rendavia.mticket.model.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.model.JsonModel;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Location with name, region and coordinates.
 */
public class Location2 extends JsonModel implements Parcelable
{
    /**
     * Type of a list of locations.
     */
    public static final Type LIST_TYPE = new TypeToken<List<Location2>>()
    {
    }.getType();

    /**
     * Location type.
     */
    private int type = 0;

    /**
     * Location id.
     */
    private String id;

    /**
     * Main position name.
     */
    private String name;

    /**
     * Region of the location.
     */
    private String region;

    /**
     * Combination of name and region.
     */
    private String complete_name;

    /**
     * Latitude information.
     */
    private float lat;

    /**
     * Longitude information.
     */
    private float lon;

    /**
     * Query text.
     */
    private String query;

    /**
     * Timestamp of this object.
     **/
    private transient long timestamp;

    public Location2()
    {
    }

    public Location2(final int type, final String id, final String name, final String region, final String completeName, final float lat, final float lon)
    {
        this.type = type;
        this.id = id;
        this.name = name;
        this.region = region;
        this.complete_name = completeName;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * The field order must match writeToParcel exactly. Note that query sits between complete_name
     * and lat.
     */
    protected Location2(final Parcel in)
    {
        this.type = in.readInt();
        this.id = in.readString();
        this.name = in.readString();
        this.region = in.readString();
        this.complete_name = in.readString();
        this.query = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
        // The timestamp is transient for JSON, but it still travels through parcels.
        this.timestamp = in.readLong();
    }

    public final int getType()
    {
        return type;
    }

    public final void setType(final int type)
    {
        this.type = type;
    }

    public final String getId()
    {
        return id;
    }

    public final void setId(final String id)
    {
        this.id = id;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(final String name)
    {
        this.name = name;
    }

    public final String getRegion()
    {
        return region;
    }

    public final void setRegion(final String region)
    {
        this.region = region;
    }

    /**
     * Returns complete_name (Name, Region).
     *
     * @return complete_name Name, Region
     */
    public final String getCompleteName()
    {
        // Calling this getter can fill in complete_name as a side effect, which changes how equals
        // and hashCode treat this object from then on.
        updateCompleteName();
        return complete_name;
    }

    /**
     * Builds the complete name from name and region if it is not set.
     */
    public final void updateCompleteName()
    {
        // Rebuilds only when complete_name is null or not graphic (for example only whitespace).
        // With name "Main St" and region "Berlin" the result is "Main St, Berlin". A null name
        // with a region gives "null, Berlin".
        if (this.complete_name == null || !TextUtils.isGraphic(this.complete_name))
        {
            String tmp = name;
            if (region != null && TextUtils.isGraphic(region))
            {
                tmp += ", " + region;
            }
            this.complete_name = tmp;
        }
    }

    /**
     * Returns latitude information.
     *
     * @return latitude
     */
    public final float getLat()
    {
        return lat;
    }

    /**
     * Sets the latitude information.
     *
     * @param lat latitude
     */
    public final void setLat(final float lat)
    {
        this.lat = lat;
    }

    /**
     * Returns longitude information.
     *
     * @return longitude
     */
    public final float getLon()
    {
        return lon;
    }

    /**
     * Sets longitude information.
     *
     * @param lon Longitude
     */
    public final void setLon(final float lon)
    {
        this.lon = lon;
    }

    /**
     * Checks if latitude and longitude are both not 0.
     *
     * @return True if it has coordinates, false otherwise
     */
    public final boolean hasCoordinates()
    {
        // A coordinate that is exactly 0 counts as absent. So a point on the equator or the prime
        // meridian reports no coordinates.
        return (lat != 0 && lon != 0);
    }

    /**
     * Sets timestamp for instance of location class.
     *
     * @param timestamp the timestamp
     */
    public final void setTimestamp(final long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Returns set timestamp.
     *
     * @return timestamp
     */
    public final long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
            return true;
        if (obj instanceof Location2)
        {
            Location2 location = (Location2) obj;
            // Ids decide equality only when both objects have one. Otherwise the comparison falls
            // back to complete_name, or to name and region when this object has no complete_name.
            if ((id != null) && (location.id != null))
            {
                return (id.equals(location.id));
            }
            else
            {
                if (complete_name == null)
                {
                    if ((name != null) ? !name.equals(location.name) : (location.name != null))
                        return false;
                    return !((region != null) ? !region.equals(location.region) : (location.region != null));
                }
                return complete_name.equals(location.complete_name);
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Equality rests either on id or on the names, so no field is shared by all objects that
        // equals treats as equal. A constant hash keeps every pair of equal objects in one bucket.
        return 31;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("BaseLocation{").append("type=").append(type).append(", ");
        sb.append(id != null ? "id=" + id + ", " : "");
        sb.append(name != null ? "name=" + name + ", " : "");
        sb.append(region != null ? "region=" + region + ", " : "");
        sb.append(complete_name != null ? "complete_name=" + complete_name + ", " : "");
        sb.append("lat=").append(lat).append(", lon=").append(lon).append("}");
        return sb.toString();
    }

    public static final Parcelable.Creator<Location2> CREATOR = new Parcelable.Creator<Location2>()
    {
        // Recreates a location through the constructor that takes a parcel, which reads the fields
        // in the order writeToParcel writes them.
        public Location2 createFromParcel(final Parcel source)
        {
            return new Location2(source);
        }

        public Location2[] newArray(final int size)
        {
            return new Location2[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeInt(this.type);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.region);
        dest.writeString(this.complete_name);
        dest.writeString(this.query);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);
        dest.writeLong(this.timestamp);
    }
}
