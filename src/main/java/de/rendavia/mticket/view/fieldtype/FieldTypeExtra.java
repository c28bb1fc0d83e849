/*
 * Always produces a cart product field, whatever the form field's name or content, because the
 * model is ignored.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.CartProductField;
import de.rendavia.mticket.view.field.ViewType;

public final class FieldTypeExtra extends FieldTypeFactory {

  public FieldTypeExtra(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    return new CartProductField(getView());
  }

}
