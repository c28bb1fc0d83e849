/*
 * Base for per-field behaviors. Both hooks are empty no-ops, so a subclass overrides only the ones
 * it needs.
 */
package de.rendavia.mticket.view.behavior;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.view.field.ViewType;

public abstract class ViewBehavior {

  public void onClick(ViewType viewType) {

  }

  public void putJsonValue(ViewType viewType, JsonObject json, boolean ignoreLocalErrors,
      boolean forFavourite) {

  }

}
