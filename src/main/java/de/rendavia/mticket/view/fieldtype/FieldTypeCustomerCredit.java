/*
 * Shows a customer credit view only when the content's "type" is "customer_credit"; everything
 * else becomes a hidden field.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.CustomerCreditFieldView;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.ViewType;

public final class FieldTypeCustomerCredit extends FieldTypeFactory {

  public FieldTypeCustomerCredit(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    // Starts empty, so a missing key is logged and then falls to the hidden field, because no case
    // matches "".
    String type = "";
    if (model.getContent().has("type")) {
      type = model.getContent().get("type").getAsString();
    } else {
      LogCat.e("FieldTypeCustomerCredit", "Content does not contain required key \"type\"");
    }
    if ("customer_credit".equals(type)) {
      return new CustomerCreditFieldView(getView());
    } else {
      return new HiddenField(getView());
    }
  }

}
