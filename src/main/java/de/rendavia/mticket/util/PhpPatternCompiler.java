package de.rendavia.mticket.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Helper method for pattern compilation of PHP patterns.
 */
public final class PhpPatternCompiler {

    /**
     * Compile a PHP Pattern into a Java {@link Pattern} object.
     * Valid PHP patterns contain
     * <ul>
     * <li>{@link Pattern} compatible regular expression syntax and
     * <li>enclosed by delimiters,</li>
     * <li>followed by modifiers.</li>
     * </ul>
     * <p/>
     * <ul>
     * <li>i: case insensitive</li>
     * <li>m: multiline mode</li>
     * <li>s: single line mode</li>
     * </ul>
     *
     * @param phpPattern pattern with PHP syntax
     * @return the compiled {@link Pattern} object
     */
    public static Pattern compilePhpPattern(final String phpPattern) {
        if (phpPattern == null) {
            throw new PatternSyntaxException("phpPattern can not be null", "null", 0);
        }

        // Only "/" is recognised as delimiter; other PHP delimiters are compiled as plain regex
        // text.
        int delimiterBegin = phpPattern.indexOf("/");
        int delimiterEnd = phpPattern.lastIndexOf("/");
        String modifier = "";  // empty modifier means no modifiers have been included in pattern

        String pattern;

        // is there any delimiter-looking slash, the string can be an actual PHP pattern
        if (delimiterEnd > 0 && delimiterBegin != delimiterEnd) {
            pattern = phpPattern.substring(delimiterBegin + 1, delimiterEnd);

            // potential modifier after last pattern delimiter
            if (phpPattern.length() > delimiterEnd) {
                modifier = phpPattern.substring(delimiterEnd + 1);
            }

        } else {
            // if the string does not contain slashes, just pass it as RegEx
            pattern = phpPattern;
        }

        int patternModifiers = 0;
        // Unknown modifier letters are ignored; only i, s and m are mapped.
        if (modifier.contains("i")) { // case insensitive
            patternModifiers |= Pattern.CASE_INSENSITIVE;
        }
        if (modifier.contains("s")) { // single line mode -> Pattern.DOTALL
            patternModifiers |= Pattern.DOTALL;
        }
        if (modifier.contains("m")) { // multi line mode -> Pattern.MULTILINE
            patternModifiers |= Pattern.MULTILINE;
        }

        return Pattern.compile(pattern, patternModifiers);
    }
}
