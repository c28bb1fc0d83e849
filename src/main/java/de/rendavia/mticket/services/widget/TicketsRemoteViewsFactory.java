/*
 * Supplies the rows of the tickets home-screen widget. onDataSetChanged loads up to MAX_ITEMS
 * tickets whose validity starts within the next day and decides whether a login prompt row goes
 * first; getCount and getViewAt then build one RemoteViews per row from that snapshot. When the
 * login row is present, it moves every ticket row down by one position. Ticket rows show a title,
 * a combined description and validity text, and either a countdown to the start of validity or the
 * remaining time with a progress image. Rows of tickets with a template carry a fill-in intent
 * that names the purchase.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.WidgetConfig;
import de.rendavia.mticket.overview.ValidityRenderer;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Content of the tickets widget.
 */
public class TicketsRemoteViewsFactory extends BaseRemoteViewsFactory {

    private static final String TAG = TicketsRemoteViewsFactory.class.getSimpleName();

    /**
     * Caps the database query and so the number of ticket rows; with the login row the count can
     * reach MAX_ITEMS + 1.
     */
    public static final int MAX_ITEMS = 10;

    /**
     * Snapshot read by getCount and getViewAt; replaced in onDataSetChanged, or set to an empty
     * list by getCount while still null.
     */
    private List<BaseTicketMeta> mData;
    private boolean mLoginHint;
    /**
     * Created on the first refresh and afterwards only switched between large and normal, so one
     * renderer serves all refreshes.
     */
    private ValidityRenderer mVisual;
    /**
     * Reused for the description of every row instead of allocating a builder per row; getViewAt
     * copies its content before handing it to RemoteViews.
     */
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();


    private TicketMetaTable mTicketPeer;

    public TicketsRemoteViewsFactory(final Context ctx, final AppWidgetPeer peer, final WidgetConfig cfg) {
        super(ctx, peer, cfg);
        mTicketPeer = new TicketMetaTable(DatabaseProvider.getInstance(mContext));
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();
        // Size modes of 3 and above select the renderer's large variant.
        if (mVisual == null) {
            mVisual = new ValidityRenderer(mContext, mSizeMode >= 3);
        } else {
            mVisual.setLarge(mSizeMode >= 3);
        }

        // tickets are only listed if the backend enables it
        if (BackendManager.getActiveBackend().hasTicketsAppWidget()) {
            // The login row that follows needs both an unauthenticated session and a non-empty
            // hint string, so leaving that string empty turns the row off.
            mData = queryTickets(mTicketPeer);
            // show "go to login" item ?
            mLoginHint = !SessionManager.isAuthenticated(mContext)
                    && mContext.getString(R.string.tickeos_widget_notloggedin_hint).length() > 0;
        } else {
            // still empty
            mData = Collections.emptyList();
            mLoginHint = false;
        }
    }

    /**
     * Selects current tickets.
     *
     * @return list of tickets
     */
    public static List<BaseTicketMeta> queryTickets(TicketMetaTable ticketPeer) {
        // tickets whose validity begins within the next day
        final long validTS = ServerTime.getServerTimeMillis() + DateUtils.DAY_IN_MILLIS;

        // query tickets
        final String where = TicketMetaTable.Column.VALIDITY_BEGIN.columnName + " <= " + validTS;
        // Example: with server time T, any ticket whose validity begins at or before T +
        // 86,400,000 ms matches, including ones that began earlier, since no end bound is applied
        // here; the limit caps the result at 10 rows.
        final String limit = String.valueOf(MAX_ITEMS);
        return ticketPeer.query(where, null, limit, null);
    }

    @Override
    public int getCount() {
        // getCount can run before the first refresh; the empty list keeps the size call and later
        // indexing away from null.
        if (mData == null) {
            // still empty
            mData = Collections.emptyList();
        }

        int count = mData.size();
        if (mLoginHint) {
            // Example: 3 tickets plus the login hint give 4 rows.
            count++;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type for the login row, whose layout differs from the ticket row.
        return super.getViewTypeCount() + 1;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RemoteViews getViewAt(final int position) {
        // the login hint, if shown, takes the first row
        int index = position;
        if (mLoginHint) {
            // Example with the hint on: position 0 maps to index -1 (the login row), position 1 to
            // ticket 0, position 3 to ticket 2.
            index--;
        }

        if (mLoginHint && index == -1) {
            final RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.tickeos_row_widget_login);
            final Intent intent = new Intent();
            // Type 1 marks the login row; this fill-in intent is merged into the list's pending
            // intent template when the row is tapped.
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, 1);
            view.setOnClickFillInIntent(R.id.tv_content, intent);
            return view;
        }

        // get layout populated with ticket data
        RemoteViews row = super.getViewAt(index);
        BaseTicketMeta ticket = mData.get(index);
        row.setTextViewText(R.id.tv_title, ticket.getTitle());

        // description and validity text, separated by a line break
        if (ticket.getDescription() != null || ticket.getValidDatetimeString() != null) {
            // The reused builder is emptied first, then filled as description, newline, validity
            // text, with the newline only when both are present.
            final SpannableStringBuilder spanBuilder = HtmlTextFormatter.clearSpannable(mSpanBuilder);
            if (ticket.getDescription() != null) {
                spanBuilder.append(ticket.getDescription());
            }
            if (ticket.getValidDatetimeString() != null) {
                if (ticket.getDescription() != null) {
                    spanBuilder.append("\n");
                }
                spanBuilder.append(ticket.getValidDatetimeString());
            }
            // Both spans cover the whole text; exclusive-exclusive means text inserted at either
            // end would not take them on.
            spanBuilder.setSpan(SPAN_DESC, 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(mSpanTextDesc, 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // SpannedString copies text and spans, so clearing mSpanBuilder for the next row
            // leaves this row's text unchanged.
            row.setTextViewText(R.id.tv_description, new SpannedString(spanBuilder));
            row.setViewVisibility(R.id.tv_description, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.tv_description, View.GONE);
        }

        // validity
        final long now = ServerTime.getServerTimeMillis();
        // A begin after now means not yet valid: the status shows time until start and the future
        // icon instead of progress.
        if (ticket.getValidityBegin() > now) {
            //future
            final long remaining = ticket.getValidityBegin() - now;
            row.setTextViewText(R.id.tv_status, mVisual.formatValidity(remaining, false));
            row.setImageViewResource(R.id.img_status, R.drawable.tickeos_ic_future_ticket);
        } else {
            // current
            final long remaining = ticket.getValidityEnd() - now;
            final long total = ticket.getValidityEnd() - ticket.getValidityBegin();
            // level is the elapsed fraction, e.g. begin 0, end 100, now 25 gives remaining 75,
            // total 100, level 1 - 0.75 = 0.25.
            final float level = 1 - (remaining / (float) total);
            // With a static widget image the countdown text and progress bitmap are not set.
            if (BackendManager.getActiveBackend().useStaticWidgetImage()) {
                row.setViewVisibility(R.id.img_status, View.GONE);
                row.setImageViewResource(R.id.img_status, R.drawable.ticket_widget_cell_purchase_static_image);
            } else {
                row.setTextViewText(R.id.tv_status, mVisual.formatValidity(remaining, true));
                row.setImageViewBitmap(R.id.img_status, mVisual.createProgressBitmap(level));
            }
        }
        row.setViewVisibility(R.id.img_status, View.VISIBLE);

        // hide buy button
        row.setViewVisibility(R.id.btn_buy, View.GONE);

        // let item listener fire intent
        if (ticket.hasTemplate()) {
            // Only tickets with a template become clickable; type 2 plus the purchase id tells the
            // provider which ticket was tapped.
            final Intent intent = new Intent();
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, 2);
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TICKET_ID, ticket.getPurchaseId());
            row.setOnClickFillInIntent(R.id.tickeos_widget_listrow, intent);
        }
        return row;
    }
}
