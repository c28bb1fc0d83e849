package de.rendavia.mticket.model.action;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.ParameterMap;

import java.util.HashMap;

/**
 * Attribute with a label, a type and map content.
 */
public class Attribute implements Parcelable
{

    public static final Creator<Attribute> CREATOR = new Creator<Attribute>()
    {
        @Override
        public Attribute[] newArray(final int size)
        {
            return new Attribute[size];
        }

        @Override
        public Attribute createFromParcel(final Parcel source)
        {
            return new Attribute(source);
        }
    };

    /**
     * Label of the attribute.
     */
    private String label;

    /**
     * Type of the attribute.
     */
    private String type;

    /**
     * Content of the attribute.
     */
    private ParameterMap content;

    public Attribute()
    {
    }

    /**
     * Returns the label.
     *
     * @return The Label
     */
    public final String getLabel()
    {
        return label;
    }

    /**
     * Returns the type.
     *
     * @return The type
     */
    public final String getType()
    {
        return type;
    }

    /**
     * Returns the content.
     *
     * @return The content
     */
    public final HashMap<String, Object> getContent()
    {
        return content;
    }

    public Attribute(final Parcel in)
    {
        this.label = in.readString();
        this.type = in.readString();
        // a negative size marks missing content
        final int isNull = in.readInt();
        // Reads in the same order writeToParcel writes: label, type, size marker, then the map.
        // Changing either side alone shifts every later field.
        if (isNull < 0)
        {
            this.content = null;
        }
        else
        {
            final ParameterMap parameterMap = new ParameterMap();
            // The attribute class loader is used to resolve the map values. Content is always
            // rebuilt as a ParameterMap so that getContent keeps its type.
            in.readMap(parameterMap, Attribute.class.getClassLoader());
            this.content = parameterMap;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(this.label);
        dest.writeString(this.type);
        if (this.content == null)
        {
            // A negative count marks null content, so the reader can tell null content from an
            // empty map. Writing -1 here must stay in step with the negative check on read.
            dest.writeInt(-1);
        }
        else
        {
            // Only the sign of this count is read back. The map entries themselves come from
            // writeMap, so the value just has to be zero or more for non-null content.
            dest.writeInt(this.content.size());
            dest.writeMap(this.content);
        }
    }
}
