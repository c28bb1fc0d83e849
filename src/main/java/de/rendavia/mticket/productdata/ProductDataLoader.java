/*
 * Turns every stored ticket into shop product data for buying it again, in two shapes.
 * createProductData keeps only tickets whose rebuy cart product is in the product table. It adds
 * that product's matching name plus tariff and comfort level names taken from the subproducts.
 * createSimpleProductData keeps every ticket with rebuy details and tags it with the identifier of
 * the first stored preset whose product and subproduct choices match. Both use loadTickets and
 * applyCommonFields for price, zones, quantity and locations.
 */
package de.rendavia.mticket.productdata;

import android.content.Context;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.TICKeosMobileShopProductData;
import de.rendavia.mticket.TICKeosMobileShopSimpleProductData;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.CartEntry;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.peer.product.ProductPresetTable;
import de.rendavia.mticket.peer.product.ProductTable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ProductDataLoader {

	/**
	 * Output follows the ticket table's order. Tickets without rebuy details, or whose product key
	 * is not in the product table, produce nothing.
	 */
	public static Collection<TICKeosMobileShopProductData> createProductData(Context context) {
		List<BaseTicketMeta> tickets = loadTickets(context);

		// at most one product data item per ticket
		List<TICKeosMobileShopProductData> productData = new ArrayList<TICKeosMobileShopProductData>(tickets.size());
		// One table object serves every lookup in the loop and in applyTariffAndComfort.
		ProductTable productTable = new ProductTable(DatabaseProvider.getInstance(context));

		for (BaseTicketMeta ticket : tickets) {
			ShopProductData data = new ShopProductData();

			CartProduct cartProduct = ticket.getRebuyNextAction().getDetails();
			if (cartProduct != null) {
				BaseProduct baseProduct = productTable.findByIdentifier(cartProduct.getProductKey());
				if (baseProduct != null) {

					data.setProductIdentifier(baseProduct.getTicketMatchingName());
					applyCommonFields(data, cartProduct, ticket);
					applyTariffAndComfort(data, cartProduct, productTable, baseProduct);

					productData.add(data);
				}
			}
		}

		return productData;
	}

	/**
	 * Each subproduct entry is keyed by a form field name and holds a cart product as JSON. The
	 * field of that name in the base product's layout gives the role: tariffLevel or tarifgruppe
	 * sets the tariff level, comfortLevel sets the comfort level, and any other role sets nothing.
	 * The value written is the subproduct's own matching name, so a later entry with the same role
	 * overwrites an earlier one.
	 */
	private static void applyTariffAndComfort(@NotNull ShopProductData data, @NotNull CartProduct cartProduct,
			@NotNull ProductTable productTable, @NotNull BaseProduct baseProduct) {
		Set<Map.Entry<String, JsonElement>> entries = cartProduct.getSubproducts().entrySet();
		for (Map.Entry<String, JsonElement> entry : entries) {
			CartProduct subprod = GsonHolder.getGson().fromJson(entry.getValue(), CartProduct.class);
			ProductKey key = subprod.getProductKey();
			// May be null if the key is unknown; such subproducts are skipped below.
			BaseProduct productFromMatchingName = productTable.findByIdentifier(key);

			// Search for matching field entity
			FormField ff = null;
			// There is no break, so when several layout elements share the name, the last one
			// wins.
			for (FormField formField : baseProduct.getAllLayoutElements()) {
				if (formField.getName().equals(entry.getKey())) {
					ff = formField;
				}
			}

			// Both the field and the subproduct must be known. Putting the literal first in equals
			// lets a null role fall through without an exception.
			if (ff != null && productFromMatchingName != null) {
				if ("tariffLevel".equals(ff.getRole()) || "tarifgruppe".equals(ff.getRole())) {
					data.setTariffLevelIdentifier(productFromMatchingName.getTicketMatchingName());
				} else if ("comfortLevel".equals(ff.getRole())) {
					data.setComfortLevelIdentifier(productFromMatchingName.getTicketMatchingName());
				}
			}
		}
	}

	/**
	 * Unlike createProductData, there is no product table check, so every ticket with rebuy
	 * details is added, even when no preset matches.
	 */
	public static Collection<TICKeosMobileShopSimpleProductData> createSimpleProductData(Context context) {
		List<BaseTicketMeta> tickets = loadTickets(context);

		// at most one product data item per ticket
		List<TICKeosMobileShopSimpleProductData> productData = new ArrayList<TICKeosMobileShopSimpleProductData>(
				tickets.size());
		for (BaseTicketMeta ticket : tickets) {
			SimpleProductData data = new SimpleProductData();

			CartProduct cartProduct = ticket.getRebuyNextAction().getDetails();
			if (cartProduct != null) {
				applyCommonFields(data, cartProduct, ticket);

				String id = findMatchingId(context, cartProduct);
				data.setIdentifier(id);

				productData.add(data);
			}
		}

		return productData;
	}

	/**
	 * Price and currency come from the ticket; zones and locations come from the cart product.
	 * Absent locations are left null rather than set empty, and quantity is always 1.
	 */
	private static void applyCommonFields(@NotNull BaseProductData data, @NotNull CartProduct cartProduct,
			BaseTicketMeta ticket) {
		data.setPrice(ticket.getPrice());
		data.setCurrency(ticket.getCurrency());
		data.setTariffZoneIdentifiers(cartProduct.getZones());
		data.setSingleQuantity();

		if (cartProduct.getLocation() != null) {
			data.setStartLocation(new ShopLocation(cartProduct.getLocation()));
		}

		if (cartProduct.getVia() != null) {
			List<TICKeosMobileShopLocation> viaLocations = new ArrayList<TICKeosMobileShopLocation>();
			// Each via stop gets its own ShopLocation, keeping the cart's order.
			for (Location2 location : cartProduct.getVia()) {
				viaLocations.add(new ShopLocation(location));
			}
			data.setViaLocations(viaLocations);
		}

		if (cartProduct.getDestination() != null) {
			data.setDestinationLocation(new ShopLocation(cartProduct.getDestination()));
		}
	}

	/**
	 * Reads all ticket rows on each call; both public methods start here.
	 */
	private static List<BaseTicketMeta> loadTickets(Context context) {
		DatabaseProvider databaseProvider = DatabaseProvider.getInstance(context);
		TicketMetaTable table = new TicketMetaTable(databaseProvider);
		return table.getAll();
	}

	/**
	 * Scans every preset in findAll order. It returns the identifier of the first one whose
	 * product key equals the ticket's and whose subproducts pass matchesSelection, or an empty
	 * string when none does.
	 */
	private static String findMatchingId(Context context, CartProduct cartProduct) {
		SqlitePeer<CartEntry> cartPresetsDAO = new ProductPresetTable(DatabaseProvider.getInstance(context));
		// This type token lets Gson turn the subproducts object into a map of cart products keyed
		// by field name.
		Type SUBPRODUCT_TYPE = new TypeToken<Map<String, CartProduct>>() {
		}.getType();
		for (CartEntry cartEntry : cartPresetsDAO.findAll()) {
			CartProduct cartProduct2 = cartEntry.getCartProduct();
			CartProduct product = cartProduct;
			ProductKey key = cartProduct2.getProductKey();
			if (key.equals(product.getProductKey())) {
				JsonObject subproductsActual = cartProduct2.getSubproducts();
				Map<String, CartProduct> subProductsActual2 = GsonHolder.getGson()
						.fromJson(subproductsActual, SUBPRODUCT_TYPE);
				if (matchesSelection(cartProduct, subProductsActual2)) {
					return cartEntry.getIdentifier();
				}
			}
		}
		return "";
	}

	/**
	 * True if every subproduct key exists in the cart's subproducts with an equal product key; an
	 * empty map gives true.
	 */
	private static boolean matchesSelection(CartProduct cartProduct, Map<String, CartProduct> subProductsActual2) {
		JsonObject expected = cartProduct.getSubproducts();

		boolean ok = true;
		// Walks the preset's subproducts and looks each one up in the ticket's. Example: preset
		// {zone: A} against ticket {zone: A, class: B} gives true, because extra ticket entries
		// are ignored. Preset {zone: A, class: C} against ticket {zone: A} gives false, because
		// class is missing.
		for (Map.Entry<String, CartProduct> element : subProductsActual2.entrySet()) {

			if (expected.has(element.getKey())) {
				try {
					JsonObject subProduct = expected.get(element.getKey()).getAsJsonObject();
					CartProduct subCartProduct = GsonHolder.getGson().fromJson(subProduct, CartProduct.class);
					ProductKey subProductKey = subCartProduct.getProductKey();

					CartProduct element2 = element.getValue();
					if (subProductKey.equals(element2.getProductKey())) {
						// continue skips the ok = false below, so only a match moves on to the
						// next entry.
						ok = true;
						continue;
					}
				} catch (JsonSyntaxException exc) {
				} catch (IllegalStateException exc) {
				}
			}

			// Reached on a missing key, unequal product keys, or an entry that is not a JSON
			// object or fails to parse (the caught exceptions). The first such entry ends the
			// check with false.
			ok = false;
			break;
		}
		return ok;
	}

}
