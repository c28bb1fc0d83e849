/*
 * Lists products named in the field content's subproduct_list as choices and shows the selected
 * product's own fields in a container nested under this field. setChoice looks up the product,
 * lays out its blocks through a LayoutBlockManager and wraps the resulting fields in a
 * ProductFieldHandler. enable, disable and onHidden are passed on to that handler, and
 * fieldsInitialized records whether a product applied later should initialize its fields at once.
 * setValue selects a product from a JSON identifier and fills its fields, while addToJson and
 * addToRequest add those fields' data to the outgoing model. createHolder must run before any
 * product is applied, since it creates the container and block manager.
 */
package de.rendavia.mticket.view.field;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.JsonParser;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.error.ProductValidation;
import de.rendavia.mticket.model.error.SubProductCorrection;
import de.rendavia.mticket.model.messages.Callbacks;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.fields.choice.Choice;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * lets a user choose from a list of subproducts, looks up the {@link BaseProduct} and uses the product as source for displaying a set of fields.
 *
 */
public final class SubproductChoiceViewType
        extends SingleChoiceViewType
        implements Callbacks.CredentialsFilter, FieldEventListener, ViewHolderSource {

    /**
     * Products resolved from the content, filled once by loadChoices; null until then or while the
     * content has no subproduct_list.
     */
    private List<BaseProduct> subproducts;
    /**
     * Built once from subproducts in the same order, so choice index i belongs to product index i.
     */
    private List<Choice> choices;
    /**
     * Mirrors the superclass selection after each setChoice and is used there to skip re-applying
     * the product already shown.
     */
    private Choice selectedChoice;

    private ViewGroup subproductContainer;
    private LayoutBlockManager blockManager;
    /**
     * Handler for the fields of the currently applied product; null when no product is applied.
     */
    private ProductFieldHandler productFieldHandler;

    /**
     * Each listener registered through accept receives the new product's semester type; the set
     * drops duplicates, and copy-on-write lets setChoice iterate while listeners are being added.
     */
    private CopyOnWriteArraySet<Callbacks.ValueListener> valueListeners = new CopyOnWriteArraySet<>();

    /**
     * Single listener told about every product change, including null when the user cancels the
     * dialog.
     */
    private LayoutFieldView.ValueListener valueListener;

    public SubproductChoiceViewType(LayoutFieldView view) {
        super(view);
    }

    @Override
    public final FieldHandler getFieldHandler() {
        return productFieldHandler;
    }

    @Override
    public final void setDefaultValue() {
        // When an empty value is not allowed, the first choice is selected right away. With
        // exactly one choice, the superclass version is called directly, so only this field is
        // disabled and the product's own fields are left as they are.
        if (!getFieldView().isEmptyValueAllowed()) {
            List<Choice> choices = getChoices();
            if (!choices.isEmpty()) {
                setChoice(choices.get(0));
                //  a single choice cannot be changed, so lock the field
                if (getChoices().size() == 1) {
                    super.setEnabledState(false);
                }
            } else {
                LogCat.w("ViewTypeDialogChoiceSubProduct", "initValue: Field has no choices");
            }
        } else {
            super.setDefaultValue();
        }
    }

    @Override
    protected final List<Choice> loadChoices() {
        // The lookup runs only while subproducts is null, so once it has run, later calls reuse
        // the list even if it is empty.
        if (subproducts == null) {
            // The null check below covers content that has no subproduct_list entry.
            JsonElement subprodIdElement = getFieldView().getModel().getContent().get("subproduct_list");
            JsonArray subprodIdList = subprodIdElement != null ? subprodIdElement.getAsJsonArray() : null;

            if (subprodIdList != null) {
                subproducts = new ArrayList<>();

                //  lookup products
                for (JsonElement subprod : subprodIdList) {
                    // Each array entry is an object whose values are themselves objects, each read
                    // as a ProductKey; an entry with two values therefore leads to two product
                    // lookups.
                    JsonObject object = subprod.getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> entrySet = object.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        JsonObject obj = entry.getValue().getAsJsonObject();
                        ProductKey id = GsonHolder.getGson().fromJson(obj, ProductKey.class);
                        // Products not found in the table are skipped, so there can be fewer
                        // choices than listed keys.
                        BaseProduct product = ProductTable.findByIdentifierWithContext(getContext(), id);
                        if (product != null) {
                            subproducts.add(product);
                        }
                    }
                }
            }
        }

        if (subproducts == null) {
            // Without a subproduct_list, subproducts stays null, so each call reads the content
            // again and returns a new empty list.
            return new ArrayList<>();
        } else {
            //  we have products, make choices and return them
            if (choices == null) {
                choices = new ArrayList<>();
                for (BaseProduct subproduct : subproducts) {
                    // The key is the product key's string form, which setChoice and
                    // setValueListener parse back into a ProductKey; the label is the ticket name.
                    choices.add(new Choice(String.valueOf(subproduct.getProductKey()), subproduct.getTicketName()));
                }
            }
            return choices;
        }
    }

    @Override
    protected final String getDefaultValue() {
        // An explicit empty_label in the content takes precedence over the required-field
        // placeholder text.
        if (getFieldDefinition().getContent().has("empty_label")) {
            return getFieldDefinition().getContent().get("empty_label").getAsString();
        } else if (getFieldView().isRequired()) {
            return getContext().getResources().getString(R.string.choice_default_value);
        } else {
            return super.getDefaultValue();
        }
    }

    public final void setValueListener(LayoutFieldView.ValueListener listener) {
        this.valueListener = listener;

        // Registering the listener also selects the first choice when empty is not allowed. It
        // wraps that choice's key in an identifier object and routes it through setValue, which
        // notifies the new listener if the choice changes.
        if (!getFieldView().isEmptyValueAllowed() && !getChoices().isEmpty()) {
            JsonObject object = new JsonObject();

            ProductKey id = GsonHolder.getGson().fromJson(getChoices().get(0).getKey(), ProductKey.class);
            object.add("identifier", GsonHolder.getGson().toJsonTree(id));
            setValue(object.toString());
        }
    }

    /*
     *  MY CHILD
     */

    @Override
    protected final FieldView createHolder(LayoutInflater inflater, FormField field) {

        //  create base view, get & attach view
        FieldView holder = super.createHolder(inflater, field);
        //  get subproduct container, this view is added to the holder 'container' and
        //  is the child that is used to display all fields of the selected product
        subproductContainer = (ViewGroup)inflater.inflate(R.layout.tickeos_layoutfield_subproduct, holder.getContainer(), false);
        // Stays hidden until applyProduct finds fields worth showing.
        subproductContainer.setVisibility(View.GONE);
        //  create block manager for handling the incoming products
        blockManager = new LayoutBlockManager(getActivity(), subproductContainer, true);
        holder.getContainer().addView(subproductContainer);
        return holder;
    }

    private boolean fieldsInitialized = false;

    @Override
    public final void enable() {
        super.enable();
        // Set so that a product applied while the field is enabled initializes its fields
        // immediately.
        fieldsInitialized = true;
        if (productFieldHandler != null)
            productFieldHandler.initializeFields();
    }

    @Override
    public final void disable() {
        // Cleared before destroying, so a product applied while the field is disabled does not
        // initialize its fields.
        fieldsInitialized = false;
        if (productFieldHandler != null)
            productFieldHandler.destroyFields();
        super.disable();
    }

    @Override
    public final void onHidden() {
        if (productFieldHandler != null)
            productFieldHandler.hideFields();
        super.onHidden();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        // The negative button clears the product and the selection, reports null and closes the
        // dialog. The neutral button does nothing, and any other value is treated as a choice
        // index.
        if (button == DialogInterface.BUTTON_NEGATIVE) {
            clearSubproduct(true);
            if (valueListener != null) {
                valueListener.onSubproductChanged(null);
            }
            dialogInterface.dismiss();
        } else if (button != DialogInterface.BUTTON_NEUTRAL) {
            // The index must fall within the choices; with 3 choices only 0 to 2 are accepted.
            // Other values are logged, and the dialog stays open.
            if (button < 0 || button >= getChoices().size()) {
                LogCat.e("ViewTypeDialogChoiceSubProduct", "onClick: invalid button: which=" + button);
            } else {
                Choice choice = getChoices().get(button);
                // A choice carrying an extra field opens a further dialog instead of being
                // selected directly.
                if (choice != null && choice.hasField()) {
                    showChoiceDialog(choice);
                } else {
                    setChoice(choice);
                }
            }
        }
    }

    @Override
    public final void setChoice(Choice choice) {

        // The product work runs only for a new non-null choice. Re-selecting the same choice, or
        // passing null, skips it but still reaches the superclass.
        if (choice != null && !choice.equals(selectedChoice)) {

            ProductKey identifier = GsonHolder.getGson().fromJson(choice.getKey(), ProductKey.class);
            BaseProduct product = ProductTable.findByIdentifierWithContext(getContext(), identifier);

            applyProduct(product);
            getFieldView().markRequired();
            for (Callbacks.ValueListener listener : valueListeners) {
                listener.onValue(product.getSemesterType());
            }
            if (valueListener != null) {
                valueListener.onSubproductChanged(product);
            }
        }

        // The superclass update runs in every case, including null, which clearSubproduct relies
        // on to reset the selection.
        super.setChoice(choice);

        // Read back from the superclass rather than taken from the argument, so it reflects what
        // was actually selected.
        selectedChoice = getSelectedChoice();
    }

    private void applyProduct(BaseProduct product) {
        // Removes the previous product's fields without resetting the choice, because a new choice
        // is being selected at this moment.
        clearSubproduct(false);

        //  add fields
        blockManager.addBlocks(product.getLayoutBlocks());
        //  create field handler for the fields of the product
        productFieldHandler = new ProductFieldHandler(getContext(), blockManager.getFields(), product, getFieldView().getListeners());
        productFieldHandler.lock();
        // Lets this type receive the handler's field events, which onFieldEvent forwards.
        productFieldHandler.addListener(this);

        //  only show the container if there are fields to show
        int visibility = (blockManager.hasMissingFields() ? View.VISIBLE : View.GONE);
        // The container is shown only when the block manager reports missing fields.
        subproductContainer.setVisibility(visibility);

        //  initialize (all) sub fields
        if (fieldsInitialized)
            productFieldHandler.initializeFields();
    }

    private void clearSubproduct(boolean shouldResetChoice) {
        //  clear any sub product
        if (productFieldHandler != null) {
            // Destroys fields only if enable had initialized them.
            if (fieldsInitialized) productFieldHandler.destroyFields();
            productFieldHandler.hideFields();
        }
        subproductContainer.removeAllViews();
        subproductContainer.setVisibility(View.GONE);

        if (blockManager != null)
            blockManager.clearBlocks();
        getFieldView().refreshRequired();

        // A null handler marks that no product is applied; addToJson, addToRequest and the
        // lifecycle methods then skip sub fields.
        productFieldHandler = null;

        // setChoice(null) skips the product branch, so this call does not recurse back into
        // clearSubproduct.
        if (shouldResetChoice) {
            //  reset the selection
            setChoice((Choice) null);
        }
    }

    /*
     *  SUB PRODUCT ADDING
     */

    @Override
    public final void addToJson(JsonObject model, boolean optional, boolean includeHidden) {
        // Adds nothing when no product is applied.
        if (productFieldHandler != null) {
            JsonObject subproductModel = new JsonObject();
            productFieldHandler.writeFields(subproductModel, optional, includeHidden);
            mergeFields(model, subproductModel);
        }
    }

    /**
     * Adds each request block of the sub product to the model; a block the model already holds
     * gets the sub product's fields added to it.
     */
    private static void mergeFields(JsonObject model, JsonObject subproductModel) {
        // For example, a model {"x":{"a":1}} merged with {"x":{"b":2},"y":3} becomes
        // {"x":{"a":1,"b":2},"y":3}; a field that already exists in a block is replaced by the sub
        // product's value.
        for (Map.Entry<String, JsonElement> block : subproductModel.entrySet()) {
            JsonElement existing = model.get(block.getKey());
            if (existing != null && existing.isJsonObject() && block.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> field : block.getValue().getAsJsonObject().entrySet()) {
                    existing.getAsJsonObject().add(field.getKey(), field.getValue());
                }
            } else {
                // A new key, or an entry that is not an object on both sides, replaces or adds the
                // whole entry.
                model.add(block.getKey(), block.getValue());
            }
        }
    }

    @Override
    public final void setValue(String value) {

        JsonObject modelObject;
        try {
            // The value must be JSON holding an identifier; a string that fails to parse is logged
            // and ignored.
            modelObject = new JsonParser().parse(value).getAsJsonObject();
        } catch (JsonParseException exception) {
            LogCat.stackTrace("ViewTypeDialogChoiceSubProduct", "setValue", exception);
            return;
        }

        //  set the representational field ...
        ProductKey identifier = GsonHolder.getGson().fromJson(modelObject.get("identifier"), ProductKey.class);
        if (identifier != null) {
            String prodIdentJson = identifier.toDisplayString();

            // The choice is looked up by the identifier's display string.
            Choice choice = findChoice(prodIdentJson);
            if (choice != null) {
                setChoice(choice);
                if (productFieldHandler != null) {
                    // Filled only after setChoice has built the product's fields, so one model
                    // object supplies both the selection and the sub field values.
                    productFieldHandler.fillFields(modelObject);
                }
            } else {
                LogCat.e("ViewTypeDialogChoiceSubProduct", "setValue: choice not found: prodIdentJson=" + prodIdentJson);
            }
        } else {
            LogCat.e("ViewTypeDialogChoiceSubProduct", "setValue: value == null!");
        }
    }

    @Override
    public final void addToRequest(Map<String, String> request, boolean includeHidden) {
        // This field's own entries go in first; the product's values then overwrite any keys with
        // the same name.
        super.addToRequest(request, includeHidden);
        if (productFieldHandler != null) {
            request.putAll(productFieldHandler.toFormData(includeHidden).getProductValues());
        }
    }

    @Override
    public final void setEnabledState(boolean state) {
        // Passes the state to every sub field before this field.
        if (blockManager != null) {
            for (LayoutFieldView field : blockManager.getFields())
                field.getViewType().setEnabledState(state);
        }
        super.setEnabledState(state);
    }

    @Override
    public final boolean accept(Callbacks.ValueListener container) {
        // Returns false for null or for a listener that is already registered.
        return (container != null && valueListeners.add(container));
    }

    @Override
    public final void accept(ProductValidation validation) {
        if (validation instanceof SubProductCorrection) {
            // The corrected value is matched as a string against the choices; without a match,
            // setChoice gets null and only the superclass selection changes.
            String selection = String.valueOf(((SubProductCorrection) validation).getCorrectedValue());
            Choice found = findChoice(selection);
            setChoice(found);
        }

        // A message is shown for any validation that carries one, whether or not it is a
        // correction.
        if (validation.hasGraphicMessage()) {
            showMessage(validation.getMessage());
        }
    }

    //  handle events
    @Override
    public final void onFieldEvent(FieldEvent event) {
        // Only scope 0 events from the sub fields reach this field's listener; events with any
        // other scope are dropped.
        if (event.getScope() == 0 && getListener() != null) {
            getListener().dispatchEvent(event);
        }
    }
}
