/*
 * toString serializes the runtime subclass, with its fields, as JSON.
 */
package de.rendavia.mticket.model;

import de.rendavia.mticket.common.GsonHolder;

public class JsonModel {

    @Override
    public String toString() {
        return GsonHolder.getGson().toJson(this, getClass());
    }
}
