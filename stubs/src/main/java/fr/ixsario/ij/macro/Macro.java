// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro written in
// the ImageJ macro language, read from a file whose header declares its inputs and outputs, and run
// by the ImageJ macro interpreter.
package fr.ixsario.ij.macro;

import fr.ixsario.ij.macro.element.BooleanScalarMacroElement;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.element.StringScalarMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.exception.MacroHeaderException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;

import ij.macro.Interpreter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A macro file in the ImageJ macro language. {@link #getMacro()} is the file path. The file starts
 * with a header of <code>//</code> comment lines:
 * 
 * <pre>
 * // @description Doubles a spectrum
 * // @param SPECTRUM_FLOAT y | Y | Spectrum | spectrum to double
 * // @param SCALAR_FLOAT factor | k | Factor
 * // @result SPECTRUM_FLOAT doubled | 2Y | Doubled spectrum
 * </pre>
 * 
 * Each <code>@param</code> and <code>@result</code> line gives a type ({@link MacroElementType}
 * name; add <code>[]</code> for a list), the macro variable, then optionally, separated by
 * <code>|</code>, a short name, a display name and a description. Other <code>@key value</code>
 * lines are kept in the header. At least one result is required.
 * <p>
 * When run, each parameter is set as a variable before the code: a number, a string, a boolean, or
 * an array for a spectrum; its element name is in <code>variable_name</code>. A list parameter is
 * one array holding all values one after the other, with <code>variable_names</code> (array of
 * names), <code>variable_count</code> and, for spectra, <code>variable_lengths</code>. The code must
 * set each result variable the same way (a list result of spectra sets <code>variable_lengths</code>;
 * <code>variable_name</code> or <code>variable_names</code> may be set to name the results), and must
 * not call <code>exit</code>.
 * </p>
 */
public class Macro extends AbstractRunnableMacro {

    public static final String DESCRIPTION_KEY = "description";
    public static final String PARAMETER_TAG = "param";
    public static final String RESULT_TAG = "result";

    protected static final Pattern VARIABLE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    protected static final String OUT = "__out";
    /** ImageJ's interpreter uses static state, so one macro runs at a time */
    protected static final Object RUN_LOCK = new Object();

    protected static final String HELPERS = "\nfunction __toArray(s) {\n" //
            + "  if (lengthOf(s) == 0) return newArray(0);\n" //
            + "  a = split(s, \",\");\n" //
            + "  for (__i = 0; __i < a.length; __i++) a[__i] = parseFloat(a[__i]);\n" //
            + "  return a;\n}\n" //
            + "function __num(v) {\n" //
            + "  if (isNaN(v)) return \"NaN\";\n" //
            + "  return String.format(\"%.17g\", v);\n}\n" //
            + "function __nums(a) {\n" //
            + "  s = \"\";\n" //
            + "  for (__i = 0; __i < a.length; __i++) { if (__i > 0) s = s + \",\"; s = s + __num(a[__i]); }\n" //
            + "  return s;\n}\n" //
            + "function __text(t) {\n" //
            + "  t = \"\" + t;\n" //
            + "  t = replace(t, \"\\n\", \" \");\n" //
            + "  return replace(t, \"\\t\", \" \");\n}\n" //
            + "function __texts(a) {\n" //
            + "  s = \"\";\n" //
            + "  for (__i = 0; __i < a.length; __i++) { if (__i > 0) s = s + \"\\t\"; s = s + __text(a[__i]); }\n" //
            + "  return s;\n}\n";

    protected final boolean batchMode;
    protected final String code;
    protected String[] parameterVariables, resultVariables;

    /**
     * Reads a macro file.
     * 
     * @param path the file path
     * @throws MacroHeaderException when the file cannot be read or its header is not valid
     */
    public Macro(String path) throws MacroHeaderException {
        this(path, false);
    }

    /**
     * Reads a macro file.
     * 
     * @param path the file path
     * @param batchMode whether ImageJ runs the macro in batch mode (images it opens are not shown)
     * @throws MacroHeaderException when the file cannot be read or its header is not valid
     */
    public Macro(String path, boolean batchMode) throws MacroHeaderException {
        super(path);
        this.batchMode = batchMode;
        if (path == null) {
            throw new MacroHeaderException("No macro file");
        }
        try {
            code = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new MacroHeaderException("Cannot read macro file " + path, e);
        }
        readHeader();
    }

    protected void readHeader() throws MacroHeaderException {
        List<MacroInteractable<?>> parameterList = new ArrayList<MacroInteractable<?>>();
        List<MacroInteractable<?>> resultList = new ArrayList<MacroInteractable<?>>();
        List<String> parameterNames = new ArrayList<String>(), resultNames = new ArrayList<String>();
        Set<String> used = new HashSet<String>();
        for (String line : code.split("\r?\n|\r")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!trimmed.startsWith("//")) {
                break;
            }
            trimmed = trimmed.substring(2).trim();
            if (trimmed.startsWith("@")) {
                int space = trimmed.indexOf(' ');
                String key = (space < 0 ? trimmed.substring(1) : trimmed.substring(1, space)).trim();
                String value = space < 0 ? "" : trimmed.substring(space + 1).trim();
                if (PARAMETER_TAG.equals(key) || RESULT_TAG.equals(key)) {
                    boolean parameter = PARAMETER_TAG.equals(key);
                    List<String> names = parameter ? parameterNames : resultNames;
                    header.put(key + "." + names.size(), value);
                    String[] variable = new String[1];
                    MacroInteractable<?> interactable = parseInteractable(value, variable);
                    if (!used.add(variable[0])) {
                        throw new MacroHeaderException("Variable declared twice in " + macro + ": " + variable[0]);
                    }
                    names.add(variable[0]);
                    (parameter ? parameterList : resultList).add(interactable);
                } else {
                    if (DESCRIPTION_KEY.equals(key)) {
                        description = description == null ? value : description + " " + value;
                    }
                    header.put(key, DESCRIPTION_KEY.equals(key) ? description : value);
                }
            }
        }
        if (resultList.isEmpty()) {
            throw new MacroHeaderException("No result declared (// @result TYPE variable) in " + macro);
        }
        parameters = parameterList.toArray(new MacroInteractable<?>[parameterList.size()]);
        results = resultList.toArray(new MacroInteractable<?>[resultList.size()]);
        parameterVariables = parameterNames.toArray(new String[parameterNames.size()]);
        resultVariables = resultNames.toArray(new String[resultNames.size()]);
    }

    /**
     * Reads "TYPE[[]] variable [| short name [| display name [| description]]]".
     */
    protected MacroInteractable<?> parseInteractable(String declaration, String[] variable)
            throws MacroHeaderException {
        String[] parts = declaration.split("\\|");
        String[] first = parts[0].trim().split("\\s+");
        if (first.length != 2) {
            throw new MacroHeaderException("Expected \"TYPE variable\" in " + macro + ": " + declaration);
        }
        String typeName = first[0];
        boolean list = typeName.endsWith("[]");
        if (list) {
            typeName = typeName.substring(0, typeName.length() - 2);
        }
        MacroElementType type = MacroElementType.fromName(typeName);
        if (type == null) {
            throw new MacroHeaderException("Unknown type in " + macro + ": " + first[0]);
        }
        if (!VARIABLE.matcher(first[1]).matches()) {
            throw new MacroHeaderException("Invalid variable name in " + macro + ": " + first[1]);
        }
        variable[0] = first[1];
        String shortName = part(parts, 1, first[1]);
        String displayName = part(parts, 2, shortName);
        String description = part(parts, 3, displayName);
        MacroInteractable<?> result;
        if (list) {
            result = new MacroInteractableList<DefaultMacroElement<?>>(description, shortName, displayName, type);
        } else {
            result = new MacroInteractableSingle<DefaultMacroElement<?>>(description, shortName, displayName, type);
        }
        return result;
    }

    protected static String part(String[] parts, int index, String defaultValue) {
        String value = index < parts.length ? parts[index].trim() : "";
        return value.isEmpty() ? defaultValue : value;
    }

    @Override
    public void run() throws MacroCompatibilityException {
        String script = buildScript();
        String output;
        String error;
        synchronized (RUN_LOCK) {
            boolean formerBatchMode = Interpreter.batchMode;
            try {
                if (batchMode) {
                    Interpreter.batchMode = true;
                }
                Interpreter interpreter = new Interpreter();
                interpreter.setIgnoreErrors(true);
                output = interpreter.run(script, null);
                error = interpreter.getErrorMessage();
            } catch (RuntimeException e) {
                throw new MacroCompatibilityException("Macro " + macro + " failed: " + e.getMessage(), e);
            } finally {
                Interpreter.batchMode = formerBatchMode;
            }
        }
        if (error != null) {
            throw new MacroCompatibilityException("Macro " + macro + " failed: " + error);
        }
        readOutput(output);
    }

    /**
     * @return the code run: the parameters set as variables, the macro code, then the collection of
     *         the results
     */
    protected String buildScript() {
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < resultVariables.length; i++) {
            // optional result names
            script.append(resultVariables[i]).append(results[i] instanceof MacroInteractableList<?> ? "_names = newArray(0);\n" : "_name = \"\";\n");
            if ((results[i] instanceof MacroInteractableList<?>) && results[i].getExpectedElementType().isSpectrum()) {
                script.append(resultVariables[i]).append("_lengths = newArray(0);\n");
            }
        }
        for (int i = 0; i < parameterVariables.length; i++) {
            appendInput(script, parameterVariables[i], parameters[i]);
        }
        script.append(code).append("\n").append(OUT).append(" = \"\";\n");
        for (int i = 0; i < resultVariables.length; i++) {
            appendOutput(script, i, resultVariables[i], results[i]);
        }
        script.append("return ").append(OUT).append(";\n").append(HELPERS);
        return script.toString();
    }

    protected static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        if (text != null) {
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '"':
                        builder.append("\\\"");
                        break;
                    case '\\':
                        builder.append("\\\\");
                        break;
                    case '\n':
                        builder.append("\\n");
                        break;
                    case '\r':
                        break;
                    case '\t':
                        builder.append("\\t");
                        break;
                    default:
                        builder.append(c);
                        break;
                }
            }
        }
        return builder.append('"').toString();
    }

    protected static String number(double value) {
        String text;
        if (Double.isNaN(value)) {
            text = "NaN";
        } else if (Double.isInfinite(value)) {
            text = value > 0 ? "(1/0)" : "(-1/0)";
        } else {
            text = Double.toString(value);
        }
        return text;
    }

    /**
     * Appends the values of an element to a comma separated list; returns the count of values.
     */
    protected static int appendValues(StringBuilder values, DefaultMacroElement<?> element) {
        int count = 0;
        Object value = element == null ? null : element.getValue();
        if (value instanceof double[]) {
            for (double d : (double[]) value) {
                values.append(values.length() == 0 ? "" : ",").append(Double.toString(d));
                count++;
            }
        } else if (value instanceof long[]) {
            for (long l : (long[]) value) {
                values.append(values.length() == 0 ? "" : ",").append(l);
                count++;
            }
        } else if (value instanceof Number) {
            values.append(values.length() == 0 ? "" : ",").append(Double.toString(((Number) value).doubleValue()));
            count++;
        } else if (value instanceof Boolean) {
            values.append(values.length() == 0 ? "" : ",").append(((Boolean) value).booleanValue() ? "1" : "0");
            count++;
        }
        return count;
    }

    protected static String scalar(DefaultMacroElement<?> element) {
        Object value = element == null ? null : element.getValue();
        String text;
        if (value instanceof Number) {
            text = number(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            text = ((Boolean) value).booleanValue() ? "true" : "false";
        } else if (value instanceof String) {
            text = quote((String) value);
        } else {
            text = "NaN";
        }
        return text;
    }

    protected void appendInput(StringBuilder script, String variable, MacroInteractable<?> parameter) {
        boolean spectrum = parameter.getExpectedElementType().isSpectrum();
        boolean string = parameter.getExpectedElementType() == MacroElementType.SCALAR_STRING;
        if (parameter instanceof MacroInteractableList<?>) {
            List<? extends DefaultMacroElement<?>> elements = ((MacroInteractableList<?>) parameter).getValue();
            int count = elements == null ? 0 : elements.size();
            StringBuilder values = new StringBuilder(), lengths = new StringBuilder();
            script.append(variable).append("_names = newArray(").append(count).append(");\n");
            if (string) {
                script.append(variable).append(" = newArray(").append(count).append(");\n");
            }
            for (int i = 0; i < count; i++) {
                DefaultMacroElement<?> element = elements.get(i);
                script.append(variable).append("_names[").append(i).append("] = ")
                        .append(quote(element == null ? null : element.getName())).append(";\n");
                if (string) {
                    Object value = element == null ? null : element.getValue();
                    script.append(variable).append("[").append(i).append("] = ")
                            .append(quote(value == null ? "" : value.toString())).append(";\n");
                } else {
                    int length = appendValues(values, element);
                    if ((length == 0) && !spectrum) {
                        // a missing scalar keeps its place
                        values.append(values.length() == 0 ? "" : ",").append("NaN");
                    }
                    lengths.append(i == 0 ? "" : ",").append(length);
                }
            }
            if (!string) {
                script.append(variable).append(" = __toArray(").append(quote(values.toString())).append(");\n");
            }
            script.append(variable).append("_count = ").append(count).append(";\n");
            if (spectrum) {
                script.append(variable).append("_lengths = __toArray(").append(quote(lengths.toString()))
                        .append(");\n");
            }
        } else {
            DefaultMacroElement<?> element = ((MacroInteractableSingle<?>) parameter).getValue();
            if (spectrum) {
                StringBuilder values = new StringBuilder();
                appendValues(values, element);
                script.append(variable).append(" = __toArray(").append(quote(values.toString())).append(");\n");
            } else {
                script.append(variable).append(" = ")
                        .append(string && (element == null || element.getValue() == null) ? "\"\"" : scalar(element))
                        .append(";\n");
            }
            script.append(variable).append("_name = ").append(quote(element == null ? null : element.getName()))
                    .append(";\n");
        }
    }

    protected void appendOutput(StringBuilder script, int index, String variable, MacroInteractable<?> result) {
        MacroElementType type = result.getExpectedElementType();
        boolean list = result instanceof MacroInteractableList<?>;
        String values;
        if (type == MacroElementType.SCALAR_STRING) {
            values = list ? "__texts(" + variable + ")" : "__text(" + variable + ")";
        } else if (list || type.isSpectrum()) {
            values = "__nums(" + variable + ")";
        } else {
            values = "__num(" + variable + ")";
        }
        script.append(OUT).append(" = ").append(OUT).append(" + \"V").append(index).append(":\" + ").append(values)
                .append(" + \"\\n\";\n");
        script.append(OUT).append(" = ").append(OUT).append(" + \"N").append(index).append(":\" + ")
                .append(list ? "__texts(" + variable + "_names)" : "__text(" + variable + "_name)")
                .append(" + \"\\n\";\n");
        if (list && type.isSpectrum()) {
            script.append(OUT).append(" = ").append(OUT).append(" + \"L").append(index).append(":\" + __nums(")
                    .append(variable).append("_lengths) + \"\\n\";\n");
        }
    }

    protected static double[] parseNumbers(String text) {
        double[] result;
        if ((text == null) || text.trim().isEmpty()) {
            result = new double[0];
        } else {
            String[] parts = text.split(",");
            result = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Double.parseDouble(parts[i].trim());
            }
        }
        return result;
    }

    protected static long[] toLongs(double[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Math.round(values[i]);
        }
        return result;
    }

    /**
     * Builds one element of the given type from values read back from the interpreter.
     */
    protected static DefaultMacroElement<?> buildElement(MacroElementType type, String name, double[] values, String text) {
        DefaultMacroElement<?> element;
        switch (type) {
            case SCALAR_INT:
                LongScalarMacroElement longScalar = new LongScalarMacroElement();
                longScalar.setValue(values.length == 0 || Double.isNaN(values[0]) ? null : Math.round(values[0]));
                element = longScalar;
                break;
            case SCALAR_FLOAT:
                DoubleScalarMacroElement doubleScalar = new DoubleScalarMacroElement();
                doubleScalar.setValue(values.length == 0 ? null : values[0]);
                element = doubleScalar;
                break;
            case SCALAR_BOOLEAN:
                BooleanScalarMacroElement booleanScalar = new BooleanScalarMacroElement();
                booleanScalar.setValue(values.length == 0 || Double.isNaN(values[0]) ? null : values[0] != 0);
                element = booleanScalar;
                break;
            case SCALAR_STRING:
                StringScalarMacroElement stringScalar = new StringScalarMacroElement();
                stringScalar.setValue(text);
                element = stringScalar;
                break;
            case SPECTRUM_INT:
                LongSpectrumMacroElement longSpectrum = new LongSpectrumMacroElement();
                longSpectrum.setValue(toLongs(values));
                element = longSpectrum;
                break;
            default:
                DoubleSpectrumMacroElement doubleSpectrum = new DoubleSpectrumMacroElement();
                doubleSpectrum.setValue(values);
                element = doubleSpectrum;
                break;
        }
        element.setName(name);
        return element;
    }

    @SuppressWarnings("unchecked")
    protected void readOutput(String output) throws MacroCompatibilityException {
        Map<String, String> lines = new HashMap<String, String>();
        if (output != null) {
            for (String line : output.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    lines.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        }
        try {
            for (int i = 0; i < results.length; i++) {
                String valueLine = lines.get("V" + i);
                if (valueLine == null) {
                    throw new MacroCompatibilityException("Macro " + macro + " gave no value for " + resultVariables[i]);
                }
                String nameLine = lines.get("N" + i);
                MacroElementType type = results[i].getExpectedElementType();
                String defaultName = results[i].getDisplayName();
                if (results[i] instanceof MacroInteractableList<?>) {
                    String[] names = (nameLine == null) || nameLine.isEmpty() ? new String[0] : nameLine.split("\t", -1);
                    List<DefaultMacroElement<?>> elements = new ArrayList<DefaultMacroElement<?>>();
                    if (type == MacroElementType.SCALAR_STRING) {
                        String[] texts = valueLine.isEmpty() ? new String[0] : valueLine.split("\t", -1);
                        for (int j = 0; j < texts.length; j++) {
                            elements.add(buildElement(type, name(names, j, defaultName), null, texts[j]));
                        }
                    } else {
                        double[] values = parseNumbers(valueLine);
                        if (type.isSpectrum()) {
                            double[] lengths = parseNumbers(lines.get("L" + i));
                            if (lengths.length == 0) {
                                lengths = new double[] { values.length };
                            }
                            int offset = 0;
                            for (int j = 0; j < lengths.length; j++) {
                                int length = (int) lengths[j];
                                if ((length < 0) || (offset + length > values.length)) {
                                    throw new MacroCompatibilityException("Macro " + macro + ": lengths of "
                                            + resultVariables[i] + " do not match its values");
                                }
                                double[] spectrum = new double[length];
                                System.arraycopy(values, offset, spectrum, 0, length);
                                offset += length;
                                elements.add(buildElement(type, name(names, j, defaultName), spectrum, null));
                            }
                        } else {
                            for (int j = 0; j < values.length; j++) {
                                elements.add(buildElement(type, name(names, j, defaultName),
                                        new double[] { values[j] }, null));
                            }
                        }
                    }
                    ((MacroInteractableList<DefaultMacroElement<?>>) results[i]).setValue(elements);
                } else {
                    String name = (nameLine == null) || nameLine.isEmpty() ? defaultName : nameLine;
                    DefaultMacroElement<?> element;
                    if (type == MacroElementType.SCALAR_STRING) {
                        element = buildElement(type, name, null, valueLine);
                    } else {
                        element = buildElement(type, name, parseNumbers(valueLine), null);
                    }
                    ((MacroInteractableSingle<DefaultMacroElement<?>>) results[i]).setValue(element);
                }
            }
        } catch (NumberFormatException e) {
            throw new MacroCompatibilityException("Macro " + macro + " gave a value that is not a number", e);
        }
    }

    protected static String name(String[] names, int index, String defaultName) {
        String name = index < names.length ? names[index] : null;
        if ((name == null) || name.isEmpty()) {
            name = defaultName + " " + index;
        }
        return name;
    }

    @Override
    public Macro clone() {
        return (Macro) super.clone();
    }

}
