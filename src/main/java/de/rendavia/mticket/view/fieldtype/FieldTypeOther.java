/*
 * Always yields a cart voucher field and ignores the model entirely.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.CartVoucherField;
import de.rendavia.mticket.view.field.ViewType;

public final class FieldTypeOther extends FieldTypeFactory {

  public FieldTypeOther(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    return new CartVoucherField(getView());
  }

}
