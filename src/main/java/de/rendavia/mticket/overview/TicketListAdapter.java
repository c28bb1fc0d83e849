/*
 * Supplies rows for the overview list from two sources: ticket metadata from the database whose
 * validity begins within the next day, and widget order items ordered by position. Tickets come
 * first, then products, and the combined count is capped at MAX_ITEM_COUNT. Nothing is shown until
 * refresh loads the data, because both lists start empty. Ticket rows show a description, validity
 * text and a future icon or a progress bitmap drawn by ValidityRenderer; product rows show a
 * subtitle, a price and a buy button.
 */
package de.rendavia.mticket.overview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.OrderItem;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.services.widget.AppWidgetItemPeer;
import de.rendavia.mticket.services.widget.BaseRemoteViewsFactory;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

public final class TicketListAdapter extends BaseAdapter
{
    /**
     * Caps the number of rows shown and is also passed to the ticket query.
     */
    private static final int MAX_ITEM_COUNT = 10;

    private final AppWidgetItemPeer widgetItemPeer;
    private final TicketMetaTable ticketMetaRepository;
    /**
     * Both lists start as empty lists, so getCount and hasTickets work before the first refresh.
     */
    private List<BaseTicketMeta> tickets = Collections.emptyList();
    private List<OrderItem> products = Collections.emptyList();
    private final Context context;
    private final ValidityRenderer validityRenderer;
    /**
     * Shared by all ticket rows and cleared through HtmlTextFormatter before each use.
     */
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private ForegroundColorSpan descriptionSpan;

    public TicketListAdapter(final Context context)
    {
        this.context = context;
        this.widgetItemPeer = new AppWidgetItemPeer(context);
        this.ticketMetaRepository = new TicketMetaTable(DatabaseProvider.getInstance(context));
        this.validityRenderer = new ValidityRenderer(context, true);

        final int textColorDescription = ViewUtils.getThemeColor(context, R.attr.tickeos_text_color_description);
        this.descriptionSpan = new ForegroundColorSpan(textColorDescription);
    }

    /**
     * Must run on the thread that owns the list, since it ends with notifyDataSetChanged.
     */
    public final void refresh()
    {
        // Without an in-app widget both lists are emptied, so the list shows its empty view.
        if(!BackendManager.getActiveBackend().hasInAppWidget())
        {
            tickets = Collections.emptyList();
            products = Collections.emptyList();
            notifyDataSetChanged();
        } else
        {
            // The boundary is the server time plus 86400000 ms (one day). The query keeps tickets
            // that begin at or before it, so already valid tickets are listed along with those
            // starting within the next 24 hours.
            final long boundary = ServerTime.getServerTimeMillis() + 86400000L;
            if(BackendManager.getActiveBackend().hasInAppWidget())
            {
                tickets = ticketMetaRepository.query(
                        TicketMetaTable.Column.VALIDITY_BEGIN.columnName + " <= " + boundary, null, Integer.toString(MAX_ITEM_COUNT), null);
                // Products are read in their stored "position" order.
                products = widgetItemPeer.queryAll(null, true, "position");
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The fragment uses this to decide whether a per-minute refresh is needed.
     */
    public final boolean hasTickets()
    {
        return !tickets.isEmpty();
    }

    @Override
    public final int getCount()
    {
        // Example: 7 tickets and 5 products give 10 rows, and the last 2 products are not shown.
        return Math.min(MAX_ITEM_COUNT, tickets.size() + products.size());
    }

    @Override
    public final Object getItem(final int position)
    {
        // Positions past the tickets index into products. Example: with 3 tickets, position 4 maps
        // to products index 1.
        return position < tickets.size() ? tickets.get(position) : products.get(position - tickets.size());
    }

    @Override
    public final long getItemId(final int position)
    {
        // The position serves as the id, so ids are not stable across refreshes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, final ViewGroup parent)
    {
        // A recycled row is reused only if its tag is a ViewHolder; otherwise a new row is
        // inflated and tagged.
        ViewHolder holder = convertView != null && convertView.getTag() instanceof ViewHolder ?
                (ViewHolder) convertView.getTag() : null;
        if(holder == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.tickeos_row_widget, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        final Object item = getItem(position);
        if(item instanceof BaseTicketMeta)
        {
            final BaseTicketMeta ticketMeta = (BaseTicketMeta) item;
            holder.title.setText(ticketMeta.getTitle());

            // The description line is hidden when the ticket has neither a description nor a
            // validity string.
            if(ticketMeta.getDescription() == null && ticketMeta.getValidDatetimeString() == null)
            {
                holder.description.setVisibility(View.GONE);
            } else
            {
                final SpannableStringBuilder spannableStringBuilder = HtmlTextFormatter.clearSpannable(builder);
                if(ticketMeta.getDescription() != null)
                {
                    spannableStringBuilder.append(ticketMeta.getDescription());
                }
                if(ticketMeta.getValidDatetimeString() != null)
                {
                    // The newline is added only when both parts are present.
                    if(ticketMeta.getDescription() != null)
                    {
                        spannableStringBuilder.append("\n");
                    }
                    spannableStringBuilder.append(ticketMeta.getValidDatetimeString());
                }
                // Both spans cover the whole text, so the description and the validity string
                // share one style and color.
                spannableStringBuilder.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, spannableStringBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(descriptionSpan, 0, spannableStringBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.description.setText(spannableStringBuilder);
                holder.description.setVisibility(View.VISIBLE);
            }
            final long now = ServerTime.getServerTimeMillis();
            // A ticket that has not started yet shows the time until it begins, in the "valid in"
            // wording, with the future icon.
            if(ticketMeta.getValidityBegin() > now)
            {
                final long validIn = ticketMeta.getValidityBegin() - now;
                holder.status.setText(validityRenderer.formatValidity(validIn, false));
                holder.statusIcon.setImageResource(R.drawable.tickeos_ic_future_ticket);
            } else
            {
                // The fill is the elapsed share of the validity window. Example: a window of
                // 3600000 ms with 2700000 ms left gives 1 - 0.75 = 0.25. After the end, the time
                // left is negative and the fill exceeds 1.
                final long validityLeftMillis = ticketMeta.getValidityEnd() - now;
                final float fillPercent = 1f
                        - (float) validityLeftMillis / (float) (ticketMeta.getValidityEnd() - ticketMeta.getValidityBegin());
                holder.status.setText(validityRenderer.formatValidity(validityLeftMillis, true));
                holder.statusIcon.setImageBitmap(validityRenderer.createProgressBitmap(fillPercent));
            }
            holder.status.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            // Rows are recycled, so each branch sets the visibility of every status view and the
            // buy button.
            holder.buyButton.setVisibility(View.GONE);
        } else if(item instanceof OrderItem)
        {
            final OrderItem orderItem = (OrderItem) item;
            holder.title.setText(orderItem.getTitle());
            if(orderItem.getSubtitle() != null)
            {
                final SpannableString spannableString = new SpannableString(orderItem.getSubtitle());
                spannableString.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(descriptionSpan, 0, spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.description.setText(spannableString);
                holder.description.setVisibility(View.VISIBLE);
            } else
            {
                holder.description.setVisibility(View.GONE);
            }
            final String price = orderItem.getPrice();
            if(price != null)
            {
                holder.status.setText(price);
                holder.status.setVisibility(View.VISIBLE);
            } else
            {
                holder.status.setVisibility(View.GONE);
            }

            holder.statusIcon.setVisibility(View.GONE);
            holder.buyButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the row's child views so getView looks them up once per inflated row.
     */
    private final class ViewHolder
    {
        private final TextView title;
        private final TextView description;
        private final TextView status;
        private final ImageView statusIcon;
        private final View buyButton;

        public ViewHolder(final View view)
        {
            title = view.findViewById(R.id.tv_title);
            description = view.findViewById(R.id.tv_description);
            status = view.findViewById(R.id.tv_status);
            statusIcon = view.findViewById(R.id.img_status);
            buyButton = view.findViewById(R.id.btn_buy);
        }
    }
}
