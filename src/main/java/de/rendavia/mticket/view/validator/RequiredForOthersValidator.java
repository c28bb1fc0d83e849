package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.FieldValueListener;
import de.rendavia.mticket.view.field.ViewType;

/**
 * Fails if the switch of the block is checked and this field is empty.
 *
 */
public final class RequiredForOthersValidator extends Validator {
    
    /**
     * Create a new validator.
     * @param field the field
     * @param errorMessage the error message
     */
    public RequiredForOthersValidator(ViewType field, String errorMessage) {
        super(field, errorMessage);
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        // no check in dummy mode
        if (dummyMode) {
            // Always passes in dummy mode.
            return true;
        }
        // The block's field type acts as the switch. If it is missing, an error is logged and the
        // check passes.
        FieldValueListener switchList = getFormField().getFieldView().getBlock().getSubproductField();
        if (switchList != null) {
            boolean checked = switchList.isActive();
            boolean ret = true;
            if (checked) {
                // Emptiness is judged on the field this validator was built for, not on the field
                // argument.
                boolean empty = getFormField().isEmpty(dummyMode);
                if (empty) {
                    ret = false;
                }
            }
            return ret;
        }
        LogCat.e("RequiredForOthersValidator", "could not find switch");
        return true;
    }
}
