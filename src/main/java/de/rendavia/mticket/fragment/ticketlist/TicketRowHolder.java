/*
 * A plain holder for the views of one ticket row. createRowHolder fills it once per row view, and
 * bindTicketRow reads it on each bind, so no view lookups happen per ticket.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TicketRowHolder {
    public View rootView;
    public TextView nameText;
    public TextView validityText;
    public TextView numberText;
    public TextView descriptionText;
    public TextView statusText;
    public ViewGroup statusBackground;
    public ViewGroup statusIconArea;
    public View arrowView;

    public View progressBar;
    public View imageButton;
    public View rowContainer;
    public TicketBackground background;
    /**
     * The listener travels with the holder so the actions built at bind time can open product and
     * receipt screens.
     */
    public TicketRowListener listener;
}
