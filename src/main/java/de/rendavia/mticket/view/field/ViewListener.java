/*
 * Declares a single hook for handing a ViewBehavior to a view.
 */
package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.behavior.ViewBehavior;

public interface ViewListener
{
    void setBehavior(final ViewBehavior behavior);
}
