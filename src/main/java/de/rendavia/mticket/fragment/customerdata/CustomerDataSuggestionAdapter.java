/*
 * Feeds address suggestion options into an Android list widget. The adapter holds one nullable
 * AddressSuggestions object, reports how many options it has, and turns each option into a
 * TextView that shows the option's description. Callers swap the data with setCustomerData, which
 * also makes attached views refresh; with no data the count is zero, so no row is ever requested.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.model.customer.AddressSuggestions;
import de.rendavia.mticket.model.customer.SuggestionOption;
import de.tickeos.mobile.android.R;

/**
 * Adapter showing address suggestions.
 */
public final class CustomerDataSuggestionAdapter extends BaseAdapter {

    /**
     * Null until data arrives; every read of the options goes through this field, so replacing it
     * changes what later getCount and getView calls see.
     */
    @Nullable
    private AddressSuggestions customerData;
    private final LayoutInflater inflater;

    public CustomerDataSuggestionAdapter(@NonNull final Context context,
                                         @Nullable final AddressSuggestions newCustomerData) {
        // Called before the inflater is assigned; this order works because setCustomerData only
        // stores the value and notifies observers, and neither step touches the inflater.
        setCustomerData(newCustomerData);
        this.inflater = LayoutInflater.from(context);
    }

    public final void setCustomerData(@Nullable final AddressSuggestions newCustomerData) {
        this.customerData = newCustomerData;
        // Makes an attached list ask for getCount again and rebuild its rows; without it the list
        // keeps showing rows for the old data.
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // Without data the list shows no suggestions.
        if (this.customerData == null) {
            return 0;
        }
        return this.customerData.getOptions().size();
    }

    @NonNull
    public final SuggestionOption getSuggestion(final int index) {
        // Expects non-null data and an index below getCount; the list only asks for such indices,
        // because getCount returns 0 when there is no data.
        return (SuggestionOption) this.customerData.getOptions().get(index);
    }

    @NonNull
    @Override
    public final Object getItem(final int position) {
        return this.getSuggestion(position);
    }

    @Override
    public final long getItemId(final int position) {
        // The position serves as the id, so ids only stay stable while the option list is
        // unchanged.
        return position;
    }

    @NonNull
    @Override
    public final View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        final SuggestionOption entry = this.getSuggestion(position);

        final TextView suggestionView;
        // A recycled row is reused as it is; the casts require the root of the suggestion_item
        // layout to be a TextView.
        if (convertView != null) {
            suggestionView = (TextView) convertView;
        } else {
            suggestionView = (TextView) this.inflater.inflate(R.layout.suggestion_item, parent, false);
        }

        suggestionView.setText(entry.getDescription());

        return suggestionView;
    }
}
