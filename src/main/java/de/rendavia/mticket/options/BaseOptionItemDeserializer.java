/*
 * Turns one JSON element of an option file into a concrete BaseOptionItem subclass chosen by the
 * element's "type" string. The deserialization context maps the fields onto that subclass. The
 * item then receives the fragment and context given to the constructor and resolves its text and
 * info from resources. Elements that are not objects, lack a string "type", or carry an
 * unrecognized type produce null.
 */
package de.rendavia.mticket.options;

import android.content.Context;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.options.items.BackendOptionItem;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.BrowserOptionItem;
import de.rendavia.mticket.options.items.CredentialsChangeOptionItem;
import de.rendavia.mticket.options.items.CustomerCreditOptionItem;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.options.items.EmailOptionItem;
import de.rendavia.mticket.options.items.FingerprintOptionItem;
import de.rendavia.mticket.options.items.GeolocationOptionItem;
import de.rendavia.mticket.options.items.LinkExternalEntitlementOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.options.items.PaymentOptionItem;
import de.rendavia.mticket.options.items.PlayStoreOptionItem;
import de.rendavia.mticket.options.items.PrefillCustomerDataAtUnregisteredPurchaseOptionItem;
import de.rendavia.mticket.options.items.SeasonTicketManagementOptionItem;
import de.rendavia.mticket.options.items.TConnectOptionItem;
import de.rendavia.mticket.options.items.WebViewOptionItem;

import java.lang.reflect.Type;

public class BaseOptionItemDeserializer implements JsonDeserializer<BaseOptionItem> {

    private static final String TAG = "BaseOptionItemDeserializer";
    /**
     * Type values are matched with String.equals, so they must match exactly, case included;
     * "Login" does not select the login item, and "externalEntitlement" is written in camel case,
     * unlike the other values.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_TYPE_BACKEND = "backend";
    private static final String KEY_TYPE_CUSTOMER_DATA = "customer_data";
    private static final String KEY_TYPE_CUSTOMER_CREDIT = "customer_credit";
    private static final String KEY_TYPE_EMAIL = "email";
    private static final String KEY_TYPE_LOGIN = "login";
    private static final String KEY_TYPE_BIOMETRIC = "biometric";
    private static final String KEY_TYPE_GEOLOCATION = "location";
    private static final String KEY_TYPE_PASSWORD_CHANGE = "change_credentials";
    private static final String KEY_TYPE_PAYMENT = "payment";
    private static final String KEY_TYPE_PLAYSTORE = "playstore";
    private static final String KEY_TYPE_WEBVIEW = "webview";
    private static final String KEY_TYPE_BROWSER = "browser";
    private static final String KEY_TYPE_PREFILL_UNREGISTERED = "customer_data_prefill";
    private static final String KEY_TYPE_TCONNECT_PERMISSIONS = "tconnect_permissions";
    private static final String KEY_TYPE_EXTERNAL_ENTITLEMENT = "externalEntitlement";
    private static final String KEY_TYPE_SEASON_TICKET_MANAGEMENT = "season_ticket_management";

    /**
     * Context for the deserialized items, because GSON does not provide it.
     */
    private Context mContext;

    /**
     * Fragment given to every item this deserializer creates, so items can call back into the list
     * screen.
     */
    private BaseOptionFragment mFragment;

    /**
     * Both arguments are stored and reused for every element deserialized by this instance.
     */
    public BaseOptionItemDeserializer(final Context context, final BaseOptionFragment fragment) {
        super();
        this.mContext = context;
        this.mFragment = fragment;
    }


    @Override
    public BaseOptionItem deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Stays null when no branch below matches, and null is then returned.
        BaseOptionItem optionItem = null;

        /*
         * Only JSON objects are handled; their "type" field selects the concrete item class
         */
        if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // subType is set only when "type" exists, is a primitive and is a string. For example,
            // "type": 5 is a numeric primitive, so subType stays null, every equals check below
            // fails, and null is returned.
            String subType = null;

            if (jsonObject.has(KEY_TYPE)) {

                if (jsonObject.get(KEY_TYPE).isJsonPrimitive()) {

                    JsonPrimitive creatorPrim = jsonObject.getAsJsonPrimitive(KEY_TYPE);

                    if (creatorPrim.isString()) {
                        subType = creatorPrim.getAsString();
                    }
                }
            }

            // Each branch hands the same element to the context with one concrete class; the
            // constant is the receiver of equals, so a null subType is safe.
            if (KEY_TYPE_BACKEND.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, BackendOptionItem.class);

            } else if (KEY_TYPE_CUSTOMER_DATA.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, CustomerDataOptionItem.class);

            } else if (KEY_TYPE_CUSTOMER_CREDIT.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, CustomerCreditOptionItem.class);

            } else if (KEY_TYPE_EMAIL.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, EmailOptionItem.class);

            } else if (KEY_TYPE_LOGIN.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, LoginOptionItem.class);

            } else if (KEY_TYPE_BIOMETRIC.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, FingerprintOptionItem.class);

            } else if (KEY_TYPE_GEOLOCATION.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, GeolocationOptionItem.class);

            } else if (KEY_TYPE_PASSWORD_CHANGE.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, CredentialsChangeOptionItem.class);

            } else if (KEY_TYPE_PAYMENT.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, PaymentOptionItem.class);

            } else if (KEY_TYPE_PLAYSTORE.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, PlayStoreOptionItem.class);

            } else if (KEY_TYPE_WEBVIEW.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, WebViewOptionItem.class);

            } else if (KEY_TYPE_BROWSER.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, BrowserOptionItem.class);

            } else if (KEY_TYPE_PREFILL_UNREGISTERED.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, PrefillCustomerDataAtUnregisteredPurchaseOptionItem.class);
            } else if (KEY_TYPE_TCONNECT_PERMISSIONS.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, TConnectOptionItem.class);
            } else if (KEY_TYPE_EXTERNAL_ENTITLEMENT.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, LinkExternalEntitlementOptionItem.class);
            } else if (KEY_TYPE_SEASON_TICKET_MANAGEMENT.equals(subType)) {
                optionItem = jsonDeserializationContext.deserialize(jsonElement, SeasonTicketManagementOptionItem.class);
            }
        }

        // Fragment, context and resource strings are applied only to items that were created.
        if (optionItem != null) {
            resolveResourceStrings(mFragment, mContext, optionItem);
        }

        return optionItem;


    }

    /**
     * Passes fragment and context to the item and resolves its text and info from the resources,
     * because these cannot be deserialized directly by GSON
     *
     * @param <T>     The type of option item.
     * @param fragment The fragment object.
     * @param context Current context.
     * @param item    option item.
     */
    private <T extends BaseOptionItem> void resolveResourceStrings(final BaseOptionFragment fragment, final Context context, final T item) {

        // Returns without change when no item was given.
        if (item == null) {
            return;
        }

        // The fragment and context are set on the item first, and only then are text and info
        // resolved from the context's resources.
        item.setOptionFragment(fragment);
        item.setContext(context);
        item.resolveTextAndInfo(context.getResources());
    }

}
