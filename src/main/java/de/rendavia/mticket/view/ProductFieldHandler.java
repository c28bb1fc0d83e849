package de.rendavia.mticket.view;

import android.content.Context;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ProductSummary;
import de.rendavia.mticket.model.messages.Callbacks.CredentialsFilter;
import de.rendavia.mticket.model.messages.Callbacks.ValueListener;
import de.rendavia.mticket.model.product.ProductContent;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.view.field.ViewType;
import de.rendavia.mticket.view.field.SubproductChoiceViewType;

import java.util.Collection;
import java.util.List;

/**
 * Field handler for multiple {@link LayoutFieldView} related to only one product.
 */
public final class ProductFieldHandler extends FieldHandler {

	/**
	 * Representing product identifier.
	 */
	private ProductKey product;

	/**
	 * Representing product ticket matching name.
	 */
	private String ticketMatchingName;

	/**
	 * Reset to {@code false} whenever subproducts are filled from JSON.
	 */
	private boolean subproductsAllowed = false;

	/**
	 * Creates a new field handler for a list of input form views.
	 *
	 * @param context Related context
	 * @param fieldViews List of converted {@link LayoutFieldView}
	 * @param product ProductContent
	 * @param listeners listeners that should be added to the fields
	 */
	public ProductFieldHandler(Context context, List<LayoutFieldView> fieldViews, ProductContent product, Collection<LayoutFieldView.FieldListener> listeners) {
		super(context, null, fieldViews);

		this.product = product.getProductKey();
		this.ticketMatchingName = product.getTicketMatchingName();

		if (listeners != null) {
			for (LayoutFieldView.FieldListener listener : listeners) {
				addListener(listener);
			}
		}

		prepareFields();
	}

	/**
	 * Creates a new field handler for a list of blocks.
	 * @param context Related context
	 * @param blocks list of {@link LayoutBlockView}
	 * @param product ProductContent
	 * @param listener Listener registered to the views.
	 */
	public ProductFieldHandler(Context context, List<LayoutBlockView> blocks, ProductContent product, final LayoutFieldView.FieldListener listener) {
		// Links the first subproduct zones view to the "zones" field so zone changes reach that
		// field; the break means only one subproduct is linked.
		super(context, blocks, (List<LayoutFieldView>) null);

		this.product = product.getProductKey();
		this.ticketMatchingName = product.getTicketMatchingName();
		for (String blockName : getSubproducts().keySet()) {
			LayoutFieldView subproduct = getSubproducts().get(blockName);
			ViewType viewType = subproduct.getViewType();
			if (viewType instanceof SubproductChoiceViewType && getFields().containsKey("zones")) {
				LayoutFieldView zonesField = getFields().get("zones");
				SubproductChoiceViewType zonesViewType = (SubproductChoiceViewType) viewType;
				zonesViewType.setValueListener((LayoutFieldView.ValueListener) zonesField.getViewType());
				break;
			}
		}

		// organize list: inputFields -> selectableFields
		List<ValueListener> inputFields = getInputFields();
		List<CredentialsFilter> selectableFields = getSelectableFields();
		// Every selectable field sees every input field, so each credentials filter can react to
		// all inputs.
		for (CredentialsFilter selectableField : selectableFields) {
			for (ValueListener inputField : inputFields) {
				selectableField.accept(inputField);
			}
		}

		if (listener != null) {
			addListener(listener);
		}

		// Runs last, after listeners are attached.
		prepareFields();

	}

	@Override
	public final void fillFields(JsonObject json) {
		// Subproducts are filled first in a separate pass and then removed, so the main pass does
		// not treat them again; the finally puts them back so the caller's JSON is unchanged, even
		// when filling throws.
		JsonElement subproducts = json.get("subproducts");
		if (subproducts != null) {
			if (subproducts.isJsonObject()) {
				subproductsAllowed = false;
				JsonObject subproductsJson = new JsonObject();
				subproductsJson.add("subproducts", subproducts);
				super.fillFields(subproductsJson);
				json.remove("subproducts");
			} else {
				LogCat.e("ProductFieldHandler", "expected json object but have " + subproducts);
				// Nulled so the finally block does not add back a value that was never removed.
				subproducts = null;
			}
		}
		try {
			super.fillFields(json);
		} finally {
			if (subproducts != null) {
				json.add("subproducts", subproducts);
			}
		}
	}

	public final boolean isSubproductsAllowed() {
		return subproductsAllowed;
	}

	@Override
	public final void writeFields(JsonObject json, boolean error, boolean forward) {
		// Identifier and matching name are added after the fields, so they replace any field
		// values with the same keys.
		super.writeFields(json, error, forward);

		json.add("identifier", GsonHolder.getGson().toJsonTree(product));
		json.add("ticket_matching_name", GsonHolder.getGson().toJsonTree(ticketMatchingName));
	}

	@Override
	public final ProductKey getProduct() {
		return product;
	}

	@Override
	public final ProductSummary toFormData(boolean accepted) {
		// If the name lookup fails, for example when the product is not in the database, the
		// summary is still returned without the name.
		ProductSummary result = super.toFormData(accepted);
		try {
			DatabaseProvider databaseProvider = DatabaseProvider.getInstance(context);
			ProductTable productTable = new ProductTable(databaseProvider);
			result.setProductName(productTable.findByIdentifier(product).getTicketName());
		} catch (Exception e) {
			LogCat.e("ProductFieldHandler", "buildSummaryResult: error resolving product name: " + e);
		}
		return result;
	}

	@Override
	public final boolean usesSubproducts() {
		return true;
	}
}
