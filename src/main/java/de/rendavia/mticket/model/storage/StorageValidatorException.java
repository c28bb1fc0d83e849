package de.rendavia.mticket.model.storage;

/**
 * A storage name, key or value that the backend would not accept (see StorageValidator).
 */
public class StorageValidatorException extends Exception {
    /**
     * The message is handed unchanged to Exception and returned by getMessage.
     */
    public StorageValidatorException(String message) {
        super(message);
    }
}
