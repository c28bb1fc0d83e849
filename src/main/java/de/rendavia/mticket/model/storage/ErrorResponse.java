/*
 * Describes one error entry: an error UID and code, a free-form ref and a JSON data object, each
 * bound to the same JSON name. Equality and hashing use all four fields.
 */
package de.rendavia.mticket.model.storage;

import de.rendavia.gson.JsonObject;
import de.rendavia.gson.annotations.Expose;
import de.rendavia.gson.annotations.SerializedName;

import java.util.Objects;

public class ErrorResponse
{
	@Expose
	@SerializedName("errorUid")
	private String errorUid;

	@Expose
	@SerializedName("errorCode")
	private String errorCode;

	/**
	 * Typed Object, so its equality and hash depend on the runtime type it holds.
	 */
	@Expose
	@SerializedName("ref")
	private Object ref;

	@Expose
	@SerializedName("data")
	private JsonObject data;

	@Override
	public String toString()
	{
		return "errorUid: " + errorUid + ", errorCode: " + errorCode + ", ref: " + ref + ", data: " + data;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		ErrorResponse that = (ErrorResponse) o;
		return Objects.equals(errorUid, that.errorUid) && Objects.equals(errorCode, that.errorCode) && Objects.equals(ref, that.ref)
				&& Objects.equals(data, that.data);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(errorUid, errorCode, ref, data);
	}
}
