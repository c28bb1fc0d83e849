package de.rendavia.mticket.model.error;

import de.rendavia.mticket.model.product.ProductKey;

/**
 * Identifies where a validation applies: the subproduct, the form block and the field.
 */
public interface ValidationTarget {


    /**
     * Returns the subproduct identifier, to which the current validation belongs to.
     *
     * @return subproduct identifier
     */
    ProductKey getProductIdentifier();

    /**
     * Returns the identifier of the problematic form block
     */
    String getFieldRequestBlock();

    /**
     * Returns the identifier of the problematic field
     */
    String getFieldName();
}
