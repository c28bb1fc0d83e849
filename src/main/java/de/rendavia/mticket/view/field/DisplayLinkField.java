/*
 * Turns a display field into a link. bindGraphic underlines the whole label, and bindHolder opens
 * a ViewInformationFragment for the url in the field content through the hosting TickeosActivity's
 * fragment manager.
 */
package de.rendavia.mticket.view.field;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;

public final class DisplayLinkField extends DisplayTextField {

    public DisplayLinkField(LayoutFieldView view) {
        super(view);
        this.setEnabledState(true);
    }

    @Override
    protected final void bindGraphic(FieldView holder, FormField fieldModel) {
        // A null or empty label sets no label text and leaves hasGraphic unchanged.
        if (fieldModel.getLabel() != null && fieldModel.getLabel().length() > 0) {
            SpannableString content = new SpannableString(fieldModel.getLabel());
            // The span runs from 0 to the label length, so every character is underlined.
            content.setSpan(new UnderlineSpan(), 0, fieldModel.getLabel().length(), 0);
            holder.setLabelText(content);
            hasGraphic = true;
        }
    }

    @Override
    protected final void bindHolder(FieldView viewHolder) {
        // Without a url key nothing opens and only an error is logged.
        if (getFieldView().getModel().getContent().has("url")) {
            String url = getFieldDefinition().getContent().get("url").getAsString();

            ViewInformationFragment frag = new ViewInformationFragment(url, "", (byte) 0);
            Context context = this.getContext();
            // The fragment can only be added through a TickeosActivity, so any other context
            // throws IllegalStateException.
            if (context instanceof TickeosActivity) {
                TickeosActivity activity = (TickeosActivity) context;
                activity.getEosFragmentManager().addFragment(frag, "BaseWebFragment");
            } else {
                throw new IllegalStateException("invalid context");
            }
        } else {
            LogCat.e("ViewTypeDisplayLink", "Content does not contain required key \"url\"");
        }
    }

}
