/*
 * Tokens for plugin parameter text: parenthesised arguments with commas, parameters split by
 * semicolons, bracketed arrays and values after an equals sign.
 */
package fr.ixsario.fusion.plugin;

/**
 * Interface describing plugin parameter template
 */
public interface IPluginConstants {

    final String NULL = "null";
    final String ARGUMENT_START = "(";
    final String ARGUMENT_END = ")";
    final String ARGUMENT_SEPARATOR = ",";
    final String PARAM_SEPARATOR = ";";
    final String ARRAY_START = "[";
    final String ARRAY_END = "]";
    final String VALUE_SEPARATOR = "=";

}
