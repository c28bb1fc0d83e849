package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldHandler;

/**
 * An implementation of this interface can be asked for its {@link FieldHandler}.
 */
public interface ViewHolderSource
{
    /**
     * Return the {@link FieldHandler} of this interface implementation.
     *
     * @return FieldHandler
     */
    FieldHandler getFieldHandler();
}
