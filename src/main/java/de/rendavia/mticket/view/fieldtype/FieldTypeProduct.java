/*
 * Picks the view type for product form fields by the field's name, not by a content type. All
 * date-like names share one date view, and all location-like names share one location view. A few
 * names branch on the hosting session or the active backend. Unknown names and "product" itself
 * are hidden.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.seasonticketmanagement.StorableProductFragment;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.CheckboxField;
import de.rendavia.mticket.view.field.CheckboxViewType;
import de.rendavia.mticket.view.field.DialogCheckboxViewType;
import de.rendavia.mticket.view.field.HiddenField;
import de.rendavia.mticket.view.field.InstantDateFieldView;
import de.rendavia.mticket.view.field.RangeChoiceViewType;
import de.rendavia.mticket.view.field.SingleChoiceViewType;
import de.rendavia.mticket.view.field.TextInputField;
import de.rendavia.mticket.view.field.TicketUserField;
import de.rendavia.mticket.view.field.VoucherCodeField;
import de.rendavia.mticket.view.field.ViewType;
import de.rendavia.mticket.view.field.ViewTypeLocation;
import de.rendavia.mticket.view.field.ZoneField;

public final class FieldTypeProduct extends FieldTypeFactory {

  public FieldTypeProduct(LayoutFieldView view) {
    super(view);
  }

  @Override
  public ViewType createViewType(FormField model) {
    String name = model.getName();
    // The product field is hidden explicitly; the result is the same as in the final else branch.
    if ("product".equals(name)) {
      return new HiddenField(getView());
    } else if ("re_buy_validity_begin".equals(name)
        || "validation_date".equals(name)
        || "validation_end_date".equals(name)
        || "product_return_date".equals(name)
        || "product_valid_from_date".equals(name)) {
      return new InstantDateFieldView(getView());
    } else if ("personalization_switch".equals(name)) {
      // A storable product session always gets the dialog checkbox, even when the backend supports
      // user profiles. Other sessions check the backend and fall back to the same dialog checkbox
      // when profiles are unsupported.
      if (getView().getSession() instanceof StorableProductFragment) {
        return new DialogCheckboxViewType(getView());
      } else if (BackendManager.getActiveBackend().hasProductUserProfiles()) {
        return new TicketUserField(getView());
      } else {
        return new DialogCheckboxViewType(getView());
      }
    } else if ("zones".equals(name)) {
      return new ZoneField(getView());
    } else if ("location".equals(name) || "via".equals(name)
        || "destination".equals(name)) {
      return new ViewTypeLocation(getView());
    } else if ("quantity".equals(name)
        || "person_number".equals(name)) {
      return new RangeChoiceViewType(getView());
    } else if ("payment_choice".equals(name)) {
      return new SingleChoiceViewType(getView());
    } else if ("voucher".equals(name)) {
      return new VoucherCodeField(getView());
    } else if ("email_reminder".equals(name)) {
      // The backend makes the same switch-versus-checkbox choice as in the other factories.
      if (BackendManager.getActiveBackend().hasDisplaySwitchesInsteadOfCheckboxes()) {
        return new CheckboxField(getView());
      }
      return new CheckboxViewType(getView());
    } else if ("season_ticket_name".equals(name)) {
      return new TextInputField(getView());
    } else {
      return new HiddenField(getView());
    }
  }

}
