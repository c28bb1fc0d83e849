/*
 * Pins StorageValidator's rules for names, keys and values by example. Accepted inputs are called
 * plainly, so any exception fails the test, while rejected inputs must throw
 * StorageValidatorException.
 */
package de.rendavia.mticket.model.storage;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StorageValidatorTest {

    /**
     * n copies of c, used to hit the length limits exactly.
     */
    private static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }

    @Test
    public void namesAreLowercaseWordsJoinedBySingleUnderscores() throws StorageValidatorException {
        StorageValidator.validateName("user_prefs");
        // 50 characters pass and 51 fail, so 50 is the longest name; "ab" failing shows that two
        // characters are too few.
        StorageValidator.validateName(repeat('a', 50));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateName("user__prefs"));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateName("_user"));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateName("user1"));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateName("ab"));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateName(repeat('a', 51)));
    }

    @Test
    public void keysAllowDigitsAndSeparatorRunsInside() throws StorageValidatorException {
        // Digits and runs of separators pass inside a key, but not a separator at either end or an
        // uppercase letter.
        StorageValidator.validateKey("ab--1");
        StorageValidator.validateKey("season_ticket-2");
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateKey("-ab"));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateKey("ab_"));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateKey("Abc"));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateKey("a1"));
    }

    @Test
    public void valuesMayBeEmptyButNotLongerThan1024() throws StorageValidatorException {
        // An empty value is accepted, and 1024 is the longest value that passes.
        StorageValidator.validateValue("");
        StorageValidator.validateValue(repeat('x', 1024));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateValue(repeat('x', 1025)));
    }
}
