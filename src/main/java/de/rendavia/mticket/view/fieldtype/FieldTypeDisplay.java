/*
 * Maps read-only display content types to their view types by the content's "type" string and
 * hides anything else. The types covered are text, link, headline, summary entries and image.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.DisplayHeadlineField;
import de.rendavia.mticket.view.field.ImageViewType;
import de.rendavia.mticket.view.field.DisplayLinkField;
import de.rendavia.mticket.view.field.DisplayTextField;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.SummaryField;
import de.rendavia.mticket.view.field.ViewType;

public final class FieldTypeDisplay extends FieldTypeFactory {

  public FieldTypeDisplay(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    // The empty default means a missing "type" is logged and ends in the hidden-field branch,
    // since no case matches "".
    String type = "";
    if (model.getContent().has("type")) {
      type = model.getContent().get("type").getAsString();
    } else {
      LogCat.e("FieldTypeDisplay", "Content does not contain required key \"type\"");
    }
    if ("display_text".equals(type)) {
      return new DisplayTextField(getView());
    } else if ("display_link".equals(type)) {
      return new DisplayLinkField(getView());
    } else if ("display_headline".equals(type)) {
      return new DisplayHeadlineField(getView());
    } else if ("summary_item".equals(type)
        || "payment_fee".equals(type)) {
      return new SummaryField(getView());
    } else if ("image".equals(type)) {
      return new ImageViewType(getView());
    } else {
      return new HiddenField(getView());
    }
  }

}
