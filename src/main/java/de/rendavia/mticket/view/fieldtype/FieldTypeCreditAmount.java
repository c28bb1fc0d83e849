/*
 * Shows a field only when its name is exactly "credit_amount", using the default field view. Any
 * other name, including null, gives a hidden field.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.DefaultFieldView;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.ViewType;

public final class FieldTypeCreditAmount extends FieldTypeFactory {

  public FieldTypeCreditAmount(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    if ("credit_amount".equals(model.getName())) {
      return new DefaultFieldView(getView());
    } else {
      return new HiddenField(getView());
    }
  }

}
