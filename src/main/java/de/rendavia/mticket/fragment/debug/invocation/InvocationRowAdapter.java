/*
 * Backs the invocation list with InvocationRecord rows that are read from the invocation table,
 * newest first, when the adapter is built. Each row shows time, method, arguments and outcome in
 * four text views, which are found once and cached in a ViewHolder stored as the row's tag. The
 * record's status picks the text color and its kind picks the typeface; both are set on every
 * bind, so a recycled row never keeps an earlier row's style.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.invocation.InvocationRecord;
import de.rendavia.mticket.peer.invocation.InvocationTable;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class InvocationRowAdapter extends ArrayAdapter<InvocationRecord> {
    /**
     * Caches the four TextViews of one row so that binding avoids repeated findViewById lookups;
     * every row this adapter inflates gets one.
     */
    private static final class ViewHolder {
        public final TextView timeView;
        public final TextView methodView;
        public final TextView argsView;
        public final TextView resultView;

        /**
         * Construct from the list row view for accessing four nested child views.
         *
         * @param row list view for a row returned by {@link InvocationRowAdapter#getView}
         */
        public ViewHolder(@NonNull final View row) {
            this.timeView = row.findViewById(R.id.tv_time);
            this.methodView = row.findViewById(R.id.tv_method);
            this.argsView = row.findViewById(R.id.tv_args);
            this.resultView = row.findViewById(R.id.tv_result);
        }

        /**
         * Apply a Typeface style to the borrowed TextView instances.
         *
         * @param typeface single style value usable with {@link TextView#setTypeface(Typeface, int)}
         */
        public final void applyTypefaceStyle(final int typeface) {
            this.timeView.setTypeface(null, typeface);
            this.methodView.setTypeface(null, typeface);
            this.argsView.setTypeface(null, typeface);
            this.resultView.setTypeface(null, typeface);
        }
    }

    /**
     * Inflated for each new row; any layout passed in must contain tv_time, tv_method, tv_args and
     * tv_result.
     */
    private final int layoutResId;

    public InvocationRowAdapter(@NonNull final Context context,
                                @LayoutRes final int layoutResId,
                                @NonNull final ArrayList<InvocationRecord> records) {
        // Resource 0 is passed because getView inflates layoutResId itself and never uses
        // ArrayAdapter's own row inflation.
        super(context, 0, records);
        this.layoutResId = layoutResId;
        final InvocationTable table = new InvocationTable(context, DatabaseProvider.getInstance(context));
        // Sorted by "time desc", so the most recent invocation ends up at position 0.
        final List<InvocationRecord> queriedRecords = table.queryAll(null, true, "time desc");
        // records is the list handed to super, so adding to it fills the adapter;
        // notifyDataSetChanged then refreshes any attached views.
        records.addAll(queriedRecords);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public final View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        final Object viewHolderTag = convertView != null ? convertView.getTag() : null;
        final ViewHolder viewHolder;
        final View rowView;
        // The instanceof test also fails for a null convertView or for a tag that is not a
        // ViewHolder, so both cases inflate a fresh row.
        if (!(viewHolderTag instanceof ViewHolder)) {
            rowView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) viewHolderTag;
            rowView = convertView;
        }

        final InvocationRecord record = getItem(position);

        viewHolder.timeView.setText("Time: " + new Date(record.getTimeMillis()));
        viewHolder.methodView.setText("Method: " + record.getMethod());
        viewHolder.argsView.setText(record.describeArguments(2));
        viewHolder.resultView.setText(record.describeOutcome());

        @ColorInt final int rowColor;
        // Status 1 gives gray, status 2 gives red, and any other value gives black.
        switch (record.getStatus()) {
            case 1:
                rowColor = Color.GRAY;
                break;
            case 2:
                rowColor = Color.RED;
                break;
            default:
                rowColor = Color.BLACK;
                break;
        }

        // All four views take the same color, which is set again on each call so a recycled row
        // loses its earlier color.
        viewHolder.timeView.setTextColor(rowColor);
        viewHolder.methodView.setTextColor(rowColor);
        viewHolder.argsView.setTextColor(rowColor);
        viewHolder.resultView.setTextColor(rowColor);

        // Kind 2 is bold and anything else is normal; the normal branch resets the font on
        // recycled rows that were bold.
        switch (record.getKind()) {
            case 2:
                viewHolder.applyTypefaceStyle(Typeface.BOLD);
                break;
            default:
                viewHolder.applyTypefaceStyle(Typeface.NORMAL);
                break;
        }

        return rowView;
    }
}
