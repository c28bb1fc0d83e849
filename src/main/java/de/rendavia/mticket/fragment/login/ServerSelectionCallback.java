/*
 * Hands a chosen identity provider from a server list row to its owner.
 */
package de.rendavia.mticket.fragment.login;

import de.rendavia.mticket.model.auth.IdentityProvider;

interface ServerSelectionCallback {
  void onServerSelected(IdentityProvider provider);
}
