package de.rendavia.mticket.view.field;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.CheckBoxFieldView;
import de.tickeos.mobile.android.R;

/**
 * This type represents a checkbox used as a consent. Its label is taken from the HTML label,
 * a link built from the {@code url} content or the plain label.
 */
public final class ConsentCheckboxViewType extends CheckboxViewType {

    /**
     * @param model see constructor {@link CheckboxViewType#CheckboxViewType(LayoutFieldView)}
     */
    public ConsentCheckboxViewType(LayoutFieldView model) {
        super(model);
    }

    @Override
    protected final CheckBoxFieldView createHolder(LayoutInflater inflater, FormField model) {
        // Replaces the plain label set by the base holder with HTML text.
        CheckBoxFieldView holder = super.createHolder(inflater, model);

        StringBuilder label = new StringBuilder();

        if (model.hasLabelHtml()) {
            label.append(model.getLabelHtml());
        } else if (model.getContent().has("url")) {
            String url = model.getContent().get("url").getAsString();
            // The url is inserted as is into the anchor, wrapping the plain label.
            label.append("<a href=\"").append(url).append("\">").append(model.getLabel()).append("</a>");
        } else {
            label.append(model.getLabel());
        }

        // Assumes the field context is a TickeosActivity; another context would fail the cast.
        holder.setLabelText(HtmlTextFormatter.fromHtmlWithLinks((TickeosActivity) getContext(), label.toString()));
        // Link movement is required for links in the label to be clickable.
        holder.getLabel().setMovementMethod(LinkMovementMethod.getInstance());
        holder.getLabel().setLinkTextColor(ViewUtils
                .getThemeColor(getContext(),
                        R.attr.tickeos_text_color_customer_consent_link));

        return holder;
    }
}
