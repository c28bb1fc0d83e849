/*
 * Within a type, extra content keys ("ticket_role", "url") and the label's HTML flag refine the
 * result. The active backend decides between switch and checkbox styles. Subclasses such as
 * FieldTypeBasic override createViewType wholesale.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.gson.JsonElement;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.SingleChoiceViewType;
import de.rendavia.mticket.view.field.CheckboxField;
import de.rendavia.mticket.view.field.CheckboxViewType;
import de.rendavia.mticket.view.field.ConsentCheckboxViewType;
import de.rendavia.mticket.view.field.ConsentField;
import de.rendavia.mticket.view.field.SemesterFilterChoiceViewType;
import de.rendavia.mticket.view.field.DateNumberField;
import de.rendavia.mticket.view.field.DisplayIconField;
import de.rendavia.mticket.view.field.FillContactField;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.RangeChoiceViewType;
import de.rendavia.mticket.view.field.PasswordField;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rendavia.mticket.view.field.TextInputField;
import de.rendavia.mticket.view.field.ViewType;

/**
 * Standard implementation for form fields: maps the "type" value of the field content to a view
 * type, falling back to a hidden field for unknown types.
 */
public class FieldTypeStandard extends FieldTypeFactory {


  /**
   * Public and non-final, unlike the sibling factories, so other factories can extend it.
   */
  public FieldTypeStandard(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    // Content without a type key reaches the null branch and is shown as a hidden field.
    String type = model.getContent().has("type")
        ? model.getContent().get("type").getAsString() : null;
    if (type == null) {
      return new HiddenField(getView());
    } else if (type.equals("text")) {
      return new TextInputField(getView());
    } else if (type.equals("date")) {
      return new DateNumberField(getView());
    } else if ((type.equals("choice") || type.equals("multichoice"))) {
      JsonElement ticketRole = model.getContent().get("ticket_role");
      // Only a non-empty role equal to "customer_university" selects the semester filter;
      // otherwise the plain single choice is used.
      if (!GsonHolder.isJsonEmpty(ticketRole)
          && "customer_university".equals(ticketRole.getAsString())) {
        return new SemesterFilterChoiceViewType(getView());
      }
      return new SingleChoiceViewType(getView());
    } else if (type.equals("number")) {
      return new RangeChoiceViewType(getView());
    } else if (type.equals("checkbox_url")) {
      if (BackendManager.getActiveBackend().hasDisplaySwitchesInsteadOfCheckboxes()) {
        return new ConsentField(getView());
      } else {
        return new ConsentCheckboxViewType(getView());
      }
    } else if (type.equals("checkbox")) {
      // A plain checkbox becomes a consent view when its content has a "url" or its label carries
      // HTML. Otherwise it falls through to the ordinary checkbox choice below.
      if (model.getContent().has("url") || model.hasLabelHtml()) {
        if (BackendManager.getActiveBackend().hasDisplaySwitchesInsteadOfCheckboxes()) {
          return new ConsentField(getView());
        } else {
          return new ConsentCheckboxViewType(getView());
        }
      }
      if (BackendManager.getActiveBackend().hasDisplaySwitchesInsteadOfCheckboxes()) {
        return new CheckboxField(getView());
      }
      return new CheckboxViewType(getView());
    } else if (type.equals("password")) {
      return new PasswordField(getView());
    } else if (type.equals("_android_profileimage")) {
      return new ProfileImageField(getView());
    } else if (type.equals("photo")) {
      return new ProfileImageField(getView());
    } else if (type.equals("display_icon")) {
      return new DisplayIconField(getView());
    } else if (type.equals("fill_with_contact_data")) {
      return new FillContactField(getView());
    }

    // Reached for any non-null type not matched above, such as an empty string.
    return new HiddenField(getView());
  }
}
