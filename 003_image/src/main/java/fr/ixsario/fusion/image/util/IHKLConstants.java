/*
 * Shared constants for HKL ring data: a default value and delta, a field column count, file
 * extensions, a file-description format and the 2Theta and Q names.
 */
package fr.ixsario.fusion.image.util;

public interface IHKLConstants {
    public final static double DEFAULT_VALUE = 0.001;
    public final static double DEFAULT_DELTA = 0.0001;
    public final static int FIELDS_COLUMNS = 5;
    public final static String SAMPLE_EXTENSION = "hkl";
    /**
     * Format string whose %s takes one argument naming the kind of ring value.
     */
    public final static String SAMPLE_DESCRIPTION = "Files containing rings %s values";
    public final static String PROPERTIES_EXTENSION = "properties";
    public final static String TWO_THETA_NAME = "2Theta";
    public final static String Q_NAME = "Q";
}
