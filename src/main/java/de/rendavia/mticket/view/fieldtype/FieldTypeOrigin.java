/*
 * Every path returns a hidden field. The checks only log a null model, or a name other than
 * "origin", before doing so.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.ViewType;

public final class FieldTypeOrigin extends FieldTypeFactory {

  public FieldTypeOrigin(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    if (model == null) {
      LogCat.e("FieldTypeOrigin", "createViewType model = null");
      return new HiddenField(getView());
    }
    // The constant-first equals keeps a null name from throwing; such a name is just logged and
    // hidden.
    if (!"origin".equals(model.getName())) {
      LogCat.e("FieldTypeOrigin", "createViewType unkown name \"" + model.getName()
          + "\" for type \"origin\"");
      return new HiddenField(getView());
    }
    return new HiddenField(getView());
  }

}
