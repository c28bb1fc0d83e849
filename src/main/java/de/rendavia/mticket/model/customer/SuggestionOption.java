package de.rendavia.mticket.model.customer;

import java.util.List;

/**
 * One suggested address
 */
public final class SuggestionOption {

    /**
     * Description of this option
     */
    private String description;
    /**
     * Address data of this option
     */
    List<OptionParameter> parameters;

    public final String getDescription() {
        return description;
    }

    /**
     * May be null; no default list is created.
     */
    public final List<OptionParameter> getParameters() {
        return parameters;
    }
}
