/*
 * Chooses the view type for a basic form field from the "type" string in its content. A missing or
 * unrecognized type gives a hidden field. It reuses the FieldTypeStandard constructor but replaces
 * that class's whole type mapping with its own.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.CheckboxField;
import de.rendavia.mticket.view.field.CheckboxViewType;
import de.rendavia.mticket.view.field.SingleChoiceViewType;
import de.rendavia.mticket.view.field.DateSliderDialog;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.TrimmedTextInputField;
import de.rendavia.mticket.view.field.NumberInputField;
import de.rendavia.mticket.view.field.TextInputField;
import de.rendavia.mticket.view.field.ViewType;
import de.rendavia.mticket.backend.BackendManager;

public final class FieldTypeBasic extends FieldTypeStandard {

  public FieldTypeBasic(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    String type;
    if (model.getContent().has("type")) {
      type = model.getContent().get("type").getAsString();
    } else {
      // Content without a type is hidden here, so the parent lookup is never reached.
      return new HiddenField(getView());
    }
    // Matching is exact and case-sensitive, so "Text" falls through to the hidden field.
    if (type.equals("text")) {
      return new TextInputField(getView());
    } else if (type.equals("date")) {
      // Unlike FieldTypeStandard, which maps "date" to a number-based date field, dates here use
      // the slider dialog.
      return new DateSliderDialog(getView());
    } else if (type.equals("choice")) {
      return new SingleChoiceViewType(getView());
    } else if (type.equals("number")) {
      return new NumberInputField(getView());
    } else if (type.equals("checkbox")) {
      // The active backend decides between a switch-style CheckboxField and the plain checkbox
      // view.
      if (BackendManager.getActiveBackend().hasDisplaySwitchesInsteadOfCheckboxes()) {
        return new CheckboxField(getView());
      }
      return new CheckboxViewType(getView());
    } else if (type.equals("iban")) {
      return new TrimmedTextInputField(getView());
    } else {
      return new HiddenField(getView());
    }
  }

}
