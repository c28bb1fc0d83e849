/*
 * Pairs a list of Resource objects with a hash string, exposed read-only through getters.
 */
package de.rendavia.mticket.model.resource;

import de.rendavia.mticket.model.JsonModel;

import java.util.List;

public class ResourceList extends JsonModel
{
	private List<Resource> resources;

	private String hash;

	public final List<Resource> getResources()
	{
		return resources;
	}

	public final String getHash()
	{
		return hash;
	}
}
