/*
 * Provides static checks for storage names, keys and values. Each check throws
 * StorageValidatorException, with the limits in the message, when the input breaks them.
 */
package de.rendavia.mticket.model.storage;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

public final class StorageValidator
{
	public static void validateName(@NonNull String name) throws StorageValidatorException
	{
		// Allows lowercase letters in runs joined by single underscores. For example,
		// season_tickets passes, while season__tickets or Tickets fails. The pattern is compiled
		// on every call.
		Pattern namePattern = Pattern.compile("^[a-z]+(_[a-z]+)*$");

		if (name.length() < 3 || name.length() > 50 || !namePattern.matcher(name).matches())
		{
			throw new StorageValidatorException("The Storage name has a minimum length of 3 characters and a maximum length of 50 characters." +
					" The name has to match the following pattern: " + namePattern.pattern());
		}
	}

	public static void validateKey(@NonNull String key) throws StorageValidatorException
	{
		// Keys also allow digits and runs of _ or - between parts. For example, item-01 passes,
		// but -item fails and ab fails by length.
		Pattern keyPattern = Pattern.compile("^[a-z0-9]+(?:[_-]+[a-z0-9]+)*$");

		if (key.length() < 3 || key.length() > 50 || !keyPattern.matcher(key).matches())
		{
			throw new StorageValidatorException("The Storage key has a minimum length of 3 characters and a maximum length of 50 characters." +
					"The key has to match the following pattern: " + keyPattern.pattern());
		}
	}

	public static void validateValue(@NonNull String value) throws StorageValidatorException
	{
		// length() counts UTF-16 chars, not bytes.
		if (value.length() > 1024)
		{
			throw new StorageValidatorException("The value has a maximum length of 1024 characters. The provided value is " + value.length() + " long.");
		}
	}
}
