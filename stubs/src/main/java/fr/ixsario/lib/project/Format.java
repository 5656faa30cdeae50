// Stand-in for the outside library fr.ixsario.lib.project (general utilities): written from its callers.
package fr.ixsario.lib.project;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * C-like number formatting (<code>%5.2f</code>, <code>%d</code>, <code>%e</code>...), tolerant to the
 * kind of number: an integer conversion applied to a decimal number rounds it, a decimal
 * conversion applied to an integer number widens it.
 */
public class Format {

    private static final Pattern CONVERSION = Pattern
            .compile("%(\\d+\\$)?([-#+ 0,(<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])");

    private Format() {
    }

    /**
     * Formats a number.
     *
     * @param format The format, in {@link String#format(String, Object...)} syntax. <code>null</code> or
     *            empty gives the number's {@link Object#toString()}
     * @param number The number
     * @return The formatted text
     * @throws java.util.IllegalFormatException When the format can't apply to a number
     */
    public static String format(String format, Number number) {
        String result;
        if (number == null) {
            result = null;
        } else if ((format == null) || format.trim().isEmpty()) {
            result = number.toString();
        } else {
            Object arg = number;
            Matcher matcher = CONVERSION.matcher(format);
            while (matcher.find()) {
                char conversion = matcher.group(6).charAt(0);
                if (conversion == '%' || conversion == 'n') {
                    continue;
                }
                arg = adapt(conversion, number);
                break;
            }
            result = String.format(Locale.US, format, arg);
        }
        return result;
    }

    /**
     * Formats a <code>double</code>, never throwing: a format that can't apply gives the plain
     * {@link String#valueOf(double)} form.
     *
     * @param value The value
     * @param format The format
     * @return The formatted text
     */
    public static String formatValue(double value, String format) {
        String result;
        try {
            result = format(format, Double.valueOf(value));
        } catch (RuntimeException e) {
            result = String.valueOf(value);
        }
        return result;
    }

    private static Object adapt(char conversion, Number number) {
        Object arg;
        boolean decimal = (number instanceof Double) || (number instanceof Float)
                || (number instanceof java.math.BigDecimal);
        switch (conversion) {
            case 'd':
            case 'o':
            case 'x':
            case 'X':
                if (decimal) {
                    double d = number.doubleValue();
                    arg = (Double.isNaN(d) || Double.isInfinite(d)) ? (Object) Double.valueOf(d)
                            : (Object) Long.valueOf(Math.round(d));
                } else {
                    arg = number;
                }
                break;
            case 'e':
            case 'E':
            case 'f':
            case 'g':
            case 'G':
            case 'a':
            case 'A':
                arg = decimal ? number : (Object) Double.valueOf(number.doubleValue());
                break;
            default:
                arg = number;
                break;
        }
        return arg;
    }

}
