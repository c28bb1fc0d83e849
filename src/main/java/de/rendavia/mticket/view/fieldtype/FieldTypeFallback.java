/*
 * Every model gets a hidden field view, whatever its name or content.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.ViewType;

public final class FieldTypeFallback extends FieldTypeFactory {

  public FieldTypeFallback(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    return new HiddenField(getView());
  }

}
