/*
 * Callback receiving the locations LoadLocationsTask read from the database.
 */
package de.rendavia.mticket.fragment.location;

import de.rendavia.mticket.model.location.Location2;

import java.util.List;

public interface LocationsListener {

    void onLocationsLoaded(final List<Location2> locations);

}
