/*
 * Keeps a form's field views indexed by request block and field name, and routes work to them.
 * Validation errors, corrections, activity results and focus requests are matched to a field
 * through getField. JSON values come in through fillFields, fillBlock and fillCustomerFields, and
 * leave through writeFields and toFormData. A field whose view type has a delegate handler is
 * searched recursively, so nested subproduct forms take part in lookups, filling and collection.
 * Errors gathered by setError and validate share one list, which showAndClearErrors shows in one
 * dialog and then empties. filledValues holds the values as last filled, and isModified compares
 * the current values against them.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ProductSummary;
import de.rendavia.mticket.model.error.ProductValidation;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.error.ValidationTarget;
import de.rendavia.mticket.model.messages.Callbacks.CredentialsFilter;
import de.rendavia.mticket.model.messages.Callbacks.ValueListener;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.field.ImageViewType;
import de.rendavia.mticket.view.field.ViewType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FieldHandler {
    /**
     * Field names that fillFields passes on to subproduct handlers when the top-level block has no
     * field by that name.
     */
    private static final ArrayList<String> forwardedFieldNames;
    private static final Map<String, List<String>> preselectedFields;
    private static final Map<String, List<String>> validationFields;
    protected final Context context;
    protected final List<LayoutBlockView> blocks;
    protected final List<LayoutFieldView> fieldItems;
    /**
     * Request block name to field name to field, filled by registerField in construction order;
     * LinkedHashMap keeps that order for getFields and getSubproducts.
     */
    private final Map<String, Map<String, LayoutFieldView>> fieldsByBlock = new LinkedHashMap<>();
    private boolean locked;
    /**
     * Guards initializeFields so enable runs once per field until destroyFields resets it.
     */
    private boolean initialized;
    /**
     * Shared by setError and by each ViewType.validate call, and emptied only by
     * showAndClearErrors.
     */
    private ArrayList<UnhandledError> errors;
    private ArrayList<FieldEventListener> listeners;
    /**
     * The image field that shows the block's image; the other image fields announce their
     * identifiers to it by FieldEvent.
     */
    private ImageViewType activeImage;
    /**
     * The field values as last filled; isModified compares against them.
     */
    private Map<String, String> filledValues;

    static {
        forwardedFieldNames = new ArrayList<>();
        forwardedFieldNames.add("location");
        forwardedFieldNames.add("via");
        forwardedFieldNames.add("destination");
        forwardedFieldNames.add("quantity");

        preselectedFields = new HashMap<>();
        List<String> preselectedFieldsFieldsCategory = new ArrayList<>();
        preselectedFieldsFieldsCategory.add("personalization_switch");
        preselectedFields.put("fields", preselectedFieldsFieldsCategory);
        validationFields = new HashMap<>();
        List<String> validationFieldsFieldsCategory = new ArrayList<>();
        validationFieldsFieldsCategory.add("validation_date");
        validationFields.put("fields", validationFieldsFieldsCategory);
    }

    {
        // Runs before the constructor body, so both lists exist before any field is registered or
        // given this handler as listener.
        this.errors = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.initialized = false;
    }

    /**
     * The fields argument is read only when blocks is null, and must then be non-null; in that
     * case blocks stays empty, so validate and getBlockIndex see no blocks.
     */
    FieldHandler(@NonNull Context context, @Nullable List<LayoutBlockView> blocks, @Nullable List<LayoutFieldView> fields) {
        this.context = context;
        if (blocks != null) {
            this.blocks = blocks;
            this.fieldItems = new ArrayList<>();
            for (LayoutBlockView blockView : blocks) {
                for (LayoutFieldView fieldView : blockView.getFields()) {
                    fieldItems.add(fieldView);
                    registerField(fieldView);
                    // Gives each view type a reference back to this handler.
                    fieldView.getViewType().setListener(this);
                }
            }
        } else {
            this.blocks = new ArrayList<>();
            this.fieldItems = fields;
            for (LayoutFieldView fieldView : fields) {
                registerField(fieldView);
                fieldView.getViewType().setListener(this);
            }
        }
    }

    public final void lock() {
        locked = true;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * A null bundle, as on a first start, leaves every field as it is.
     */
    public final void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            for (LayoutFieldView fieldView : fieldItems) {
                fieldView.getViewType().onRestoreState(savedInstanceState);
            }
        }
    }

    public final void saveState(Bundle outState) {
        for (LayoutFieldView fieldView : fieldItems) {
            fieldView.getViewType().onSaveState(outState);
        }
    }

    /**
     * Only fields present now get the listener; it is added once per field, in fieldItems order.
     */
    public final void dispatchAction(LayoutFieldView.FieldListener listener) {
        for (LayoutFieldView fieldView : fieldItems) {
            fieldView.addListener(listener);
        }
    }

    /**
     * Defaults are set before initializeFields, so fields are enabled with their default values in
     * place.
     */
    protected final void prepareFields() {
        for (LayoutFieldView fieldView : fieldItems) {
            fieldView.getViewType().setDefaultValue();
        }
        initializeFields();
    }

    /**
     * An unknown block yields a new empty map that is not stored, so entries put into it are lost.
     */
    @NonNull
    private Map<String, LayoutFieldView> getBlockFields(String blockName) {
        Map<String, LayoutFieldView> result = fieldsByBlock.get(blockName);
        if (result != null) {
            return result;
        }
        return new LinkedHashMap<>();
    }

    public final Map<String, LayoutFieldView> getFields() {
        return getBlockFields("fields");
    }

    public final Map<String, LayoutFieldView> getSubproducts() {
        return getBlockFields("subproducts");
    }

    /**
     * Returns the first field in fieldItems order whose view type reports an error, or null when
     * none does.
     */
    public final LayoutFieldView findFocusedField() {
        for (LayoutFieldView fieldView : fieldItems) {
            if (fieldView.getViewType().hasError()) {
                return fieldView;
            }
        }
        return null;
    }

    /**
     * Blocks are matched by equals; when the field's block is not in the list, the loop runs out
     * and the result is blocks.size(), e.g. 3 for three blocks, which getBlock rejects with an
     * IndexOutOfBoundsException.
     */
    public final int getBlockIndex(@NonNull LayoutFieldView field) {
        int blockIndex = 0;
        for (LayoutBlockView blockView : blocks) {
            if (field.getBlock().equals(blockView)) {
                break;
            }
            blockIndex++;
        }
        return blockIndex;
    }

    public final LayoutBlockView getBlock(int blockIndex) {
        return blocks.get(blockIndex);
    }

    /**
     * Fields without a model or request block are left out of the lookup maps, so getField can
     * never return them.
     */
    private void registerField(@NonNull LayoutFieldView field) {
        if (field.getModel() == null || field.getModel().getRequestBlock() == null) {
            return;
        }
        String blockName = field.getModel().getRequestBlock();
        Map<String, LayoutFieldView> blockFields = fieldsByBlock.get(blockName);
        if (blockFields == null) {
            blockFields = new LinkedHashMap<>();
            fieldsByBlock.put(blockName, blockFields);
        }
        // A second field with the same name in a block is logged and then replaces the first in
        // the map.
        if (blockFields.containsKey(field.getModel().getName())) {
            LogCat.e("FieldHandler", "mapFieldTypes() blockMap for block=" + blockName + " contains already a field with the name=" +
                    field.getModel().getName());
        }
        blockFields.put(field.getModel().getName(), field);
    }

    /**
     * Needs both the target's request block and field name to match; a missing block or name gives
     * null.
     */
    private LayoutFieldView findField(@NonNull ValidationTarget target) {
        if (fieldsByBlock.containsKey(target.getFieldRequestBlock())) {
            Map<String, LayoutFieldView> blockFields = fieldsByBlock.get(target.getFieldRequestBlock());
            if (blockFields != null) {
                return blockFields.get(target.getFieldName());
            }
        }
        return null;
    }

    /**
     * Asks each subproduct field's delegate handler in turn and returns the first hit, so the
     * search recurses through nested handlers.
     */
    private LayoutFieldView findFieldInSubproducts(@NonNull ValidationTarget target) {
        Collection<LayoutFieldView> subproducts = getBlockFields("subproducts").values();
        for (LayoutFieldView subproductField : subproducts) {
            FieldHandler subproductHandler = subproductField.getViewType().getDelegate();
            if (subproductHandler != null) {
                LayoutFieldView result = subproductHandler.getField(target);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Only when subproducts are used is the target's product compared with getProduct; a target
     * from another product is searched among the subproducts. Without subproducts getProduct is
     * never called.
     */
    public final LayoutFieldView getField(@NonNull ValidationTarget target) {
        ProductKey validationTargetProduct = target.getProductIdentifier();
        if (usesSubproducts()) {
            if (getProduct().equals(validationTargetProduct)) {
                return findField(target);
            }
            return findFieldInSubproducts(target);
        }
        return findField(target);
    }

    /**
     * Each correction serves as its own lookup target; a correction with no matching field is only
     * logged.
     */
    public final void applyCorrections(List<ProductValidation> correctionList) {
        for (ProductValidation productValidation : correctionList) {
            LayoutFieldView field = getField(productValidation);
            if (field != null) {
                field.getViewType().accept(productValidation);
            } else {
                LogCat.e("FieldHandler", "handleCorrections: unhandled correction: ".concat(String.valueOf(productValidation)));
            }
        }
    }

    /**
     * All errors are applied before the dialog, so unhandled ones appear together in a single
     * dialog.
     */
    public final void showErrors(List<ValidationError> validationErrors) {
        for (ValidationError error : validationErrors) {
            setError(error);
        }
        showAndClearErrors();
    }

    /**
     * applyError returns a non-null UnhandledError when the field cannot show the error itself;
     * those, and errors with no matching field, wait in the shared list.
     */
    public final void setError(@NonNull ValidationError error) {
        LayoutFieldView field = getField(error);
        if (field != null) {
            final UnhandledError unhandledError = field.getViewType().applyError(error);
            if (unhandledError != null) {
                addError(unhandledError);
            }
            return;
        }
        LogCat.w("FieldHandler", "setErrors: unhandeled error: ".concat(String.valueOf(error)));
        addError(new UnhandledError(error));
    }

    /**
     * Listeners are called in the order they were added.
     */
    public final void dispatchEvent(FieldEvent event) {
        for (FieldEventListener listener : listeners) {
            listener.onFieldEvent(event);
        }
    }

    public final boolean isActive() {
        return activeImage != null;
    }

    /**
     * The last image registered becomes the active one and also receives field events.
     */
    public final void register(ImageViewType image) {
        activeImage = image;
        addListener(image);
    }

    /**
     * The active image is cleared only when it is the same instance, so unregistering an older
     * image keeps a newer one active.
     */
    public final void unregister(ImageViewType image) {
        removeListener(image);
        if (activeImage == image) {
            activeImage = null;
        }
    }

    /**
     * Adds the listener to every field, as {@link #dispatchAction} does.
     */
    public final void addListener(LayoutFieldView.FieldListener listener) {
        dispatchAction(listener);
    }

    public final void addListener(FieldEventListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(FieldEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Subclasses whose usesSubproducts returns true must override this, because getField then
     * calls it.
     */
    public ProductKey getProduct() {
        throw new UnsupportedOperationException();
    }

    private void addError(UnhandledError error) {
        errors.add(error);
    }

    /**
     * The same formatted text is shown and tracked under "global"; the list is cleared even when
     * empty, so each round starts fresh.
     */
    private void showAndClearErrors() {
        if (errors.size() > 0) {
            ErrorDialog.createErrorBuilder(context).setMessage(UnhandledError.formatErrors(errors)).show();
            TrackerRegistry.getTracker().trackErrorEvent("global", UnhandledError.formatErrors(errors));
        }
        errors.clear();
    }

    /**
     * Fields locked by personalization are skipped. Without collectErrors the method returns true
     * on the first field that fails, skipping the error dialog. With collectErrors every field is
     * checked, errors gathered into the shared list are shown, and true means at least one field
     * failed.
     */
    public final boolean validate(boolean collectErrors) {
        // A field counts as failed when its ViewType.validate returns true; that call may add
        // messages to the shared error list. In stop-at-first mode the early return skips
        // showAndClearErrors, so messages added so far wait for the next dialog.
        boolean failed = false;
        for (LayoutBlockView blocks : blocks) {
            for (LayoutFieldView fieldView : blocks.getFields()) {
                if (fieldView.isPersonalizationLocked() || !fieldView.getViewType().validate(collectErrors, errors)) {
                    continue;
                }
                if (!collectErrors) {
                    return true;
                }
                failed = true;
            }
        }
        showAndClearErrors();
        return failed;
    }

    /**
     * Expects the shape {block: {field: value}}; blocks unknown to this handler are ignored. A
     * primitive is set as its string and any other element as its JSON text. A name with no field
     * here, or with a null value, is forwarded when it is in forwardedFieldNames: e.g.
     * {"fields":{"quantity":2}} with no quantity field in "fields" sends {"fields":{"quantity":2}}
     * to every subproduct delegate.
     */
    public void fillFields(JsonObject json) {
        Set<Map.Entry<String, JsonElement>> entries = json.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            String blockName = entry.getKey();
            JsonElement value = entry.getValue();
            Map<String, LayoutFieldView> blockFields = fieldsByBlock.get(blockName);
            if (blockFields != null) {
                if (value.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> fieldNamesAndValues : value.getAsJsonObject().entrySet()) {
                        LayoutFieldView fieldView = blockFields.get(fieldNamesAndValues.getKey());
                        if (fieldView != null && !fieldNamesAndValues.getValue().isJsonNull()) {
                            JsonElement element = fieldNamesAndValues.getValue();
                            if (element.isJsonPrimitive()) {
                                fieldView.getViewType().setValue(element.getAsString());
                            } else {
                                fieldView.getViewType().setValue(element.toString());
                            }
                        } else if (forwardedFieldNames.contains(fieldNamesAndValues.getKey())) {
                            Collection<LayoutFieldView> fieldInSubproducts = getBlockFields("subproducts").values();
                            for (LayoutFieldView fieldView1 : fieldInSubproducts) {
                                FieldHandler fieldHandler = fieldView1.getViewType().getDelegate();
                                if (fieldHandler != null) {
                                    JsonObject fieldContainingJsonObject = new JsonObject();
                                    JsonObject jsonObject = new JsonObject();
                                    jsonObject.add(fieldNamesAndValues.getKey(), fieldNamesAndValues.getValue());
                                    fieldContainingJsonObject.add(blockName, jsonObject);
                                    fieldHandler.fillFields(fieldContainingJsonObject);
                                }
                            }
                        } else {
                            LogCat.w("FieldHandler", "fillFields: couldn't find \"" + fieldNamesAndValues.getKey() + "\" in fields");
                        }
                    }
                } else {
                    LogCat.e("FieldHandler", "fillFields: expected object: " + String.valueOf(value));
                }
            } else {
                LogCat.i("FieldHandler", "fillFields: ignoring missing block: ".concat(String.valueOf(blockName)));
            }
        }
        // The snapshot is taken after filling, so isModified stays false until a value changes.
        filledValues = collectValues();
    }

    /**
     * Keys are "block.name", e.g. "fields.quantity"; every field in fieldItems must have a model
     * here.
     */
    private Map<String, String> collectValues() {
        final Map<String, String> values = new HashMap<>();
        for (LayoutFieldView fieldView : fieldItems) {
            values.put(fieldView.getModel().getRequestBlock() + "." + fieldView.getModel().getName(), fieldView.getViewType().getValue());
        }
        return values;
    }

    /**
     * @return true if a field value differs from the values last filled in (always true when the
     *         fields were never filled)
     */
    public final boolean isModified() {
        return filledValues == null || !filledValues.equals(collectValues());
    }

    /**
     * Focuses the given field, if the handler has it and it shows a view.
     */
    public final void preselectField(FieldIdentifier identifier) {
        // FieldIdentifier is itself a ValidationTarget, so the same lookup as for errors is used.
        final LayoutFieldView fieldView = getField(identifier);
        if (fieldView != null && fieldView.getViewType().getView() != null) {
            fieldView.getViewType().getView().requestFocus();
        }
    }

    /**
     * Personalization-locked fields are never written. When includeInvisible is false, fields
     * reporting an error are left out; when includeAutoGenerated is true, only fields saved to
     * favourites are written.
     */
    public void writeFields(@NonNull JsonObject json, boolean includeInvisible, boolean includeAutoGenerated) {
        for (LayoutFieldView layoutField : fieldItems) {
            ViewType viewType = layoutField.getViewType();
            if (!layoutField.isPersonalizationLocked() && (includeInvisible || !viewType.hasError()) && (!includeAutoGenerated || viewType.isSavedToFavourites())) {
                viewType.addToJson(json, includeInvisible, includeAutoGenerated);
            } else {
                boolean error = viewType.hasError();
            }
        }
    }

    /**
     * Null values are skipped, and only fields whose view type reports isChangeable are set.
     */
    public final void fillBlock(JsonObject jsonObject, String blockName) {
        Map<String, LayoutFieldView> blockFields = getBlockFields(blockName);
        for (Map.Entry<String, JsonElement> memberEntry : jsonObject.entrySet()) {
            JsonElement value = memberEntry.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            LayoutFieldView field = blockFields.get(memberEntry.getKey());
            if (field != null && field.getViewType().isChangeable()) {
                field.getViewType().setValue(value.getAsString());
            }
        }
    }

    /**
     * Each key becomes a ticket role by prefix, e.g. "email" becomes "customer_email"; null values
     * are skipped.
     */
    public final void fillCustomerFields(@NonNull JsonObject jsonObject) {
        for (Map.Entry<String, JsonElement> field : jsonObject.entrySet()) {
            JsonElement value = field.getValue();
            String key = field.getKey();
            String role = key == null ? null : "customer_".concat(key);
            if (!value.isJsonNull()) {
                setCustomerField(value, role);
            }
        }
    }

    /**
     * Sets every field with the matching role, not just the first, and then recurses into delegate
     * handlers; returns whether anything was set.
     */
    private boolean setCustomerField(JsonElement value, String role) {
        boolean set = false;
        for (LayoutFieldView field : fieldItems) {
            String fieldTicketRole = field.getModel().getTicketRole();
            if (role.equals(fieldTicketRole)) {
                field.getViewType().setValue(value.getAsString());
                set = true;
            }
            FieldHandler fieldHandler = field.getViewType().getDelegate();
            if (fieldHandler != null) {
                set |= fieldHandler.setCustomerField(value, role);
            }
        }
        return set;
    }

    /**
     * Depth first: a field comes before the fields of its own delegate handler.
     */
    public final List<CredentialsFilter> getSelectableFields() {
        List<CredentialsFilter> list = new ArrayList<>();
        for (LayoutFieldView fieldView : fieldItems) {
            ViewType viewType = fieldView.getViewType();
            if (viewType instanceof CredentialsFilter) {
                list.add((CredentialsFilter) viewType);
            }
            FieldHandler delegate = viewType.getDelegate();
            if (delegate != null) {
                list.addAll(delegate.getSelectableFields());
            }
        }
        return list;
    }

    public final List<ValueListener> getInputFields() {
        List<ValueListener> list = new ArrayList<>();
        for (LayoutFieldView fieldView : fieldItems) {
            ViewType viewType = fieldView.getViewType();
            if (viewType instanceof ValueListener) {
                list.add((ValueListener) viewType);
            }
            FieldHandler delegate = viewType.getDelegate();
            if (delegate != null) {
                list.addAll(delegate.getInputFields());
            }
        }
        return list;
    }

    /**
     * Subclasses of type match too; the unchecked cast is covered by the isAssignableFrom check.
     */
    public final <T extends ViewType> List<T> getFieldsOfType(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (LayoutFieldView fieldView : fieldItems) {
            ViewType viewType = fieldView.getViewType();
            if (type.isAssignableFrom(viewType.getClass())) {
                list.add((T) viewType);
            }
            FieldHandler delegate = viewType.getDelegate();
            if (delegate != null) {
                list.addAll(delegate.getFieldsOfType(type));
            }
        }
        return list;
    }

    /**
     * The LinkedHashMap keeps the request entries in field order; personalization-locked fields
     * add nothing.
     */
    public ProductSummary toFormData(boolean includeHidden) {
        LinkedHashMap<String, String> requests = new LinkedHashMap<>();
        for (LayoutFieldView f : fieldItems) {
            if (!f.isPersonalizationLocked()) {
                f.getViewType().addToRequest(requests, includeHidden);
            }
        }
        return new ProductSummary("", requests);
    }

    /**
     * Calling this again is a no-op until destroyFields resets the flag.
     */
    public final void initializeFields() {
        if (!initialized) {
            for (LayoutFieldView fieldView : fieldItems) {
                fieldView.getViewType().enable();
            }
            initialized = true;
        }
    }

    /**
     * Resets the flag so a later initializeFields enables the fields again.
     */
    public final void destroyFields() {
        for (LayoutFieldView fieldView : fieldItems) {
            fieldView.getViewType().disable();
        }
        initialized = false;
    }

    /**
     * Tells every field it is hidden, so fields stop what runs while they are shown (location
     * updates, pending image loads).
     */
    public final void pauseFields() {
        for (LayoutFieldView fieldView : fieldItems) {
            fieldView.getViewType().onHidden();
        }
    }

    /**
     * Makes the same onHidden call on every field as pauseFields.
     */
    public final void hideFields() {
        for (LayoutFieldView fieldView : fieldItems) {
            fieldView.getViewType().onHidden();
        }
    }

    /**
     * Only results whose intent carries a ValidationTarget under BaseFragment.ARG_FIELD reach a
     * field; others are ignored.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            ValidationTarget target = data.getParcelableExtra(BaseFragment.ARG_FIELD);
            if (target != null) {
                handleActivityResult(target, requestCode, resultCode, data);
            }
        }
    }

    public final void handleActivityResult(@NonNull ValidationTarget target, int requestCode, int resultCode, Intent data) {
        LayoutFieldView f = getField(target);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        } else {
            LogCat.e("FieldHandler", "onActivityResult: field not found: ".concat(String.valueOf(target)));
            checkProductIdentifier();
        }
    }

    private void checkProductIdentifier() {
        if (usesSubproducts()) {
            ProductKey productIdentifier = getProduct();
            String.valueOf(productIdentifier.toDisplayString());
        }
    }

    /**
     * With false, getField looks only at this handler's own fields.
     */
    public boolean usesSubproducts() {
        return false;
    }
}
