package de.rendavia.mticket.model.customer;

import java.util.List;

/**
 * Suggested addresses with a title and a description.
 */
public final class AddressSuggestions {

    /**
     * List of suggested address options
     */
    private List<SuggestionOption> options;
    /**
     * Title of suggested addresses
     */
    private String title;
    /**
     * Description of suggested addresses
     */
    private String description;

    /**
     * May be null; CustomerResponse.hasSuggestions checks for both null and empty.
     */
    public final List<SuggestionOption> getOptions() {
        return options;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }
}
