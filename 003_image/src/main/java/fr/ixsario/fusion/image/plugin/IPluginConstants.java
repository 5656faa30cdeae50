/*
 * Tokens for parsing plugin macro arguments of the form "(name=value,name=value)", plus the
 * literal that parseString maps to null.
 */
package fr.ixsario.fusion.image.plugin;

public interface IPluginConstants {

    public static final String NULL = "null";

    public static final String ARGUMENT_START = "(";
    public static final String ARGUMENT_END = ")";
    public static final String ARGUMENT_SEPARATOR = ",";

    public static final String ARRAY_START = "[";
    public static final String ARRAY_END = "]";

    public static final String VALUE_SEPARATOR = "=";

}
