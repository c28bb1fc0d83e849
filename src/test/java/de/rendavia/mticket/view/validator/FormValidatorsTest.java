/*
 * Opens the group day ticket form and climbs from the Passengers label to the view that owns the
 * field. For each validator definition, takes builds a single Validator from JSON, stores a value
 * in the field and returns the verdict. Every call reuses the same field and overwrites its stored
 * value, so the cases cannot affect one another through that value. Before the cross-field rules
 * are checked, product_id on the same block is set, because equal_to_field and required_if read it
 * from there.
 */
package de.rendavia.mticket.view.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import de.rendavia.gson.JsonParser;
import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.buyticket.product.BuyJobTest;
import de.rendavia.mticket.json.ValidatorsDeserializer;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.ViewType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The validators a product form's fields get from their definitions, each refusing one value and
 * accepting another, on the Passengers field of the stand-in's group day ticket form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class FormValidatorsTest {

    // Runs before and after each test, so no signed-in user crosses between tests.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /** Whether the validator the JSON defines takes the field's value. */
    private static boolean takes(ViewType field, String validator, String value) {
        // parseValidators takes an array, so the single definition is wrapped in brackets and
        // get(0) takes its only validator.
        Validator parsed = ValidatorsDeserializer.parseValidators(field,
                new JsonParser().parse("[" + validator + "]").getAsJsonArray()).get(0);
        // The validator reads the value from the field, so the value is stored first.
        field.setStoredValue(value);
        return parsed.validate(field, false);
    }

    @Test
    public void eachValidatorRefusesABadValueAndTakesAGoodOne() throws Exception {
        // Opens the group ticket form. The wait below lasts until its Passengers label is in the
        // view tree.
        Activity screen = BuyJobTest.showGroupTicket(false);
        View window = screen.getWindow().getDecorView();
        assertTrue(ShopHost.until(() -> Screens.find(window, "Passengers") != null, 5000));
        View view = Screens.find(window, "Passengers");
        // Climbs parent by parent from the label until it reaches the LayoutFieldView that owns
        // the field. The label must sit inside one.
        while (!(view instanceof LayoutFieldView)) {
            view = (View) view.getParent();
        }
        ViewType field = ((LayoutFieldView) view).getViewType();
        // The max rule refuses "five" yet takes "-1": a value that is not a number fails, and only
        // the upper bound applies. The max_date rule refuses one second past its limit but takes
        // the limit itself. The relative-date rows use values far before and after the present, so
        // they hold on any day the test runs.
        String[][] cases = {
                // validator, refused, taken
                {"{type:'required',message:'m'}", "", "2"},
                {"{type:'regexp',pattern:'/^[0-9]+$/',message:'m'}", "2a", "12"},
                {"{type:'min_length',min_length:2,message:'m'}", "1", "12"},
                {"{type:'max_length',max_length:2,message:'m'}", "123", "12"},
                {"{type:'min',min:2,message:'m'}", "1", "2"},
                {"{type:'max',max:5,message:'m'}", "6", "5"},
                {"{type:'max',max:5,message:'m'}", "five", "-1"},
                {"{type:'min_date',min:'2026-01-01',message:'m'}", "2025-12-31", "2026-01-01"},
                {"{type:'max_date',max:'2026-01-01',message:'m'}", "2026-01-01 00:00:01", "2026-01-01"},
                {"{type:'min_relative_date',min_relative:-1,message:'m'}", "2000-01-01", "2100-01-01"},
                {"{type:'max_relative_date',max_relative:-18,message:'m'}", "2100-01-01", "2000-01-01"},
        };
        // Each case is run twice, once with the refused value and once with the taken value. The
        // message names the validator and the value, so a failure points at the row.
        for (String[] c : cases) {
            assertFalse(c[0] + " refuses " + c[1], takes(field, c[0], c[1]));
            assertTrue(c[0] + " takes " + c[2], takes(field, c[0], c[2]));
        }
        // the length and pattern limits leave an empty value to "required"
        assertTrue(takes(field, "{type:'min_length',min_length:2,message:'m'}", ""));
        assertTrue(takes(field, "{type:'regexp',pattern:'/^[0-9]+$/',message:'m'}", ""));

        // rules on another field of the block
        ((LayoutFieldView) view).getBlock().findField("product_id").getViewType().setStoredValue("5");
        // With product_id set to "5", equal_to_field refuses "4" and takes "5".
        assertFalse(takes(field, "{type:'equal_to_field',field:'product_id',message:'m'}", "4"));
        assertTrue(takes(field, "{type:'equal_to_field',field:'product_id',message:'m'}", "5"));
        // A field name the block does not have makes the rule refuse, even for a value that would
        // otherwise match.
        assertFalse(takes(field, "{type:'equal_to_field',field:'no_such_field',message:'m'}", "5"));
        // required_if: this field is needed while the other one matches the pattern
        assertFalse(takes(field, "{type:'required_if',field:'product_id',pattern:'/5/',message:'m'}", null));
        // "5" does not match /7/, so the field is not required and a null value passes.
        assertTrue(takes(field, "{type:'required_if',field:'product_id',pattern:'/7/',message:'m'}", null));
        // Once the field has a value, the rule passes even though the other field matches the
        // pattern.
        assertTrue(takes(field, "{type:'required_if',field:'product_id',pattern:'/5/',message:'m'}", "2"));
    }
}
