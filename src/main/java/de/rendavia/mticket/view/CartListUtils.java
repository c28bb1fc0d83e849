/*
 * Static helpers that take the layout blocks shown for a cart and splice in extra blocks. Payment
 * fee blocks are added after blocks with a "total" field, and a prefill-customer-data checkbox
 * block is added after a block with customer fields. Each helper returns the same list object when
 * nothing applies and a new list otherwise, so the input list is never modified.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.model.payment.PaymentFee;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public final class CartListUtils {

    /**
     * With a fee that has layout blocks, the fee's blocks follow every cart block containing a
     * field named "total", so two such blocks each get a copy. With no fee, or a fee without
     * layout blocks, the input list is returned as is.
     */
    public static List<LayoutForm> insertExtraLines(List<LayoutForm> cartItems, PaymentFee paymentFee) {
        if (paymentFee != null && paymentFee.hasLayoutBlocks()) {
            final List<LayoutForm> combinedMetaInfo = new ArrayList<>(cartItems.size() + paymentFee.getLayoutBlocks().size());
            FormField f;
            for (LayoutForm c : cartItems) {
                f = c.findFieldByName("total");
                combinedMetaInfo.add(c);
                if (f != null) {
                    combinedMetaInfo.addAll(paymentFee.getBlocks());
                }
            }
            return combinedMetaInfo;
        }
        return cartItems;
    }

    public static List<LayoutForm> addUnregisteredCustomerField(Context context, List<LayoutForm> cartItems) {
        LayoutForm unregisteredCustomerBlock = null;
        // Scans every block and keeps the last one holding a field whose request block is
        // "customer". The checkbox block is inserted directly after that block, matched by
        // identity rather than equality.
        for (LayoutForm layoutForm : cartItems) {
            boolean unregisteredCustomerFieldExists = false;
            for(FormField field : layoutForm.getFields()){
                if ("customer".equals(field.getRequestBlock())) {
                    unregisteredCustomerFieldExists = true;
                    break;
                }
            }
            if (unregisteredCustomerFieldExists) {
                unregisteredCustomerBlock = layoutForm;
            }
        }

        if (unregisteredCustomerBlock != null) {
            List<LayoutForm> newCartItems = new ArrayList<>(cartItems.size() + 1);
            for (LayoutForm c : cartItems) {
                newCartItems.add(c);
                if (c == unregisteredCustomerBlock) {
                    final LayoutForm layoutForm = new LayoutForm();
                    final FormField field = new FormField();
                    field.setType("account_field");
                    final MobileShopPrefKey key = MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA;
                    // The preference key's string doubles as the field name, tying the checkbox to
                    // the stored setting.
                    field.setName(key.toString());
                    field.setLabel(context.getString(R.string.prefill_customer_data_at_unregistered_purchase_summary_title));
                    field.setDescription(context.getString(R.string.prefill_customer_data_at_unregistered_purchase_summary_description));
                    field.setRequestBlock("customer");
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("type", "checkbox");
                    // The checkbox starts from the boolean stored under the same preference key,
                    // with false as the default.
                    jsonObject.addProperty("checked", SharedPrefStore.loadBoolean(context, key, false));
                    jsonObject.addProperty("default", "");
                    field.setContent(jsonObject);
                    final List<FormField> fields = new ArrayList<>();
                    fields.add(field);
                    layoutForm.setFields(fields);
                    newCartItems.add(layoutForm);
                }
            }
            cartItems = newCartItems;
        }
        return cartItems;
    }
}
