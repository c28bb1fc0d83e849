/*
 * Displays a read-only row: the label from the field definition and, as value, a price computed
 * from the field content. createHolder reads price, quantity, price_total and currency, then
 * derives and formats the total. getDescription turns the "parameter" list into "key: value"
 * lines. updateHolder shows values or errors and colors the value by the enabled state. The field
 * adds nothing to JSON and listens for its own long clicks, which this class declines.
 */
package de.rendavia.mticket.view.field;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.KeyValuePair;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A field that displays a non user-editable value.
 * For implementations of this field see {@link CartProductField} and {@link CartVoucherField}.
 */
public class SummaryField extends ViewType implements View.OnLongClickListener {

    public SummaryField(final LayoutFieldView fieldView) {
        super(fieldView);
        // The field registers itself as long-click listener so subclasses only need to override
        // onLongClick.
        getView().setOnLongClickListener(this);
    }

    @Override
    public final void setDefaultValue() {
        // nothing to do
    }


    @Override
    protected final FieldView createHolder(LayoutInflater inflater, FormField field) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_summary, getFieldView(), false);
        TextInputFieldView holder = new TextInputFieldView(container);

        holder.setLabelText(field.getLabel());

        // Without content, only the label is shown.
        if (field.getContent() == null) {
            return holder;
        }

        JsonElement priceElement = field.getContent().get("price");
        JsonElement quantityElement = field.getContent().get("quantity");
        JsonElement priceTotalElement = field.getContent().get("price_total");
        JsonElement currencyElement = field.getContent().get("currency");

        BigDecimal priceValue = null;
        // A missing key gives null, and null or a non-primitive element fails instanceof, so the
        // value stays unset.
        if (priceElement instanceof JsonPrimitive) {
            priceValue = priceElement.getAsBigDecimal();
        }

        String currencyValue = null;
        if (currencyElement instanceof JsonPrimitive) {
            currencyValue = currencyElement.getAsString();
        }

        // Quantity defaults to 1 when absent.
        int quantityValue = 1;
        if (quantityElement instanceof JsonPrimitive) {
            quantityValue = quantityElement.getAsInt();
        }

        BigDecimal priceTotalValue = null;
        if (priceTotalElement instanceof JsonPrimitive) {
            priceTotalValue = priceTotalElement.getAsBigDecimal();
        }
        // An explicit price_total wins; otherwise total = price × quantity, for example 2.50 × 3 =
        // 7.50.
        if (priceTotalValue == null && priceValue != null) {
            priceTotalValue = priceValue.multiply(new BigDecimal(quantityValue)) ;
        }

        // The value text is set only when both a total and a currency are known.
        if (priceTotalValue != null && currencyValue != null) {
            CharSequence value = CurrencyFormat.formatCurrency(priceTotalValue, currencyValue);
            // A breakdown line is added only for quantity above 1 with a positive unit price; the
            // example above becomes the formatted 7.50, a newline, then "(3 x " plus the formatted
            // 2.50 plus ")".
            if (quantityValue > 1 && priceValue != null && priceValue.signum() > 0) {
                String price = CurrencyFormat.formatCurrency(priceValue, currencyValue);
                // The total's length marks the split: the total is enlarged by 1.18, and
                // everything from the newline on gets the description color.
                int ssStartPrice = value.length();
                SpannableString ss = new SpannableString(value + "\n(" + quantityValue + " x " + price + ")");
                ss.setSpan(new RelativeSizeSpan(1.18f), 0, ssStartPrice, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int textColorSecond = ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_description);
                ss.setSpan(new ForegroundColorSpan(textColorSecond), ssStartPrice, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                value = ss;
            }
            holder.setValueText(value);
        }

        return holder;
    }

    @Override
    protected void bindHolder(FieldView holder) {
        // nothing to do
    }

    @Override
    protected final String getDescription(){
        // Stays null when there is no content or no "parameter" entry.
        String description = null;

        JsonObject content = getFieldView().getModel().getContent();

        if (content != null && content.has("parameter")) {
            Type type = new TypeToken<ArrayList<KeyValuePair>>(){}.getType();
            // Each KeyValuePair becomes one line. The key and ": " are written unless
            // isKeyNotGraphic is true, and the value unless isValueNotGraphic is true. Pairs
            // (Zone, A) and (X, Adult), with X's key flagged not graphic, give "Zone: A\nAdult".
            List<KeyValuePair> userKeyValues = GsonHolder.getGson().fromJson(content.get("parameter"), type);
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (KeyValuePair keyValuePair: userKeyValues) {
                if (!isFirst) {
                    builder.append("\n");
                }
                if (!keyValuePair.isKeyNotGraphic()) {
                    builder.append(keyValuePair.getKey());
                    builder.append(": ");
                }
                if (!keyValuePair.isValueNotGraphic()) {
                    builder.append(keyValuePair.getValue());
                }
                isFirst = false;
            }
            description = builder.toString();
        }

        return description;
    }

    @Override
    protected final void updateHolder(final FieldView holder, final String value, final int mode) {
        // Mode 1 sets the value and clears any error. Mode 2 shows the value as error text in the
        // error color and leaves the value text alone.
        if (mode == 1) {
            holder.setValueText(value);
            int color = ViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary);
            holder.setValueColor(color);
            holder.setErrorText(null);
            holder.setErrorVisibility(View.GONE);
        } else if (mode == 2) {
            // error color
            holder.setErrorColor(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_error));
            holder.setErrorText(value);
            holder.setErrorVisibility(View.VISIBLE);
        }
        // Runs after either mode, so the enabled flag decides the final value color, overriding
        // the primary color set in mode 1.
        if (enabled) {
            holder.getContainer().setEnabled(true);
            int colorPrimary = ViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary);
            holder.setValueColor(colorPrimary);
        } else {
            holder.getContainer().setEnabled(false);
            // disabled color
            int colorDisabled = ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_disabled);
            holder.setValueColor(colorDisabled);
        }
    }

    /**
     * Excluded from json, because no user input is possible
     * {@inheritDoc}
     */
    @Override
    public final void addToJson(JsonObject obj, boolean replaceOptional, boolean empty) {
        // nothing to do
    }

    @Override
    public boolean onLongClick(View v) {
        // Declines the long click, so it is not consumed; CartProductField and CartVoucherField
        // override this.
        return false;
    }
}
