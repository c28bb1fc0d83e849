/*
 * Holds ticket server ids, credit items and a template colour resource, and carries them between
 * components as a Parcel. writeToParcel and the private Parcel constructor must handle the three
 * fields in the same order: string list, credit collection, then colour resource.
 */
package de.rendavia.mticket.model.bundle;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data model that contains a list of tickets and credits.
 *
 */
public class TicketCollection extends JsonModel implements Parcelable {

    private ArrayList<String> tickets;

    private ArrayList<NamedItem> credits;

    private Resource ticket_template_colors;

    public TicketCollection() {
        this.tickets = new ArrayList<>();
        this.credits = new ArrayList<>();

    }

    /**
     * Returns the live list, so changes made by callers reach this object; a null field instead
     * yields an immutable empty list, which rejects add calls.
     */
    public final List<String> getTickets() {
        return this.tickets == null ? Collections.<String>emptyList() : this.tickets;
    }

    public final List<NamedItem> getCredits() {
        return this.credits == null ? Collections.<NamedItem>emptyList() : this.credits;
    }

    /**
     * Unlike the list getters, this may return null when no colours were set.
     */
    public final Resource getTicketTemplateColors() {
        return this.ticket_template_colors;
    }

    /*
     * Parcelable implementation
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeStringList(this.tickets);
        ParcelUtils.writeParcelableCollection(dest, this.credits, flags);
        dest.writeParcelable(this.ticket_template_colors, flags);

    }

    private TicketCollection(final Parcel in) {
        // Reads in writeToParcel's order; swapping any two reads would misinterpret the following
        // bytes.
        this.tickets = in.createStringArrayList();
        this.credits = ParcelUtils.readParcelableList(in, NamedItem.class.getClassLoader());
        // The class loader lets the Parcel instantiate the concrete Resource type.
        this.ticket_template_colors = in.readParcelable(Resource.class.getClassLoader());

    }

    public static final Parcelable.Creator<TicketCollection> CREATOR = new Parcelable.Creator<TicketCollection>() {
        @Override
        public TicketCollection createFromParcel(final Parcel source) {
            return new TicketCollection(source);
        }

        @Override
        public TicketCollection[] newArray(final int size) {
            return new TicketCollection[size];
        }
    };

}
