/*
 * Lets a user pick subproducts in a multi-choice dialog and keeps the pick as the text of a JSON
 * array. getSubproducts builds and caches the product list once from the field content, and every
 * index into checked or into a selection array refers to that list. buildDialog turns the stored
 * value into checked flags through selectionOf, and clicks change those flags. getDialogValue
 * turns the checked flags back into the array. updateHolder and addToJson read the stored value
 * through parse.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.JsonParser;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lets a user choose any number of the subproducts of the field's "subproduct_list" in a
 * multi-choice dialog. The value is the JSON array of the chosen subproducts, each as
 * {"identifier": product key}.
 */
public final class MultipleSubProductField extends DialogViewType {

    /**
     * Built once on first use by getSubproducts; the order of its products fixes the index of each
     * dialog row.
     */
    private List<BaseProduct> subproducts;
    /**
     * The choice shown in the open dialog, taken over on confirmation.
     */
    private boolean[] checked;

    public MultipleSubProductField(LayoutFieldView view) {
        super(view);
    }

    /**
     * Keys with no stored product are skipped, as in the single subproduct choice.
     */
    private List<BaseProduct> getSubproducts() {
        // Each object in subproduct_list may hold several entries, and every entry value is read
        // as a product key whatever its name. Example: [{"a": K1}, {"b": K2}, {"c": K3}] with no
        // stored product for K2 yields [P1, P3], so row 1 stands for P3.
        if (subproducts == null) {
            subproducts = new ArrayList<>();
            JsonElement list = getFieldDefinition().getContent().get("subproduct_list");
            if (!GsonHolder.isJsonEmpty(list) && list.isJsonArray()) {
                for (JsonElement subprod : list.getAsJsonArray()) {
                    for (Map.Entry<String, JsonElement> entry : subprod.getAsJsonObject().entrySet()) {
                        ProductKey id = GsonHolder.getGson().fromJson(entry.getValue(), ProductKey.class);
                        BaseProduct product = ProductTable.findByIdentifierWithContext(getContext(), id);
                        if (product != null) {
                            subproducts.add(product);
                        }
                    }
                }
            }
        }
        return subproducts;
    }

    @Override
    public AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
        List<BaseProduct> products = getSubproducts();
        String[] names = new String[products.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = products.get(i).getTicketName();
        }
        // Rebuilt from the stored value on every build, so changes to checked that were not taken
        // over are dropped when the dialog is made again.
        checked = selectionOf(getValue());
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.dialog_set, this);
        builder.setNegativeButton(R.string.dialog_cancel, this);
        return builder;
    }

    @Override
    public void showDialog() {
        // The dialog is made anew each time, so it shows the current selection.
        resetDialog();
        super.showDialog();
    }

    /**
     * @return the checked subproducts of the dialog as value, null when none is checked
     */
    @Override
    public String getDialogValue() {
        List<BaseProduct> products = getSubproducts();
        JsonArray array = new JsonArray();
        // The loop stops at the shorter of checked and the product list, and does not run at all
        // before a dialog was built. Example: checked [true, false, true] over [P1, P2, P3] gives
        // [{"identifier": K1}, {"identifier": K3}].
        for (int i = 0; checked != null && i < checked.length && i < products.size(); i++) {
            if (checked[i]) {
                JsonObject object = new JsonObject();
                object.add("identifier", GsonHolder.getGson().toJsonTree(products.get(i).getProductKey()));
                array.add(object);
            }
        }
        // An empty choice becomes null rather than "[]".
        return array.size() > 0 ? array.toString() : null;
    }

    @Override
    public void addToJson(JsonObject json, boolean isModelRequest, boolean allFieldsWanted) {
        // A value that is null or not a JSON array adds nothing to the request, so the field is
        // left out.
        JsonArray array = parse(getValue());
        if (array != null) {
            addField(json, array);
        }
    }

    @Override
    protected void updateHolder(FieldView holder, String value, int state) {
        // 1: the names of the chosen subproducts are shown instead of the JSON value
        if (state == 1 && value != null) {
            List<String> names = new ArrayList<>();
            // Stored identifiers with no matching product are dropped here, so only known
            // subproducts are named, joined as "P1, P3".
            boolean[] selection = selectionOf(value);
            for (int i = 0; i < selection.length; i++) {
                if (selection[i]) {
                    names.add(getSubproducts().get(i).getTicketName());
                }
            }
            value = TextUtils.join(", ", names);
        }
        super.updateHolder(holder, value, state);
    }

    /**
     * @return for each subproduct whether the value holds its identifier
     */
    private boolean[] selectionOf(String value) {
        List<BaseProduct> products = getSubproducts();
        boolean[] selection = new boolean[products.size()];
        JsonArray array = parse(value);
        if (array != null) {
            for (JsonElement element : array) {
                // Elements that are not objects, and those whose identifier counts as empty for
                // GsonHolder.isJsonEmpty, are skipped.
                JsonElement identifier = element.isJsonObject() ? element.getAsJsonObject().get("identifier") : null;
                if (GsonHolder.isJsonEmpty(identifier)) {
                    continue;
                }
                ProductKey key = GsonHolder.getGson().fromJson(identifier, ProductKey.class);
                for (int i = 0; i < products.size(); i++) {
                    // Keys are compared by their string form, and every product with an equal key
                    // is marked, so an identifier listed twice changes nothing.
                    if (String.valueOf(products.get(i).getProductKey()).equals(String.valueOf(key))) {
                        selection[i] = true;
                    }
                }
            }
        }
        return selection;
    }

    private static JsonArray parse(String value) {
        // Null, valid JSON that is not an array, and unparsable text all give null; only
        // unparsable text is logged.
        if (value == null) {
            return null;
        }
        try {
            JsonElement element = new JsonParser().parse(value);
            return element.isJsonArray() ? element.getAsJsonArray() : null;
        } catch (JsonParseException ex) {
            LogCat.w("MultipleSubProductField", "parse: not a JSON array: " + value);
            return null;
        }
    }
}
