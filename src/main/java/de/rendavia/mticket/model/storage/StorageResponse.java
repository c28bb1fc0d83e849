/*
 * Bundles the storage entries and error entries of one response. Only the storage list has a
 * getter; the errors appear only in toString.
 */
package de.rendavia.mticket.model.storage;

import java.util.List;

public class StorageResponse
{
	private List<ErrorResponse> errors;

	private List<Storage> storage;

	public StorageResponse(List<Storage> storage, List<ErrorResponse> errors)
	{
		this.errors = errors;
		this.storage = storage;
	}

	public final List<Storage> getStorage()
	{
		return storage;
	}

	@Override
	public String toString()
	{
		return "StorageResponse{" + "storage=" + storage + ", errors=" + errors + "}";
	}

}
