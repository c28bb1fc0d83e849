/*
 * Text field for one voucher code that opens the voucher fragment when tapped. Its code is sent in
 * a JSON array under the field's request block, to which each voucher field adds its own entry.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

public final class VoucherCodeField extends ViewType
{
    public VoucherCodeField(final LayoutFieldView field)
    {
        super(field);
    }

    @Override
    protected FieldView createHolder(final LayoutInflater inflater, final FormField formField)
    {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false);
        final TextInputFieldView holder = new TextInputFieldView(layout);
        holder.setLabelText(formField.getLabel());
        return holder;
    }

    @Override
    public void addToJson(JsonObject json, boolean addEmpty, boolean addInvalid)
    {
        // An empty or null code writes nothing, whatever addEmpty or addInvalid say.
        if (getValue() != null && getValue().length() > 0)
        {
            String block = getFieldDefinition().getRequestBlock();
            // The array is shared: the first voucher field creates it, later ones append, e.g.
            // codes A and B give [{"code":"A"},{"code":"B"}].
            JsonArray existingVouchers = (JsonArray) json.get(block);
            if (existingVouchers == null)
            {
                existingVouchers = new JsonArray();
                json.add(block, existingVouchers);
            }

            JsonObject data = new JsonObject();
            data.addProperty("code", getValue());
            existingVouchers.add(data);
        }
    }

    @Override
    public void bindHolder(final FieldView holder)
    {
        // clear the current focus before the voucher fragment is shown
        View focusedView = getFieldView().getBlock().getActivity().getActivity().getCurrentFocus();
        if(focusedView != null)
        {
            focusedView.clearFocus();
        }

        final ProductVoucherFragment fragment = new ProductVoucherFragment();
        fragment.initArguments().putString("origin", "direct");
        // Request code 10 tags the result that the block's activity receives from the voucher
        // fragment.
        fragment.setTargetFragment(getFieldView().getBlock().getActivity(), 10);
        getFieldView().getBlock().getActivity().getEosFragmentManager().addFragment(fragment, "ProductVoucherFragment");
    }
}
