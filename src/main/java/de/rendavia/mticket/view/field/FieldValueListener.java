package de.rendavia.mticket.view.field;

/**
 * A listener that tells whether or not a value is active
 */
public interface FieldValueListener {

    /**
     * If value should influence the wizard
     * 
     * @return <code>true</code> if active <code>false</code> otherwise
     */
    public boolean isActive();
}
