/*
 * Dialog field for entering the zones of a ticket. Its settings (zone count, required count,
 * content type, length limits) come first from the field definition and then from each selected
 * product's zone data through applyContent. A ZoneCompoundView in the dialog holds the entries,
 * and the field keeps them as a comma-separated string. That string is sent as a JSON array of
 * trimmed entries. The field shows only while the zone count is above zero, and MinCountValidator
 * requires at least requiredCount entries while it is visible.
 */
package de.rendavia.mticket.view.field;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.callback.StackTraceUtil;
import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParser;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.zone.ZoneCompoundView;
import de.rendavia.mticket.view.fields.choice.VisibilityRule;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.validator.Validator;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Zone field can display a list of zones
 */
public final class ZoneField extends DialogFieldView implements ZoneCompoundView.Callback, LayoutFieldView.ValueListener
{
    private static String TAG = "ViewTypeZone";

    /**
     * JSON keys read from the zone configuration; only NUMBER, NUMBER_REQUIRED, CONTENT_TYPE,
     * MIN_LENGTH and MAX_LENGTH feed settings, LABEL is read for the title.
     */
    public enum ZoneKey
    {
        NUMBER("number"),
        NUMBER_REQUIRED("number_required"),
        LABEL("label"),
        CONTENT_TYPE("content_type"),
        MIN_LENGTH("min_length"),
        MAX_LENGTH("max_length");

        public String key;

        ZoneKey(String value)
        {
            key = value;
        }
    }

    // field data
    private int zoneCount = 0;
    /**
     * Settings keep these defaults until a configuration supplies the matching key.
     */
    private int requiredCount = 0;
    private String contentType = "";
    private int minLength = 0;
    private int maxLength = 100;
    // flags
    private AlertDialog dialog = null;
    /**
     * Product whose zones were last applied, compared by product key to skip needless rebuilds.
     */
    private BaseProduct zoneProduct;

    private String customLabel = null;
    private String errorMessage = "";

    public ZoneField(final LayoutFieldView field)
    {
        super(field);
        // The field definition's content sets the starting configuration before any product is
        // chosen.
        applyContent(getFieldDefinition().getContent());
        String message = getContext().getString(R.string.validator_zone);

        // The validator reads requiredCount when it runs, so later product changes take effect
        // without replacing it.
        getValidators().add(new MinCountValidator(this, message));
    }

    @Override
    public VisibilityRule createVisibilityCondition()
    {
        return new ZoneInputAdapter(this);
    }

    @Override
    protected String getDefaultValue()
    {
        // Placeholder text shown in place of a value.
        if (customLabel != null)
        {
            return customLabel;
        }
        else
        {
            return getContext().getString(R.string.choice_default_value);
        }
    }

    @Override
    public final String getDialogValue()
    {
        return ((ZoneCompoundView) getContent()).getValueString();
    }

    public final ZoneCompoundView getEditableField()
    {
        return (ZoneCompoundView) getContent();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        LogCat.v(TAG, "onClick");
        if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            // reinsert and revalidate
            ArrayList<String> values = new ArrayList<>();
            // Whitespace is removed and the string split on commas, e.g. "A1, B2" becomes entries
            // A1 and B2, which are put back into the view and revalidated; an empty string changes
            // nothing.
            String currValue = this.getDialogValue().replaceAll("\\s+", "");
            if (currValue.length() > 0)
            {
                String[] valuesList = currValue.split(",");
                Collections.addAll(values, valuesList);
                ((ZoneCompoundView) getContent()).setValues(values, true);
            }
        }
        else if (which == DialogInterface.BUTTON_POSITIVE)
        {
            // dialog was submitted

            if (((ZoneCompoundView) getContent()) != null)
            {
                final String value = ((ZoneCompoundView) getContent()).getValueString();
                // Counts the separate entries, which are compared with zoneCount below.
                int zoneValueCount = ((ZoneCompoundView) getContent()).getValues().size();
                if (value.length() > 0)
                {
                    setValue(value);
                    // must enter all zones
                    if (zoneValueCount < zoneCount && dialog == null)
                    {
                        String errorTitle = getContext().getResources().getString(R.string.field_zones_required_title);
                        errorMessage = getContext().getResources().getString(R.string.field_zones_required);
                        errorMessage = String.format(errorMessage, String.valueOf(zoneCount));
                        dialog = ErrorDialog.createErrorBuilder(getContext()).setTitle(errorTitle).setMessage(errorMessage).create();
                        dialog.show();
                        TrackerRegistry.getTracker().trackErrorEvent("global", errorMessage);
                    }
                }
            }
        }

        // Both buttons still run the base dialog handling afterwards.
        super.onClick(dialogInterface, which);
    }

    /**
     * Product changed. Content updates as ticket zones.
     *
     * @param product base product
     */
    @Override
    public void onSubproductChanged(BaseProduct product)
    {
        // remove error on field
        clearValidation();

        // A null product only clears the validation and keeps the current zones.
        if (product == null)
        {
            return;
        }

        // The same product key means the zone layout is unchanged, so returning here keeps the
        // user's entries.
        if (zoneProduct != null && zoneProduct.getProductKey().equals(product.getProductKey()))
        {
            LogCat.v(TAG, "onRefreshZoneFieldCount NO refresh required");
            LogCat.v(TAG, "Called by " + StackTraceUtil.getCallerClass() + "." + StackTraceUtil.captureStackTrace()[5].getMethodName());
            return;
        }
        LogCat.v(TAG, "onRefreshZoneFieldCount refresh for product " + product.getTicketName() + " identifier= " + product.getProductKey());

        // Read before the view is rebuilt, since removeAllViews discards the entries.
        final String currentValue = ((ZoneCompoundView) getContent()).getValueString();

        // Zone data without a configuration leaves the previous settings as they are, because
        // applyContent ignores null.
        applyContent(product.getZonesData());

        ((ZoneCompoundView) getContent()).removeAllViews();

        ((ZoneCompoundView) getContent()).setup(getDialog().getWindow(), requiredCount, zoneCount, minLength, maxLength, contentType);

        String zoneLabel = null;
        if (product != null)
        {
            JsonObject data = product.getZonesData();
            // Title source in order: a non-empty "label" in the zone data, then the zones
            // element's label, then the field definition's label.
            if (data != null && data.has(ZoneKey.LABEL.key) && data.get(ZoneKey.LABEL.key).getAsString().length() > 0)
            {
                zoneLabel = data.get(ZoneKey.LABEL.key).getAsString();
            }
            else if (product.getZonesElement() != null)
            {
                zoneLabel = product.getZonesElement().getLabel();
            }
            else
            {
                zoneLabel = getFieldDefinition().getLabel();
            }
        }
        else
        {
            zoneLabel = getFieldDefinition().getLabel();
        }

        getHolder().setLabelText(zoneLabel);
        getDialog().setTitle(zoneLabel);

        // Earlier entries are fed back through setError and stored again, but only if the new
        // product still has zones.
        if (currentValue != null && currentValue.length() > 0 && zoneCount > 0)
        {
            LogCat.v(TAG, "setting old value: " + String.valueOf(currentValue));
            ((ZoneCompoundView) getContent()).setError(currentValue);
            setValue(((ZoneCompoundView) getContent()).getValueString());
        }

        // Recorded last, after the rebuild has finished.
        zoneProduct = product;
    }

    private void applyContent(JsonObject content)
    {
        if (content == null)
        {
            return;
        }

        LogCat.v(TAG, "handleZoneContent content: " + content.toString());
        // Unlike the other settings, the zone count falls back to 0 when its key is missing, which
        // hides the field.
        zoneCount = content.has(ZoneKey.NUMBER.key) ? content.get(ZoneKey.NUMBER.key).getAsInt() : 0;

        if (content.has(ZoneKey.NUMBER_REQUIRED.key))
        {
            requiredCount = content.get(ZoneKey.NUMBER_REQUIRED.key).getAsInt();
        }

        if (content.has(ZoneKey.CONTENT_TYPE.key))
        {
            contentType = content.get(ZoneKey.CONTENT_TYPE.key).getAsString();
        }
        if (content.has(ZoneKey.MIN_LENGTH.key))
        {
            minLength = content.get(ZoneKey.MIN_LENGTH.key).getAsInt();
        }
        if (content.has(ZoneKey.MAX_LENGTH.key))
        {
            maxLength = content.get(ZoneKey.MAX_LENGTH.key).getAsInt();
        }

        // Re-runs visibility so the field shows or hides according to the new zone count.
        updateVisibility();
    }

    @Override
    public void bindHolder(FieldView holder)
    {
        super.bindHolder(holder);
        // Opening the field clears old errors and puts focus into the zone input.
        clearValidation();
        ((ZoneCompoundView) getContent()).focus();
    }

    @Override
    public void onEmpty()
    {
        // hide the element
        getFieldView().setVisibility(View.GONE);
    }

    @Override
    public void onPending()
    {
        // show the element
        getFieldView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onValid()
    {
        // Guards cover the time before the dialog and its buttons exist; the positive button
        // follows the input's validity.
        if (getAlertDialog() != null && getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null)
        {
            getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    @Override
    public void onInvalid()
    {
        if (getAlertDialog() != null && getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null)
        {
            getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    public void onSubmit()
    {
        // Triggers the same path as tapping the positive button, including onClick's handling.
        getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Override
    public void setValue(String value)
    {
        boolean success = false;
        // A value counts only when it is non-empty and zones exist; otherwise the placeholder text
        // is stored.
        if (value != null && value.length() > 0 && zoneCount > 0)
        {
            try
            {
                // Expects a JSON array such as ["A1","B2"]; its entries go into the view and the
                // view's joined string is applied.
                JsonElement jsonElement = new JsonParser().parse(value);
                if (jsonElement.isJsonArray())
                {
                    success = true;
                    JsonArray valueList = jsonElement.getAsJsonArray();
                    List<String> zoneList = new ArrayList<>();
                    for (JsonElement elem : valueList)
                    {
                        zoneList.add(elem.getAsString());
                    }
                    ((ZoneCompoundView) getContent()).setValues(zoneList, false);
                    String applyValue = ((ZoneCompoundView) getContent()).getValueString();
                    super.applyValue(applyValue);
                }
            }
            catch (JsonSyntaxException ex)
            {
                // cannot parse json
            }

            // Input that is not a JSON array is handed to the view through setError, and the
            // view's resulting string is stored.
            if (!success)
            {
                ((ZoneCompoundView) getContent()).setError(value);
                super.setValue(((ZoneCompoundView) getContent()).getValueString());
            }
        }
        else
        {
            super.setValue(getResources().getString(R.string.choice_default_value));
        }
    }


    @Override
    public void addToJson(final JsonObject json, final boolean addEmpty, final boolean addInvalid)
    {
        JsonArray array = new JsonArray();
        String value = ((ZoneCompoundView) getContent()).getValueString();
        // Each comma-separated entry is trimmed and added as a JSON string, e.g. "A1, B2" gives
        // ["A1","B2"]; an empty value adds nothing.
        if (value.length() > 0)
        {
            String[] zoneList = value.split(",");
            for (int i = 0; i < zoneList.length; i++)
            {
                array.add(GsonHolder.getGson().toJsonTree(zoneList[i].trim()));
            }

            addField(json, array);
        }
    }

    /**
     * Creates the zone input view shown in the dialog.
     *
     * @return the zone input view
     */
    @Override
    public DialogContent createContent()
    {
        ZoneCompoundView view = new ZoneCompoundView(getContext());
        // Set up with no window because the dialog does not exist yet; onSubproductChanged sets it
        // up again later with the dialog's window.
        view.setup(null, requiredCount, zoneCount, minLength, maxLength, contentType);
        // Registers this field for the view's callbacks onEmpty, onPending, onValid, onInvalid and
        // onSubmit.
        view.setCallback(this);
        return view;
    }

    /**
     * Visible only if the product has zones.
     */
    private final class ZoneInputAdapter extends VisibilityRule
    {
        public ZoneInputAdapter(final ViewType viewType)
        {
            super(viewType);
        }

        @Override
        public boolean isVisible()
        {
            // Reads zoneCount each time it is asked, so it tracks the latest applied
            // configuration.
            return zoneCount > 0;
        }
    }

    private final class MinCountValidator extends Validator
    {
        public MinCountValidator(final ViewType viewType, final String validationError)
        {
            super(viewType, validationError);
        }

        @Override
        public boolean check(final ViewType viewType, final boolean update)
        {
            // A hidden field or a required count of 0 always passes; otherwise, e.g. requiredCount
            // 2 with one entry fails.
            if (getFieldView().getVisibility() != View.GONE && requiredCount != 0)
            {
                return getEditableField().getValues().size() >= requiredCount;
            }
            return true;
        }
    }
}
