/*
 * Maps a JSON visibility rule to a rule object bound to the view type given at construction.
 * "always" and "never" give fixed rules, "on_demand" asks the view type to build its own
 * condition, and "condition" compiles a pattern and pairs it with a field name.
 */
package de.rendavia.mticket.json;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.util.PhpPatternCompiler;
import de.rendavia.mticket.view.field.ViewType;
import de.rendavia.mticket.view.fields.choice.AlwaysVisibleRule;
import de.rendavia.mticket.view.fields.choice.NeverVisibleRule;
import de.rendavia.mticket.view.fields.choice.PatternVisibilityRule;

import java.lang.reflect.Type;

public final class VisibleIfDeserializer implements JsonDeserializer {

    /**
     * Passed to every rule this instance builds, so one deserializer serves one form context.
     */
    private ViewType formContext;

    public VisibleIfDeserializer(ViewType formContext) {
        this.formContext = formContext;
    }

    @Override
    public final Object deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (element.isJsonObject()) {
            JsonObject dataMap = element.getAsJsonObject();
            if (dataMap.has("type") && dataMap.get("type").isJsonPrimitive()) {
                String visibleType = dataMap.get("type").getAsString();
                if ("always".equals(visibleType)) {
                    return new AlwaysVisibleRule(formContext);

                } else if ("never".equals(visibleType)) {
                    return new NeverVisibleRule(formContext);

                } else if ("on_demand".equals(visibleType)) {
                    // The view type, not this class, decides which rule is returned here.
                    return this.formContext.createVisibilityCondition();

                } else if ("condition".equals(visibleType)) {
                    // A condition needs both a "pattern" and a "field" string.
                    String pattern = dataMap.get("pattern").getAsString();
                    String fieldName = dataMap.get("field").getAsString();
                    PatternVisibilityRule visRule = new PatternVisibilityRule(formContext, PhpPatternCompiler.compilePhpPattern(pattern), fieldName);
                    return visRule;

                } else {
                    // Unknown types are only logged and give null. A non-object element or a
                    // missing or non-primitive type also gives null, but without a log entry.
                    LogCat.e("VisibleIfDeserializer", "deserialize: unkown type=" + visibleType);
                }
            }
        }
        return null;
    }
}
