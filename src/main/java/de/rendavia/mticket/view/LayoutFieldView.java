/*
 * Builds one form row from a FormField. It reads the field's JSON content to decide whether the
 * field is required and whether an empty value is allowed. It then picks a FieldTypeFactory by the
 * field's type string and adds that factory's view, if there is one, as its single child.
 * Listeners registered here are also passed on to the field handler of composite view types, and
 * notifyListeners reports changes to them. The owning LayoutBlockView decides whether
 * personalization fields are locked by an inactive subproduct field.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.behavior.TConnectRevokeBehavior;
import de.rendavia.mticket.view.field.ViewHolderSource;
import de.rendavia.mticket.view.field.ViewListener;
import de.rendavia.mticket.view.field.ViewType;
import de.rendavia.mticket.view.fieldtype.FieldTypeBasic;
import de.rendavia.mticket.view.fieldtype.FieldTypeCreditAmount;
import de.rendavia.mticket.view.fieldtype.FieldTypeCustomerCredit;
import de.rendavia.mticket.view.fieldtype.FieldTypeDisplay;
import de.rendavia.mticket.view.fieldtype.FieldTypeExtra;
import de.rendavia.mticket.view.fieldtype.FieldTypeFactory;
import de.rendavia.mticket.view.fieldtype.FieldTypeFallback;
import de.rendavia.mticket.view.fieldtype.FieldTypeOrigin;
import de.rendavia.mticket.view.fieldtype.FieldTypeOther;
import de.rendavia.mticket.view.fieldtype.FieldTypeProduct;
import de.rendavia.mticket.view.fieldtype.FieldTypeStandard;
import de.rendavia.mticket.view.fieldtype.FieldTypeSubProduct;
import de.tickeos.mobile.android.R;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public final class LayoutFieldView extends LinearLayout {

	public interface FieldListener {

		void onFieldChanged(final LayoutFieldView field);
	}

	public interface ValueListener {

		void onSubproductChanged(BaseProduct subproduct);
	}

	private final BaseFragment session;

	/**
	 * Being a set, adding the same listener twice registers it once. Iteration in notifyListeners
	 * walks a snapshot, so a listener added during a callback is not called in that round.
	 */
	private CopyOnWriteArraySet<FieldListener> listeners = new CopyOnWriteArraySet<>();

	private FieldTypeFactory factory;

	private ViewType viewType;

	private LayoutBlockView block;

	private FormField model;

	/**
	 * Recomputed from the model content by updateRequired; markRequired can force it to true until
	 * the next refreshRequired.
	 */
	private boolean required;

	private boolean emptyValueAllowed;

	/**
	 * Stays false when the factory yields no view type, since the constructor then skips both
	 * assignments.
	 */
	private boolean hasView;

	/**
	 * @param context Context
	 * @param session Session
	 * @param model {@link FormField}
	 * @param block {@link LayoutBlockView}
	 */
	public LayoutFieldView(final Context context, BaseFragment session, FormField model, LayoutBlockView block) {
		super(context);
		Objects.requireNonNull(context, "context == null");
		Objects.requireNonNull(model, "model == null");
		Objects.requireNonNull(block, "block == null");

		this.session = session;

		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);

		this.model = model;
		LogCat.v("LayoutFieldView", "------------");
		LogCat.v("LayoutFieldView", "Name: " + this.model.getName() + "  Label: " + this.model.getLabel() + "  Type: " + this.model.getType() + "  Content: " + this.model.getContent().toString());

		updateRequired();

		// The flag is true only when the element's string form equals "true" ignoring case, as
		// Boolean.valueOf parses it; a missing key or any other form gives false.
		JsonElement emptyValue = this.model.getContent().get("empty_value");
		if (emptyValue != null) {
			emptyValueAllowed = Boolean.valueOf(emptyValue.toString());
		} else {
			emptyValueAllowed = false;
		}
		this.block = block;

		String type = this.model.getType();
		// setupTypes always returns a factory, falling back for null or unknown types, so viewType
		// below comes from a non-null factory but may itself be null.
		this.factory = setupTypes(type);
		this.viewType = factory.getViewType();
		// The revoke behavior is attached only for the authorized connect-client type, and only
		// when its view type accepts a behavior.
		if (viewType instanceof ViewListener && "tickeos_connect_client_authorized".equals(type)) {
			((ViewListener) viewType).setBehavior(new TConnectRevokeBehavior());
		}

		if (viewType != null) {
			View view = viewType.getView();
			if (view != null) {
				hasView = true;
				addView(view);

				// show the divider contained in the field's view
				View divider = view.findViewById(R.id.tickeos_layout_field_divider);
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
			} else {
				hasView = false;
			}
		}

		LogCat.v("LayoutFieldView", "LayoutFieldView: fieldType=" + factory + " " + "viewType=" + viewType);
	}

	/**
	 * An explicit "required" value wins: "false" or "no" in any case gives false, and anything
	 * else, such as "yes" or "1", gives true. Without that key, the field is required when its
	 * type is "fixed" and its name is not "product", when its type is "payment_property", or when
	 * the content carries error_code "required". For example, type "fixed" with name "zones" and
	 * no "required" key is required.
	 */
	private void updateRequired() {
		JsonObject content = model.getContent();
		if (content.has("required")) {
			String requiredString = content.get("required").getAsString().toLowerCase(Locale.ENGLISH);
			if (requiredString.equals("false") || requiredString.equals("no")) {
				required = false;
			} else {
				required = true;
			}
		} else {
			required = (model.getType() != null && ((model.getType().equals("fixed") && !model.getName().equals("product")) || model.getType().equals("payment_property")))
					|| (content.has("error_code") && (content.get("error_code").getAsString().equals("required")));
		}
	}

	/**
	 * Besides the local set, the listener is forwarded to the field handler of a composite view
	 * type, so changes in nested fields reach the same listener.
	 */
	public final void addListener(final FieldListener listener) {
		listeners.add(listener);
		if (viewType instanceof ViewHolderSource) {
			FieldHandler fieldHandler = ((ViewHolderSource) viewType).getFieldHandler();
			if (fieldHandler != null) {
				fieldHandler.addListener(listener);
			}
		}
	}

	/**
	 * Returns the live set, not a copy, so changes made through it affect later notifications.
	 */
	public final Collection<FieldListener> getListeners() {
		return listeners;
	}

	public final void notifyListeners() {
		if (listeners != null) {
			for (FieldListener listener : listeners) {
				listener.onFieldChanged(this);
			}
		}
	}

	/**
	 * Only fields of the "personalization" request block can be locked, and only when their block
	 * has a subproduct field that is not active; every other case returns false.
	 */
	public final boolean isPersonalizationLocked() {
		boolean lockPersonalizations = true;
		if (!"personalization".equals(model.getRequestBlock())) {
			// not relevant
			lockPersonalizations = false;
		} else {
			if (block.getSubproductField() == null) {
				// not relevant
				lockPersonalizations = false;
			} else if (block.getSubproductField().isActive()) {
				// not locked
				lockPersonalizations = false;
			} // else: locked
		}
		return lockPersonalizations;
	}

	public final boolean isRequired() {
		return required;
	}

	/**
	 * Forces the flag on; a later refreshRequired recomputes it from the content and may clear it
	 * again.
	 */
	public final void markRequired() {
		required = true;
	}

	public final void refreshRequired() {
		updateRequired();
	}

	public final boolean isEmptyValueAllowed() {
		return emptyValueAllowed;
	}

	public final boolean hasView() {
		return hasView;
	}

	public final FormField getModel() {
		return model;
	}

	public final LayoutBlockView getBlock() {
		return block;
	}

	public final FieldTypeFactory getFieldType() {
		return factory;
	}

	public final ViewType getViewType() {
		return viewType;
	}

	public final BaseFragment getSession() {
		return session;
	}

	@Override
	public final String toString() {
		return new StringBuilder(LayoutFieldView.class.getSimpleName()).append("{").append("viewType=").append(viewType).append(" fieldType=").append(factory).append("}").toString();
	}

	/**
	 * Maps the model's type string to a field-type factory. The connect-client, consent, account
	 * and personalization types and "customer" all share the standard type. A null or unrecognized
	 * type gets the fallback, so this never returns null.
	 */
	private FieldTypeFactory setupTypes(@Nullable String type) {
		FieldTypeFactory factory;

		if (type == null) {
			// row without type
			LogCat.w("LayoutFieldView", "setupTypes: type is null");
			factory = new FieldTypeFallback(this);

		} else if (type.equals("fixed")) {
			factory = new FieldTypeProduct(this);
		} else if (type.equals("subproduct")) {
			factory = new FieldTypeSubProduct(this);
		} else if (type.equals("personalization_property") || type.equals("customer_consent") || type.equals("account_field") || type.equals("tickeos_connect_client")
				|| type.equals("tickeos_connect_client_authorized")) {
			factory = new FieldTypeStandard(this);
		} else if (type.equals("payment_property")) {
			factory = new FieldTypeBasic(this);
		} else if (type.equals("display")) {
			factory = new FieldTypeDisplay(this);
		} else if (type.equals("customer_credit")) {
			factory = new FieldTypeCustomerCredit(this);
		} else if(type.equals("origin")) {
			factory = new FieldTypeOrigin(this);
		} else if(type.equals("product")) {
			factory = new FieldTypeExtra(this);
		} else if(type.equals("voucher")) {
			factory = new FieldTypeOther(this);

		} else if(type.equals("credit_amount")) {
			factory = new FieldTypeCreditAmount(this);
		} else if(type.equals("customer")) {
			// customer uses the standard field type
			factory = new FieldTypeStandard(this);
		} else {

			// unknown field type
			LogCat.w("LayoutFieldView", "setupTypes: no FieldType found for type: " + type);
			factory = new FieldTypeFallback(this);
		}
		return factory;
	}

	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		viewType.onActivityResult(requestCode, resultCode, data);
	}
}
