/*
 * Represents a named storage holding a list of StorageItem values, bound to the JSON keys name and
 * values. It is passed between components as a Parcelable and also marked Serializable. Equality
 * and hashing compare the name and the item list, so the same items in another order make two
 * storages unequal.
 */
package de.rendavia.mticket.model.storage;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.annotations.Expose;
import de.rendavia.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Storage implements Parcelable, Serializable
{
	/**
	 * A fixed serialVersionUID keeps Java serialization compatible while the field layout stays
	 * the same.
	 */
	private static final long serialVersionUID = -3231868767374487811L;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("values")
	private List<StorageItem> storageItems = null;

	public Storage()
	{
	}

	/**
	 * Reads the name, then the list, mirroring writeToParcel. The list is always a new ArrayList,
	 * and readList needs StorageItem's class loader to rebuild the items.
	 */
	protected Storage(Parcel in)
	{
		name = in.readString();
		storageItems = new ArrayList<>();
		in.readList(storageItems, StorageItem.class.getClassLoader());
	}

	/**
	 * Keeps the given list reference, so later changes to that list show through getStorageItems.
	 */
	public Storage(String name, List<StorageItem> storageItems)
	{
		this.name = name;
		this.storageItems = storageItems;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<StorageItem> getStorageItems()
	{
		return storageItems;
	}

	public void setStorageItems(List<StorageItem> storageItems)
	{
		this.storageItems = storageItems;
	}

	@Override
	public String toString()
	{
		return "Storage{" + "name='" + name + '\'' + ", storageItems=" + storageItems + '}';
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, storageItems);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		Storage storage = (Storage) o;
		return Objects.equals(name, storage.name) && Objects.equals(storageItems, storage.storageItems);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeList(storageItems);
	}

	public static final Creator<Storage> CREATOR = new Creator<Storage>()
	{
		@Override
		public Storage createFromParcel(Parcel in)
		{
			return new Storage(in);
		}

		@Override
		public Storage[] newArray(int size)
		{
			return new Storage[size];
		}
	};
}
