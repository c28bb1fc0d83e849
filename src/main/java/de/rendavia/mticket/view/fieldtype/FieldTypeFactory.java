/*
 * Base for the field-type factories. The constructor stores the layout view and then asks the
 * subclass for its view type. That view type is kept, unchanged, for the factory's lifetime.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.ViewType;

public abstract class FieldTypeFactory {

  private final ViewType viewType;
  private LayoutFieldView view;

  FieldTypeFactory(LayoutFieldView view) {
    // Must come before createViewType, because subclass implementations call getView() while they
    // are being constructed.
    this.view = view;
    viewType = createViewType(view.getModel());
  }

  public final LayoutFieldView getView() {
    return view;
  }

  public final ViewType getViewType() {
    return viewType;
  }

  public abstract ViewType createViewType(FormField model);

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

}
