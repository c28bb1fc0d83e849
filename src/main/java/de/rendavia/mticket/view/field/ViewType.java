package de.rendavia.mticket.view.field;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonNull;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.json.ValidatorsDeserializer;
import de.rendavia.mticket.json.VisibleIfDeserializer;
import de.rendavia.mticket.model.condition.AlwaysCondition;
import de.rendavia.mticket.model.condition.Condition;
import de.rendavia.mticket.model.error.DateCorrection;
import de.rendavia.mticket.model.error.ProductValidation;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.fields.choice.AlwaysVisibleRule;
import de.rendavia.mticket.view.fields.choice.VisibilityRule;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.validator.NegatedValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.tickeos.mobile.android.R;

import java.util.List;
import java.util.Map;

/**
 * abstract ViewType with functionalities that are shared by all subclasses
 */
public abstract class ViewType implements View.OnClickListener {

    /**
     * The layout field that hosts this type and supplies its model, context, block and session;
     * fixed for the lifetime of this object.
     */
    private final LayoutFieldView fieldView;
    private final FieldView holder;
    protected boolean enabled = true;
    /**
     * whether this ViewType is active
     * <p/>
     * use {@link #enable()} and {@link #disable()} to modify
     */
    private boolean active;

    private final View view;
    /**
     * Keep the current value in memory, no matter what the view this
     * ViewType is holding displays
     */
    private String value;
    /**
     * the current validation error message
     */
    private String validationError;
    /**
     * the value being validated, only set while a validation is running
     */
    private String pendingValue;

    /**
     * @see #isShown()
     */
    private boolean visible = true;

    /**
     * group of {@link Validator} that can verify the current value of this
     * ViewType
     */
    private ValidatorList validators;

    private VisibilityRule visibleIf;
    public Condition changeableIf;

    /**
     * Constructor
     *
     * @param fieldView associated model
     */
    public ViewType(LayoutFieldView fieldView) {
        this(fieldView, true);
    }

    /**
     * Constructor
     *
     * @param fieldView associated model
     * @param enabled   is this field initially enabled or disabled?
     */
    public ViewType(LayoutFieldView fieldView, boolean enabled) {
        // Order matters here: the enabled flag is set before the holder exists, so setEnabledState
        // skips the view work while view is still null.
        super();

        setEnabledState(enabled);
        this.fieldView = fieldView;

        // Validators are built before the holder so createHolder in a subclass can already rely on
        // them; they must not touch the holder or view.
        validators = createValidators();
        // createHolder runs while this constructor is still executing, so subclass fields with
        // initialisers are not assigned yet when it is called.
        holder = createHolder(LayoutInflater.from(getContext()), fieldView.getModel());
        if (holder != null) {
            view = holder.getContainer();
        } else {
            view = null;
        }

        // set description only when it has graphic content
        if (holder != null) {
            String description = getDescription();
            // A description made only of whitespace or control characters is treated like a
            // missing one and hidden.
            if (description == null || !TextUtils.isGraphic(description)) {
                holder.setDescriptionVisibility(View.GONE);
            } else {
                holder.setDescriptionText(description);
                holder.setDescriptionVisibility(View.VISIBLE);
            }
        }

        // Without a "visibleif" entry the field is always visible; with one, the deserializer
        // builds a rule bound to this ViewType.
        JsonElement element = fieldView.getModel().getContent().get("visibleif");
        visibleIf = !GsonHolder.isJsonEmpty(element) ? new GsonBuilder()
                .registerTypeAdapter(VisibilityRule.class, new VisibleIfDeserializer(this)).create()
                .fromJson(element, VisibilityRule.class) : new AlwaysVisibleRule(this);

        element = fieldView.getModel().getContent().get("changeableif");
        // A missing "changeableif" entry yields AlwaysCondition, so the field is changeable unless
        // the content restricts it.
        changeableIf = !GsonHolder.isJsonEmpty(element) ? GsonHolder.getGson().fromJson(element,
                Condition.class) : new AlwaysCondition();

        // Visibility and enabled state are applied only after both rules exist, since isShown and
        // isChangeable read them.
        updateVisibility();

        setEnabledState(isChangeable());

        if (view != null) {
            view.setOnClickListener(this);
        }

        // Focus is only configured when a holder exists; a focusable field must be both shown and
        // changeable.
        if (holder != null) {
            fieldView.setFocusable(isFocusable());
            fieldView.setFocusableInTouchMode(isFocusable());
        }
    }

    /**
     * Builds a bundle key unique per class, product, request block, field name and tag, so saved
     * state of different fields does not collide.
     */
    public final String buildKey(Class<? extends ViewType> viewType, String key) {
        return viewType.getName() + "/pident:" + getFieldSettings() + "/blk:"
                + fieldView.getModel().getRequestBlock() + "/field:" + fieldView.getModel().getName()
                + "/tag:" + key;
    }

    /**
     * Builds a bundle key unique per class and tag, for keys that are fixed before any field
     * exists.
     */
    public static String bundleKey(Class<? extends ViewType> viewType, String key) {
        return viewType.getName() + "/tag:" + key;
    }

    public final ProductKey getFieldSettings() {
        return fieldView.getBlock().getBlock().getProductIdentifier();
    }

    public VisibilityRule createVisibilityCondition() {
        return new AlwaysVisibleRule(this);
    }

    /**
     * Initialises this View with its fixed value if it is not changeable,
     * otherwise with its default value.
     */
    public void setDefaultValue() {
        // A non-changeable field takes its fixed "value" from the content; a changeable field or
        // an empty fixed value falls back to the default.
        JsonElement value = null;
        if (!isChangeable()) {
            value = fieldView.getModel().getContent().get("value");
        }

        if (GsonHolder.isJsonEmpty(value)) {
            value = getDefaultJson();
        }

        setValueFromJson(value);
    }

    /**
     * Returns if the {@link VisibilityRule} of this field described in the
     * {@link FormField} is fulfilled or not.
     *
     * @return true if the ViewTypes visibility rule is true or there were no
     * visible rule defined
     */
    public final boolean isConditionMet() {
        // A null rule counts as met, so visibility then depends only on the manual visible flag.
        return visibleIf == null || visibleIf.isVisible();
    }

    /**
     * Returns if the FormField of this ViewType is visible or not.
     * <p>
     * This field can be hidden manually using {@link #setVisibleState(boolean)}
     *
     * @return is this field as meant to be shown by this FieldView
     */
    public final boolean isShown() {
        return visible && isConditionMet();
    }

    public final boolean isChangeable() {
        return changeableIf == null || changeableIf.evaluate();
    }

    public boolean isFocusable() {
        return isShown() && isChangeable();
    }

    /**
     * Reads the raw JSON text, so only a literal true gives true; a quoted "true" string
     * serialises with quotes and yields false.
     */
    public final boolean isRequired() {
        JsonElement e = fieldView.getModel().getContent().get("required");
        return e != null && Boolean.valueOf(e.toString());
    }

    public boolean isSavedToFavourites() {
        // Same parsing as isRequired: only an unquoted JSON true counts.
        JsonElement e = fieldView.getModel().getContent().get("save_to_favourites");
        return e != null && Boolean.valueOf(e.toString());
    }

    /**
     * marks this view as no longer active
     */
    public void disable() {
        // Only toggles the active flag read by isEnabled; the UI enabled state is handled
        // separately by setEnabledState.
        active = false;
    }

    /**
     * marks this view as active
     */
    public void enable() {
        active = true;
    }

    public final boolean isEnabled() {
        return active;
    }

    /**
     * Gets the themed context associated with the layout of this FieldType
     *
     * @return themed context that should be used thorough the view methods
     * (e.g. create Dialogs).
     */
    public final Context getContext() {
        return fieldView.getContext();
    }

    /**
     * Gets the resources of the context of this layout Field
     *
     * @return Resources of the field's context
     */
    public final Resources getResources() {
        return fieldView.getContext().getResources();
    }

    /**
     * @return the group of Validators of this field
     */
    public final ValidatorList getValidators() {
        return validators;
    }

    /**
     * Retrieves the initial value or value currently saved on this ViewType
     *
     * @return value saved on this ViewType
     */
    public String getValue() {
        return value;
    }

    /**
     * Checks if the value currently held by this ViewType passes all
     * associated validators
     *
     * @param verify if set, the error is shown to the user and, if still unhandled,
     *               added to the given list
     * @return true if validation failed, false otherwise
     */
    public boolean validate(boolean verify, List<UnhandledError> errors) {
        // Validates the stored value rather than a pending one, since no pending value is set
        // here.
        ValidationError error = findValidationError(false);
        if (error != null) {
            // Without verify only the result is reported; no message is shown and the list is not
            // touched.
            if (verify) {
                onValueChanged(error.getErrorMessage());
                UnhandledError unhandledError = applyError(error);
                // A null result means the error was already shown in the visible holder, so
                // nothing is added.
                if (errors != null && unhandledError != null) {
                    errors.add(unhandledError);
                }
            }
            // Note the inverted sense: true means validation failed.
            return true;
        } else {
            clearValidation();
            return false;
        }
    }

    public void setValue(String value) {
        setValueWithValidation(value, true);
    }

    /**
     * Sets the given value if it passes validation
     *
     * @param value         desired to be used
     * @param validateInput whether the holder view should be updated with the new value
     */
    public final void setValueWithValidation(String value, boolean validateInput) {

        // On failure the value is not stored and the holder keeps its old content; only
        // onValueChanged receives the message.
        ValidationError error = validateValue(value);
        if (error != null) {
            onValueChanged(error.getErrorMessage());
            return;
        }

        updateValue(value, validateInput);
    }

    /**
     * Stores the given value without updating the UI
     *
     * @param value to be associated
     */
    public final void setStoredValue(String value) {
        this.value = value;
    }

    /**
     * Objects and arrays are stored as their JSON text, primitives as their plain string, and
     * empty or null JSON as a null value.
     */
    public void setValueFromJson(JsonElement value) {
        if (GsonHolder.isJsonEmpty(value)) {
            applyValue(null);
        } else if (value.isJsonObject() || value.isJsonArray()) {
            applyValue(value.toString());
        } else {
            applyValue(value.getAsString());
        }
    }

    public void applyValue(String value) {
        updateValue(value, true);
    }

    /**
     * Clears any correction message and validation state before storing, so a new value never
     * keeps an old error.
     */
    public void updateValue(String value, boolean updateView) {
        final String oldValue = getValue();

        hideMessage();
        clearValidation();

        this.value = value;

        // Callers pass false when the view already shows the value, to avoid writing it back into
        // the holder.
        if (updateView) {
            // 1: show value
            updateHolder(holder, value, 1);
        }

        // Listeners are told only on an actual change; null to null or equal strings send nothing.
        if (value == null ? oldValue != null : !value.equals(oldValue)) {
            fieldView.notifyListeners();
        }
    }

    /**
     * Verify if the incoming value is valid
     *
     * @return error to be shown to the user
     */
    private ValidationError validateValue(String value) {
        // pending value when validating method are acting upon
        pendingValue = value;

        final ValidationError error;
        try {
            error = findValidationError(true);
        } finally {
            pendingValue = null;
        }
        return error;
    }

    /**
     * @param selfValidationSafe true if the pending value should be validated instead of the stored one
     * @return an error if validation fails, null otherwise
     */
    private ValidationError findValidationError(boolean selfValidationSafe) {
        ValidationError error = null;

        // Every failing validator contributes to one combined message, reported against this
        // field's request block and name.
        if (!validators.validate(this, selfValidationSafe)) {

            String errorMessage = validators.formatMessage(this);
            error = new ValidationError(fieldView.getModel().getRequestBlock(), fieldView.getModel().getName(),
                    errorMessage);
        }

        return error;
    }

    /**
     * Retrieves the current value in force to be used for this ViewType,
     * according to requester policy
     *
     * @param useTaintedVal if the unverified value should be taken into count
     * @return value being used
     */
    public final String getCurrentValue(boolean useTaintedVal) {
        // While no validation is running the pending value is null, so callers asking for it get
        // null.
        return useTaintedVal ? pendingValue : getValue();
    }

    /**
     * Takes the error and acts accordingly
     * <p/>
     * If the field is shown, the error is displayed in its holder;
     * otherwise it is returned as unhandled error.
     *
     * @param error the verification error this should address
     * @return the still unhandled error
     */
    public UnhandledError applyError(ValidationError error) {

        // A hidden field cannot show its error, so the error is returned for the caller to report
        // elsewhere.
        if (isShown()) {
            validationError = error.getErrorMessage();
            // 2: show error
            updateHolder(holder, error.getErrorMessage(), 2);
            return null;
        } else {
            return new UnhandledError(this, error);
        }
    }

    /**
     * Retrieves the error associated to this view if any.
     *
     * @return message associated to the presence error
     */
    public final String getValidationError() {
        return validationError;
    }

    public void clearValidation() {
        validators.reset();
        validationError = null;
        // State 0 only refreshes colours; the error text is then cleared on the holder explicitly.
        final FieldView holder = getHolder();
        if (holder != null) {
            updateHolder(holder, null, 0);
            holder.setErrorText(null);
            holder.setErrorVisibility(View.GONE);
        }
    }

    public final boolean hasError() {
        boolean hasInvalid = false;
        // Stops at the first failed validator; a stored error message also counts.
        for (int i = 0, s = validators.size(); !hasInvalid && i < s; i++) {
            hasInvalid = validators.get(i).isFailed();
        }
        return hasInvalid || validationError != null;
    }

    /**
     * Updates the views visibility state according to {@link #isShown()}
     * <p/>
     * Can be called directly to update visibility state of this field.
     */
    protected final void updateVisibility() {
        if (view != null) {
            if (isShown()) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks if the view should show/hide its content
     *
     * @param visible if set the holder view should be visible. Default is visible
     */
    public final void setVisibleState(boolean visible) {
        this.visible = visible;
        updateVisibility();
    }

    protected void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        // Before the constructor assigns the view this only records the flag, since updateHolder
        // needs a holder.
        if (view != null) {
            view.setEnabled(enabled);
            updateHolder(holder, null, 0);
        }
    }

    /**
     * Refresh the enabled status according to {@link #isChangeable()}.
     *
     * @param forceDisabled if true the field is disabled, otherwise it takes its normal state
     */
    public final void refreshEnabled(boolean forceDisabled) {
        if (forceDisabled) {
            setEnabledState(false);
        } else {
            setEnabledState(isChangeable());
        }
    }

    /**
     * Adds the value of this field to the given request map if it has a value and is visible.
     *
     * @param requests       map of request keys to values
     * @param favouritesOnly if set, only fields that are saved to favourites are added
     */
    public void addToRequest(Map<String, String> requests, boolean favouritesOnly) {
        // Only fields with a value that are visible both as holder and as layout field go into the
        // request; favouritesOnly further limits it to fields marked for favourites.
        if (hasValue()) {
            if (view != null && view.getVisibility() == View.VISIBLE && fieldView.getVisibility() == View.VISIBLE
                    && (!favouritesOnly || isSavedToFavourites())) {
                requests.put(getRequestKey(), getRequestValue());
            }
        }
    }

    /**
     * Called when the data is being gathered for JSON payload.
     * Implementations add their value using {@link #addField(JsonObject, JsonElement)}.
     *
     * @param command JSON object to be used to store items
     */
    public abstract void addToJson(final JsonObject command, boolean isModelRequest, boolean allFieldsWanted);

    /**
     * @return get the value to be sent to the web request
     */
    protected String getRequestValue() {
        return value;
    }

    /**
     * @return get the key that identifies this field in the web request
     */
    protected String getRequestKey() {
        // The request key is the model label, not the field name used for JSON payloads.
        return fieldView.getModel().getLabel();
    }

    public final boolean hasValue() {
        return value != null;
    }

    @Override
    public void onClick(View v) {
        bindHolder(holder);
    }


    /**
     * Sets the view associated with this ViewHolder into its UI
     *
     * @param holder to be applied into the UI
     */
    protected abstract void bindHolder(FieldView holder);

    public FieldView getHolder() {
        return holder;
    }

    public FieldHandler getDelegate() {
        return null;
    }

    /**
     * Creates a set of Validator according to the Form Field stored
     *
     * @return group of created Validators (never null)
     */
    protected ValidatorList createValidators() {
        // Never returns null; a broken "validators" entry is logged and the list stays without
        // those validators.
        ValidatorList validators = new ValidatorList();

        /**
         * Collect the validators defined in the field content
         */
        try {
            JsonElement val = fieldView.getModel().getContent().get("validators");
            if (!GsonHolder.isJsonEmpty(val)) {
                validators.addAll(ValidatorsDeserializer.parseValidators(this, val.getAsJsonArray()));
            }
        } catch (Exception exception) {
            LogCat.stackTrace("ViewType", "Exception while initialising Validators", exception);
        }

        /**
         * check Required field, search for Validator that provide such validation
         */
        if (isRequired()) {
            Validator notNull = null;

            // Only an exact NegatedValidator class counts, not a subclass of it; if one is already
            // present no second is added.
            for (int i1 = 0; i1 < validators.size(); i1++) {

                if (validators.get(i1).getClass().equals(NegatedValidator.class)) {
                    notNull = validators.get(i1);
                    break;
                }

            }

            if (notNull == null) {
                notNull = new NegatedValidator(this, fieldView.getContext().getResources()
                        .getString(R.string.field_required));
                validators.add(notNull);
            }

        }

        return validators;
    }

    /**
     * retrieves the default value associated to this ViewType
     *
     * @return an string indicating that the default exist or null otherwise
     */
    protected String getDefaultValue() {
        return null;
    }

    protected JsonElement getDefaultJson() {
        // An explicit JSON null default returns null, while a missing default without a fallback
        // returns JsonNull; setValueFromJson treats both as empty.
        if (fieldView.getModel().getContent().has("default")) {
            return fieldView.getModel().getContent().get("default").isJsonNull() ? null : fieldView.getModel().getContent().get("default");
        }

        String defaultValue = getDefaultValue();
        if (defaultValue == null) {
            return JsonNull.INSTANCE;
        }

        return new JsonPrimitive(defaultValue);
    }

    protected String getDescription() {
        return fieldView.getModel().getDescription();
    }

    protected abstract FieldView createHolder(LayoutInflater inflater, FormField model);

    /**
     * Adds the given string to the JSON object
     */
    public final void addStringField(final JsonObject json, String value) {
        addField(json, (value == null) ? JsonNull.INSTANCE : new JsonPrimitive(value));
    }

    /**
     * Adds the given json data to the respective json block response. The block is taken from the
     * field's model. If there is no block, a warning is logged and this does nothing
     */
    public final void addField(final JsonObject json, JsonElement value) {
        String blockName = fieldView.getModel().getRequestBlock();
        if (blockName == null) {
            LogCat.w("ViewType", "The field \"" + getFieldName() + "\" has no request_block");
        } else {
            // Fields of the same request block share one nested object, e.g. two fields in block
            // "a" end up as {"a":{"f1":..,"f2":..}}.
            JsonObject block = getOrCreateRequestBlock(json, blockName);
            block.add(getFieldName(), value);
        }
    }

    public String getFieldName() {
        return fieldView.getModel().getName();
    }

    /**
     * Retrieves one of the application / the product request blocks. If no such block exists so far, a new one will
     * be created and added.
     *
     * @param blocks the application / product request block (normally the "root" block)
     * @param name   the name of the block
     * @return the named block
     */
    private static JsonObject getOrCreateRequestBlock(JsonObject blocks, String name) {
        // Assumes any existing entry under this name is a JSON object; another type would fail the
        // cast.
        JsonObject block = (JsonObject) blocks.get(name);
        if (block == null) {
            block = new JsonObject();
            blocks.add(name, block);
        }
        return block;
    }

    /**
     * Updates the holder rendering according to its' current state
     * <p>
     * Note this must be implemented in the most suitable way per each ViewHolder available
     *
     * @param holder view to be updated
     * @param error  the value or error text to be shown
     * @param state  the view state to be used: 1 value, 2 error, anything else only refreshes the colors
     */
    protected void updateHolder(FieldView holder, String error, int state) {
        int themeColor;

        // The disabled colour is used for values and refreshes; the error state always uses the
        // error colour.
        if (enabled) {
            holder.getContainer().setEnabled(true);
            themeColor = android.R.attr.textColorPrimary;
        } else {
            holder.getContainer().setEnabled(false);
            themeColor = R.attr.tickeos_text_color_disabled;
        }

        if (state == 1) {
            holder.setValueText(error);
            holder.setValueColor(ViewUtils.getThemeColor(fieldView.getContext(), themeColor));
            holder.setErrorText(null);
            holder.setErrorVisibility(View.GONE);
        } else if (state == 2) {
            // Every displayed error is also reported to the tracker with the field name and
            // message.
            TrackerRegistry.getTracker().trackErrorEvent(fieldView.getModel().getName(),
                    error);
            final Context context = fieldView.getContext();
            holder.setErrorColor(ViewUtils.getThemeColor(context, R.attr.tickeos_text_color_error));
            holder.setValueColor(ViewUtils.getThemeColor(context, R.attr.tickeos_text_color_error));
            holder.setErrorText(error);
            holder.setErrorVisibility(View.VISIBLE);
        } else {
            holder.setValueColor(ViewUtils.getThemeColor(fieldView.getContext(), themeColor));
        }
    }

    public void onSaveState(Bundle out) {
    }

    public void onRestoreState(Bundle in) {
    }

    /**
     * Returns a handy name from this class with the name, request block and value
     * of the {@link FormField} associated with it.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name="
                + getFieldName() + " request_block="
                + fieldView.getModel().getRequestBlock() + " value="
                + getValue() + "}";
    }

    public final LayoutFieldView getFieldView() {
        return fieldView;
    }

    public final FormField getFieldDefinition() {
        return fieldView.getModel();
    }

    public final void startFragment(Fragment fragment, String tag) {
        // The field identifier is added only when the caller has not set one, so an existing
        // argument is kept.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }

        String argField = BaseFragment.ARG_FIELD;
        if (!args.containsKey(argField)) {
            args.putParcelable(argField, new FieldIdentifier(fieldView));
        }

        BaseFragment session = fieldView.getSession();
        session.startFragment(fragment, tag);
    }

    public final void startActivityForResult(Intent i, int requestCode) {
        fieldView.getSession().startActivityForResult(i, new FieldIdentifier(fieldView), requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public final BaseFragment getActivity() {
        return fieldView.getSession();
    }

    public final View getView() {
        return view;
    }

    /**
     * @return whether this field has a view of its own (a hidden field has none)
     */
    public final boolean hasView() {
        return view != null;
    }

    public final void focusNext() {
        // Moves focus to the next view below and opens its field; with no next view the soft
        // keyboard is toggled instead.
        View button = view.focusSearch(View.FOCUS_DOWN);
        if (button != null) {
            button.requestFocus();
            if (button instanceof LayoutFieldView) {
                ViewType vt = ((LayoutFieldView) button).getViewType();
                vt.bindHolder(vt.getHolder());
            }
        } else {
            // toggle the soft keyboard
            InputMethodManager input = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            input.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Applies a validation result for this field: a date correction sets the corrected value,
     * a graphic message is shown below the field.
     *
     * @param invalidation the validation result
     */
    public void accept(ProductValidation invalidation) {
        // A date correction is applied through applyValue, so it skips validation and updates the
        // view.
        if (invalidation instanceof DateCorrection) {
            applyValue(((DateCorrection) invalidation).getCorrectedValue());
        }

        if (invalidation.hasGraphicMessage()) {
            showMessage(invalidation.getMessage());
        }
    }

    /**
     * Show the information message below the {@link ViewType} of this item.
     *
     * @param message the translated message which should be displayed to the user
     */
    protected final void showMessage(CharSequence message) {
        FieldView holder = this.holder;
        if (holder != null) {
            holder.setCorrectionText(message);
            holder.setCorrectionVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides a message which was shown below the message view of {@link ViewType}.
     * The value and the error messages will not be affected.
     */
    protected final void hideMessage() {
        FieldView holder = this.holder;
        if (holder != null) {
            holder.setCorrectionText("");
            holder.setCorrectionVisibility(View.GONE);
        }
    }

    /**
     * Returns if the current value associated on this ViewType is
     * null or blank
     *
     * @param usePendingValue if the pending value should be checked instead of the stored one
     * @return true if the value is empty
     */
    public boolean isEmpty(boolean usePendingValue) {
        String str = getCurrentValue(usePendingValue);
        // Whitespace-only values count as empty.
        return str == null || str.trim().length() <= 0;
    }

    /**
     * Returns the registered field event handler.
     *
     * @return the registered field event handler.
     */
    public final FieldHandler getListener() {
        return listener;
    }

    /**
     * Registers a handler for field events.
     *
     * @param listener the listener to be notified
     */
    public final void setListener(FieldHandler listener) {
        this.listener = listener;
    }

    private FieldHandler listener;

    /**
     * Sends a view action event to the registered handler.
     *
     * @param event the view action event to be dispatched
     */
    public final void notifyListener(FieldEvent event) {
        if (listener != null) {
            listener.dispatchEvent(event);
        }
    }

    /**
     * Determines whether this field type implementation is supported.
     * <p>
     * This default implementation always returns {@code true}.
     * </p>
     *
     * @return {@code true} if the app supports this field type, {@code false} if not (and the field should be ignored)
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * Hook called when the field is shown.
     */
    public void onShown() {

    }

    /**
     * Hook called when the field is hidden.
     */
    public void onHidden() {

    }

    /**
     * Called with the error message when a value fails validation.
     *
     * @param errorMessage the validation error message.
     */
    public void onValueChanged(String errorMessage) {

    }
}
