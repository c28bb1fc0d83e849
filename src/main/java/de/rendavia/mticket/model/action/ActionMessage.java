/*
 * Carries a message text and a list of Attribute actions through Android Parcels. The Parcel
 * constructor reads the fields in the same order that writeToParcel writes them: the string first,
 * then the list. A change to one side must be made on the other too. getActions hands out an empty
 * list in place of a null one.
 */
package de.rendavia.mticket.model.action;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * Message text with a list of actions.
 */
public class ActionMessage implements Parcelable
{

    public static final Creator<ActionMessage> CREATOR = new Creator<ActionMessage>()
    {
        @Override
        public ActionMessage[] newArray(int size)
        {
            return new ActionMessage[size];
        }

        @Override
        public ActionMessage createFromParcel(Parcel in)
        {
            return new ActionMessage(in);
        }
    };

    /**
     * Message text.
     */
    private String message;

    /**
     * List of actions.
     */
    private List<Attribute> actions;

    /**
     * Returns the message text.
     *
     * @return Message text
     */
    final public String getMessage()
    {
        return this.message;
    }

    /**
     * Returns the list of actions.
     *
     * @return Actions
     */
    final public List<Attribute> getActions()
    {
        if (this.actions == null)
        {
            // Collections.emptyList is immutable, so a caller that adds to the result gets an
            // UnsupportedOperationException when no list was set.
            return Collections.emptyList();
        }
        else
        {
            return this.actions;
        }
    }

    public ActionMessage(Parcel in)
    {
        this.message = in.readString();
        // The class loader must be able to load Attribute. A null list written by writeList reads
        // back as null here, and getActions hides that.
        this.actions = in.readArrayList(Attribute.class.getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // Must stay first to match the readString in the Parcel constructor.
        dest.writeString(this.message);
        dest.writeList(this.actions);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
