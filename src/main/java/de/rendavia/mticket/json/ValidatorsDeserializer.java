/*
 * Builds field validators for one view type from a JSON array of rule objects. Each object's
 * "type" string picks the validator class and the extra keys that are read, and every validator
 * also gets the object's "message" as error text. Patterns go through PhpPatternCompiler, and
 * fixed dates through DateValidator's shared format, whose ParseException is rethrown as
 * JsonParseException.
 */
package de.rendavia.mticket.json;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.util.PhpPatternCompiler;
import de.rendavia.mticket.view.field.ViewType;
import de.rendavia.mticket.view.validator.DateValidator;
import de.rendavia.mticket.view.validator.FieldEqualsValidator;
import de.rendavia.mticket.view.validator.FixedDateValidator;
import de.rendavia.mticket.view.validator.MaxLengthValidator;
import de.rendavia.mticket.view.validator.MaxValueValidator;
import de.rendavia.mticket.view.validator.MinLengthValidator;
import de.rendavia.mticket.view.validator.MinValueValidator;
import de.rendavia.mticket.view.validator.NegatedValidator;
import de.rendavia.mticket.view.validator.PatternOfOtherValidator;
import de.rendavia.mticket.view.validator.RegexValidator;
import de.rendavia.mticket.view.validator.RelativeDateValidator;
import de.rendavia.mticket.view.validator.RequiredForOthersValidator;
import de.rendavia.mticket.view.validator.Validator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ValidatorsDeserializer {

    /**
     * @param vType           Type of a view. See {@link ViewType}
     * @param validatorsArray array of validators json object to parse
     * @return List of parsed validators
     * @throws JsonParseException in case of an invalid or unknown element.
     */
    public static List<Validator> parseValidators(ViewType vType, JsonArray validatorsArray) throws JsonParseException {
        // Sized to the array, but entries without a type are skipped, so the list can end up
        // shorter.
        ArrayList<Validator> listOfValidators = new ArrayList<>(validatorsArray.size());
        for (JsonElement element : validatorsArray) {
            // Each element must be a JSON object.
            JsonObject validatorJson = element.getAsJsonObject();
            try {
                String type = null;
                // When GsonHolder.isJsonEmpty judges "type" empty, the loop skips the entry
                // instead of failing.
                if (!GsonHolder.isJsonEmpty(validatorJson.get("type"))) {
                    type = validatorJson.get("type").getAsString();
                }
                if (type == null) {
                    continue;
                }
                // Every entry that has a type must carry a "message" string.
                String errorMessage = validatorJson.get("message").getAsString();
                Validator validator = null;
                if ("required".equals(type)) {
                    validator = new NegatedValidator(vType, errorMessage);

                } else if ("required_for_others".equals(type)) {
                    validator = new RequiredForOthersValidator(vType, errorMessage);

                } else if ("required_if".equals(type)) {
                    // "required_if" reads a pattern plus the name of another field and passes both
                    // to PatternOfOtherValidator.
                    String pattern = validatorJson.get("pattern").getAsString();
                    String fieldName = validatorJson.get("field").getAsString();
                    validator = new PatternOfOtherValidator(vType, errorMessage, PhpPatternCompiler.compilePhpPattern(pattern), fieldName);

                } else if ("regexp".equals(type)) {
                    String pattern = validatorJson.get("pattern").getAsString();
                    validator = new RegexValidator(vType, errorMessage, PhpPatternCompiler.compilePhpPattern(pattern));

                } else if ("min_length".equals(type)) {
                    int minLength = validatorJson.get("min_length").getAsInt();
                    validator = new MinLengthValidator(vType, errorMessage, minLength);

                } else if ("max_length".equals(type)) {
                    int maxLength = validatorJson.get("max_length").getAsInt();
                    validator = new MaxLengthValidator(vType, errorMessage, maxLength);

                } else if ("min".equals(type)) {
                    int minValue = validatorJson.get("min").getAsInt();
                    validator = new MinValueValidator(vType, errorMessage, minValue);

                } else if ("max".equals(type)) {
                    int maxValue = validatorJson.get("max").getAsInt();
                    validator = new MaxValueValidator(vType, errorMessage, maxValue);

                } else if ("min_date".equals(type)) {
                    // Date bounds read the same "min" and "max" keys as the numeric bounds, but as
                    // date strings parsed by the shared format instead of as integers.
                    String minDateStr = validatorJson.get("min").getAsString();
                    Date minDate = DateValidator.dateFormat.parse(minDateStr);
                    validator = new FixedDateValidator(vType, type, errorMessage, minDate);

                } else if ("max_date".equals(type)) {
                    String maxDateStr = validatorJson.get("max").getAsString();
                    Date maxDate = DateValidator.dateFormat.parse(maxDateStr);
                    validator = new FixedDateValidator(vType, type, errorMessage, maxDate);

                } else if("min_relative_date".equals(type)) {
                    // Both relative variants build the same class, and the type string passed in
                    // tells it which bound applies. Example:
                    // {"type":"min_relative_date","min_relative":3} gives an offset of 3.
                    int minDaysOffset = validatorJson.get("min_relative").getAsInt();
                    validator = new RelativeDateValidator(vType, type, errorMessage, minDaysOffset);

                } else if("max_relative_date".equals(type)) {
                    int maxDaysOffset = validatorJson.get("max_relative").getAsInt();
                    validator = new RelativeDateValidator(vType, type, errorMessage, maxDaysOffset);

                } else if ("equal_to_field".equals(type)) {
                    String fieldName = validatorJson.get("field").getAsString();
                    validator = new FieldEqualsValidator(vType, errorMessage, fieldName);

                } else {
                    // Unknown types fail the whole parse, unlike entries with no type, which are
                    // skipped.
                    throw new JsonParseException("unknown Validator type: " + type);
                }
                listOfValidators.add(validator);

            } catch (ParseException ex) {
                throw new JsonParseException(ex);
            }
        }
        return listOfValidators;
    }
}
