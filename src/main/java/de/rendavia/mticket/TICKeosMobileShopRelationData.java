package de.rendavia.mticket;

/**
 * A reference from the host app to an external product of the shop: its service (may be empty,
 * then the backend's fallback service is used), reference and path.
 */
public interface TICKeosMobileShopRelationData {
    /**
     * Test for empty as well as null when falling back to the backend's service.
     */
    String getTMSService();

    String getTMSReference();

    String getTMSPath();
}
