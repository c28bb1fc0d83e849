/*
 * Chooses between single- and multiple-selection sub-product views from the content's
 * "selection_mode". Any other mode is logged and hidden.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.MultipleSubProductField;
import de.rendavia.mticket.view.field.ViewType;
import de.rendavia.mticket.view.field.SubproductChoiceViewType;

public final class FieldTypeSubProduct extends FieldTypeFactory {

  public FieldTypeSubProduct(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    // Unlike the type-based factories, there is no has() check here, so the content is expected to
    // contain "selection_mode".
    String selectionMode = model.getContent().get("selection_mode").getAsString();
    // Mode strings are matched exactly, so "Single" ends in the hidden field.
    if ("single".equals(selectionMode)) {
      return new SubproductChoiceViewType(getView());
    } else if ("multiple".equals(selectionMode)) {
      return new MultipleSubProductField(getView());
    } else {
      LogCat.e("FieldTypeSubProduct", "createViewType: invalid view type: " + selectionMode);
      return new HiddenField(getView());
    }
  }

}
