/*
 * Formats amounts for display, either with a currency symbol or as a plain two-decimal number.
 */
package de.rendavia.mticket.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class CurrencyFormat {
    public static String formatCurrency(BigDecimal amount, String currencyCode) {
        // Throws for a null or unknown currency code before any locale is chosen.
        Currency currency = Currency.getInstance(currencyCode);
        Locale locale;
        if ("EUR".equalsIgnoreCase(currencyCode)) {
            locale = new Locale("de", "de");
        } else if ("CHF".equalsIgnoreCase(currencyCode)) {
            locale = new Locale("de", "ch");
        } else if ("DKK".equalsIgnoreCase(currencyCode)) {
            locale = new Locale("da", "dk");
        } else {
            locale = Locale.getDefault();
        }
        NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
        formatter.setCurrency(currency);
        // Minimum and maximum are both the currency's default digits, so an EUR amount of 5 shows
        // as 5,00 with the symbol.
        formatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return formatter.format(amount);
    }

    public static String formatAmount(BigDecimal amount) {
        DecimalFormat formatter = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Only the decimal separator is fixed; the other symbols come from the default locale.
        // With HALF_UP and exactly two digits, 2.345 becomes 2.35 and 0 becomes 0.00.
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        return formatter.format(amount);
    }
}
