/*
 * Extends the checkbox field with a label that may contain links. After the base holder is built,
 * the label is rebuilt as HTML. It uses label_html when present; otherwise the plain label wrapped
 * in an anchor to the content's "url"; otherwise the plain label alone. The text is turned into
 * clickable links, colored with the theme's consent link color.
 */
package de.rendavia.mticket.view.field;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.SwitchFieldView;
import de.tickeos.mobile.android.R;

public final class ConsentField extends CheckboxField {

    public ConsentField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected final SwitchFieldView createHolder(LayoutInflater inflater, FormField field) {
        // The base holder has already set the plain label and any "checked" default; only the
        // label text is replaced below.
        SwitchFieldView checkbox = super.createHolder(inflater, field);

        StringBuilder sb = new StringBuilder();
        if (field.hasLabelHtml()) {
            // use label_html
            sb.append(field.getLabelHtml());
        } else {
            // fallback to label and url if there is no label_html
            if (field.getContent().has("url")) {
                String url = field.getContent().get("url").getAsString();
                // For example, url "x" and label "Terms" produce <a href="x">Terms</a>.
                sb.append("<a href=\"").append(url).append("\">")
                        .append(field.getLabel())
                        .append("</a>");
            } else {
                sb.append(field.getLabel());
            }
        }

        // used to make text view links clickable
        checkbox.setLabelText(HtmlTextFormatter.fromHtmlWithLinks((TickeosActivity)getContext(), sb.toString()));
        // LinkMovementMethod makes the link spans respond to taps; without it they would only be
        // styled.
        checkbox.getLabel().setMovementMethod(LinkMovementMethod.getInstance());
        checkbox.getLabel().setLinkTextColor(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_customer_consent_link));

        return checkbox;
    }
}
