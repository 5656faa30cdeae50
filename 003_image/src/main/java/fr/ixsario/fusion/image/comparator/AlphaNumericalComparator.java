/*
 * Compares strings in natural order, so numbers inside them are ranked by numeric value instead of
 * character by character. Two strings made only of digits are compared as BigIntegers. Two strings
 * with no digits at all are compared as plain text. Otherwise each string is split into its digit
 * runs and its non-digit runs. The i-th run of each kind in one string is paired with the i-th run
 * of that kind in the other, and the pairs are checked in order.
 */
package fr.ixsario.fusion.image.comparator;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphaNumericalComparator implements Comparator<String> {

    private final static String NUMERICAL_REGEX = "[0-9]+";
    private final static String NON_NUMERICAL_REGEX = "[^0-9]+";

    @Override
    public int compare(String o1, String o2) {

        int value = 0;

        // Both arguments must be non-null, because Pattern.matcher rejects null input.
        Pattern numericalPattern = Pattern.compile(NUMERICAL_REGEX);
        Matcher numericalMatcher1 = numericalPattern.matcher(o1);
        Matcher numericalMatcher2 = numericalPattern.matcher(o2);

        Pattern nonNumericalPattern = Pattern.compile(NON_NUMERICAL_REGEX);
        Matcher nonNumericalMatcher1 = nonNumericalPattern.matcher(o1);
        Matcher nonNumericalMatcher2 = nonNumericalPattern.matcher(o2);

        List<String> nonNumericalList1 = new LinkedList<String>();
        List<String> nonNumericalList2 = new LinkedList<String>();
        List<String> numericalList1 = new LinkedList<String>();
        List<String> numericalList2 = new LinkedList<String>();

        // If it's a single numerical field
        if (o1.matches(NUMERICAL_REGEX) && o2.matches(NUMERICAL_REGEX)) {
            // BigInteger removes any overflow limit. For example, "100" versus "99" gives a
            // positive result, and "007" versus "7" gives 0.
            BigInteger integer1 = new BigInteger(o1);
            BigInteger integer2 = new BigInteger(o2);
            return integer1.compareTo(integer2);
        }

        // If it's a single non-numerical field
        if (o1.matches(NON_NUMERICAL_REGEX) && o2.matches(NON_NUMERICAL_REGEX)) {
            return o1.compareTo(o2);
        }

        // fill the lists with the different fields
        while (numericalMatcher1.find()) {
            numericalList1.add(numericalMatcher1.group());
        }
        while (numericalMatcher2.find()) {
            numericalList2.add(numericalMatcher2.group());
        }
        while (nonNumericalMatcher1.find()) {
            nonNumericalList1.add(nonNumericalMatcher1.group());
        }
        while (nonNumericalMatcher2.find()) {
            nonNumericalList2.add(nonNumericalMatcher2.group());
        }

        Iterator<String> numericalIterator1 = numericalList1.iterator();
        Iterator<String> numericalIterator2 = numericalList2.iterator();
        Iterator<String> nonNumericalIterator1 = nonNumericalList1.iterator();
        Iterator<String> nonNumericalIterator2 = nonNumericalList2.iterator();

        // Looping stops when either string runs out of either kind of run. For example, with "a10"
        // and "a9", "a" equals "a", then "10" versus "9" returns a positive value, so "a9" sorts
        // first.
        while (nonNumericalIterator1.hasNext() && nonNumericalIterator2.hasNext()
                && numericalIterator1.hasNext() && numericalIterator2.hasNext()) {
            String numericalString1 = numericalIterator1.next();
            String numericalString2 = numericalIterator2.next();

            String nonNumericalString1 = nonNumericalIterator1.next();
            String nonNumericalString2 = nonNumericalIterator2.next();

            // if the non-numerical part differ
            if (!nonNumericalString1.equals(nonNumericalString2)) {
                return nonNumericalString1.compareTo(nonNumericalString2);
            }

            // if number differ
            if (!numericalString1.equals(numericalString2)) {
                // This recursive call always takes the all-digits branch, because both arguments
                // are digit runs. A numeric tie such as "01" versus "1" lets the loop go on to the
                // next pair.
                int numericalValue = compare(numericalString1, numericalString2);
                if (numericalValue != 0) {
                    return numericalValue;
                }
            }
        }

        // If every paired run matches, the string with more paired runs sorts last, as with "a1"
        // and "a1b2c3", and the plain text order separates the rest.
        value = Integer.compare(Math.min(nonNumericalList1.size(), numericalList1.size()),
                Math.min(nonNumericalList2.size(), numericalList2.size()));
        return value != 0 ? value : o1.compareTo(o2);
    }
}
