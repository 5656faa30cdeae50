/*
 * Converts the editable properties of an IAcquisitionDataManager to and from text lines of the
 * form "name;value;status", using reflection. analyzeAcquisitionDataManager must run first: it
 * fills a ContextDataDelegate with methods found by naming convention. getDataFromManager then
 * invokes those methods to produce lines, and applyContextDataToManager invokes them to restore
 * values and override flags. readResources and writeFile move such lines between streams and
 * files; on reading they skip "#" comment lines and split lines joined by the former "-###-"
 * separator. Most reflection and I/O exceptions are printed and swallowed, so one bad property
 * does not stop the others.
 */
package fr.ixsario.fusion.util;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.view.panel.AbstractDataEditPanel;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.ObjectUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ContextDataUtils {

    protected static final String SET = "set";
    protected static final String EDITABLE = "Editable";
    protected static final String CUSTOM_GET = "customGet";
    protected static final String IS = "is";
    protected static final String NAN = "NaN";
    protected static final String ZERO = "0";
    protected static final String TRUE = "true";

    public static final char FIELD_SEPARATOR = ';';
    public static final String FORMER_LINE_SEPARATOR = "-###-";
    public static final String DEFAULT_LINE_SEPARATOR = "\n";
    public static final String COMMENT_PREFIX = "#";
    public static final String BEAMLINE = "Beamline";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ContextDataUtils() {
        super();
    }

    /**
     * With no format, null becomes "NaN" and anything else its toString. A non-empty format turns
     * on number formatting, which uses FusionUtils.getPreferredFormat(null) rather than the string
     * passed in. Every call in this file passes a null format, so its output here is plain
     * toString or "NaN".
     */
    public static String formatObjectToString(Object tmp, String format) {
        String value = null;
        if (format == null || format.isEmpty()) {
            value = tmp == null ? NAN : tmp.toString();
        }
        else {
            if (tmp instanceof Double) {
                Double doubleTmp = (Double) tmp;
                // Zero, including -0.0, is written as "0" without formatting; 2.5 goes through the
                // preferred format, and if that throws, String.valueOf gives "2.5".
                if (doubleTmp.isNaN() || doubleTmp.doubleValue() != 0) {
                    try {
                        value = Format.format(FusionUtils.getPreferredFormat(null), doubleTmp);
                    }
                    catch (Exception e) {
                        value = String.valueOf(doubleTmp);
                    }
                }
                else {
                    value = ZERO;
                }
            }
            else if (tmp instanceof Float) {
                Float floatTmp = (Float) tmp;
                if (floatTmp.isNaN() || floatTmp.floatValue() != 0) {
                    try {
                        value = Format.format(FusionUtils.getPreferredFormat(null), floatTmp);
                    }
                    catch (Exception e) {
                        value = String.valueOf(floatTmp);
                    }
                }
                else {
                    value = ZERO;
                }
            }
            else {
                value = tmp == null ? NAN : tmp.toString();
            }
        }
        return value;
    }

    /**
     * Returns null when either argument is null, and otherwise one line per visible property,
     * preceded by a beamline line when a beamline is set.
     */
    public static String[] getDataFromManager(IAcquisitionDataManager dataManager,
            ContextDataDelegate contextDataDelegate) {
        String[] result;
        if (dataManager == null || contextDataDelegate == null) {
            result = null;
        }
        else {
            Map<String, Method> getters = contextDataDelegate.getGetters();
            Map<String, Method> activated = contextDataDelegate.getActivated();
            Collection<String> visibleProperties = contextDataDelegate.getVisibleProperties();
            String beamline = contextDataDelegate.getBeamline();
            // A blank or whitespace-only beamline is treated as absent, so no Beamline line is
            // written.
            if ((beamline != null) && beamline.trim().isEmpty()) {
                beamline = null;
            }
            int size = getters.keySet().size();
            // The array is sized from the getter count and relies on visibleProperties holding the
            // same properties, since analyzeAcquisitionDataManager fills both together; one extra
            // slot is added for the beamline.
            result = new String[beamline == null ? size : (size + 1)];
            int i = 0;
            if (beamline != null) {
                StringBuilder sb = new StringBuilder(BEAMLINE);
                sb.append(FIELD_SEPARATOR).append(beamline).append(FIELD_SEPARATOR)
                        .append(formatObjectToString(Boolean.FALSE, null));
                result[i++] = sb.toString();
            }
            for (String property : visibleProperties) {
                StringBuilder sb = new StringBuilder(24);
                sb.append(property);
                sb.append(FIELD_SEPARATOR);
                Object value = null;
                try {
                    Method getter = getters.get(property);
                    if (getter != null) {
                        // Getters are invoked with no arguments; a property without a getter keeps
                        // a null value.
                        value = getter.invoke(dataManager);
                    }
                }
                catch (Exception e) {
                    value = null;
                    e.printStackTrace();
                }
                finally {
                    // In finally, so the value field and its separator are written even after a
                    // failure, with "NaN" standing for null; a getter returning 12.5 gives
                    // "Energy;12.5;".
                    sb.append(formatObjectToString(value, null));
                    sb.append(FIELD_SEPARATOR);
                }
                Object overridenStatus = null;
                Method isActivated = activated.get(property);
                // Without an "activated" method the line ends at the separator with an empty
                // status, for example "Energy;12.5;".
                if (isActivated == null) {
                    overridenStatus = null;
                }
                else {
                    try {
                        overridenStatus = isActivated.invoke(dataManager);
                    }
                    catch (Exception e) {
                        overridenStatus = null;
                        e.printStackTrace();
                    }
                    finally {
                        // A failing query or a null result is written as "NaN"; a true result
                        // gives "Energy;12.5;true".
                        sb.append(formatObjectToString(overridenStatus, null));
                    }
                }
                result[i++] = sb.toString();
            }
        }
        return result;
    }

    /**
     * Parses each line as name, value and optional status, then calls the matching setter and
     * activator on the manager. Lines with no separator, or whose name has no setter, are ignored.
     */
    public static void applyContextDataToManager(IAcquisitionDataManager dataManager,
            ContextDataDelegate contextDataDelegate, String... contextData) {
        if (dataManager != null && contextDataDelegate != null && contextData != null) {
            String beamline = null;
            Map<String, Method> setters = contextDataDelegate.getSetters();
            Map<String, Method> activators = contextDataDelegate.getActivators();
            for (String data : contextData) {
                String copy = data.trim();
                // For "Energy;12.5;false" the separators sit at 6 and 11, giving name "Energy",
                // value "12.5" and status "false". With extra separators, as in "a;b;c;d", the
                // value is "b;c" and the status is "d".
                int firstSeparatorIndex = copy.indexOf(FIELD_SEPARATOR);
                int lastSeparatorIndex = copy.lastIndexOf(FIELD_SEPARATOR);
                // Exactly one separator, as in "Energy;12.5", makes the value run to the end of
                // the line, and the status then defaults to "true" below.
                if (firstSeparatorIndex == lastSeparatorIndex) {
                    lastSeparatorIndex = copy.length();
                }
                if ((firstSeparatorIndex > -1) && (firstSeparatorIndex != lastSeparatorIndex)) {
                    String propertyName = copy.substring(0, firstSeparatorIndex).trim();
                    String valueToApply = copy.substring(firstSeparatorIndex + 1, lastSeparatorIndex)
                            .trim();
                    // The name is compared ignoring case; when several Beamline lines appear, the
                    // last one wins.
                    if (BEAMLINE.equalsIgnoreCase(propertyName)) {
                        beamline = valueToApply;
                    }
                    String overridenStatus = null;
                    if (lastSeparatorIndex == copy.length()) {
                        overridenStatus = TRUE;
                    }
                    else {
                        overridenStatus = copy.substring(lastSeparatorIndex + 1).trim();
                    }
                    // Properties without a setter are skipped entirely, so their status is not
                    // applied either.
                    if (setters.containsKey(propertyName)) {
                        Method setMethod = setters.get(propertyName);
                        Class<?> type = setMethod.getParameterTypes()[0];
                        // Picks the boxed class matching the setter's parameter; any other number
                        // type accepted by the check is converted as Double.
                        if (ObjectUtils.isNumberClass(type)) {
                            Class<? extends Number> numberClass;
                            if (Byte.class.equals(setMethod.getParameterTypes()[0])
                                    || byte.class.equals(setMethod.getParameterTypes()[0])) {
                                numberClass = Byte.class;
                            }
                            else if (Short.class.equals(setMethod.getParameterTypes()[0])
                                    || short.class.equals(setMethod.getParameterTypes()[0])) {
                                numberClass = Short.class;
                            }
                            else if (Integer.class.equals(setMethod.getParameterTypes()[0])
                                    || int.class.equals(setMethod.getParameterTypes()[0])) {
                                numberClass = Integer.class;
                            }
                            else if (Long.class.equals(setMethod.getParameterTypes()[0])
                                    || long.class.equals(setMethod.getParameterTypes()[0])) {
                                numberClass = Long.class;
                            }
                            else if (Float.class.equals(setMethod.getParameterTypes()[0])
                                    || float.class.equals(setMethod.getParameterTypes()[0])) {
                                numberClass = Float.class;
                            }
                            else {
                                numberClass = Double.class;
                            }
                            // The text is converted by
                            // AbstractDataEditPanel.getNumberValueFromString into the chosen
                            // number class before invoking the setter.
                            Number numberValue = AbstractDataEditPanel.getNumberValueFromString(
                                    valueToApply, numberClass);
                            try {
                                setMethod.invoke(dataManager, numberValue);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (String.class.equals(type)) {
                            try {
                                setMethod.invoke(dataManager, valueToApply);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the exact, case-sensitive text "true" turns the override on;
                        // "TRUE", "1" or "NaN" turn it off.
                        boolean checkBoxValue = TRUE.equals(overridenStatus);
                        try {
                            // A property with a setter but no activator causes a
                            // NullPointerException here, which is caught and printed.
                            activators.get(propertyName).invoke(dataManager, checkBoxValue);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs after all lines, so when the input has no Beamline line the delegate's beamline
            // is reset to null.
            contextDataDelegate.setBeamline(beamline);
        }
    }

    /**
     * Returns null for a null stream, or when any read or close error occurs, in which case lines
     * already read are discarded. Lines starting with "#" are dropped, and empty lines are kept as
     * entries. Closing the reader also closes the given stream.
     */
    public static String[] readResources(InputStream source) {
        Collection<String> buffer;
        if (source == null) {
            buffer = null;
        }
        else {
            buffer = new ArrayList<String>();
            try {
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(source));
                String line = null;
                try {
                    while ((line = buffReader.readLine()) != null) {
                        if (!line.startsWith(COMMENT_PREFIX)) {
                            if (line.contains(FORMER_LINE_SEPARATOR)) {
                                // "-###-" contains no regex metacharacters, so split treats it
                                // literally: "A;1;true-###-B;2;false" gives two entries, and
                                // trailing empty pieces are dropped.
                                String[] parts = line.split(FORMER_LINE_SEPARATOR);
                                buffer.addAll(Arrays.asList(parts));
                            }
                            else {
                                buffer.add(line);
                            }
                        }
                    }
                }
                catch (IOException e) {
                    buffer = null;
                    e.printStackTrace();
                }
                finally {
                    try {
                        buffReader.close();
                    }
                    catch (IOException e) {
                        buffer = null;
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                buffer = null;
                e.printStackTrace();
            }
        }
        String[] result;
        if (buffer == null) {
            result = null;
        }
        else {
            // The buffer is cleared once its contents have been copied into the array.
            result = buffer.toArray(new String[buffer.size()]);
            buffer.clear();
        }
        return result;
    }

    /**
     * Does nothing when file or data is null; otherwise it replaces the file's contents, writing
     * each non-null line followed by "\n", so the file ends with a newline and an empty array
     * leaves it empty. The platform default encoding is used, and both writers are closed by
     * try-with-resources.
     */
    public static void writeFile(File file, String... data) {
        if (file != null && data != null) {
            try (FileWriter fileWriter = new FileWriter(file.getAbsolutePath());
                    BufferedWriter buffWriter = new BufferedWriter(fileWriter);) {
                StringBuilder builder = new StringBuilder(500);
                for (String line : data) {
                    if (line != null) {
                        builder.append(line);
                        builder.append(DEFAULT_LINE_SEPARATOR);
                    }
                }
                buffWriter.write(builder.toString());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Analyze the given {@link IAcquisitionDataManager} to know which properties are available
     * and which should be saved (via {@link ContextDataDelegate#getVisibleProperties()})
     * 
     * @param dataManager The {@link IAcquisitionDataManager} to analyze
     * @param contextDataDelegate The {@link ContextDataDelegate} linked to the given
     *            {@link IAcquisitionDataManager}
     */
    public static void analyzeAcquisitionDataManager(IAcquisitionDataManager dataManager,
            ContextDataDelegate contextDataDelegate) {
        if (dataManager != null && contextDataDelegate != null) {
            Map<String, Method> getters = contextDataDelegate.getGetters();
            Map<String, Method> setters = contextDataDelegate.getSetters();
            Map<String, Method> activated = contextDataDelegate.getActivated();
            Map<String, Method> activators = contextDataDelegate.getActivators();
            Collection<String> visibleProperties = contextDataDelegate.getVisibleProperties();
            // Cleared first so that analysing a different manager leaves no stale entries from a
            // previous one.
            getters.clear();
            setters.clear();
            activated.clear();
            activators.clear();
            visibleProperties.clear();
            Class<?> managerClass = dataManager.getClass();
            if (managerClass != null) {
                // getDeclaredMethods lists only methods declared by the manager's own class, not
                // inherited ones, and in no fixed order, so the order of visible properties may
                // vary.
                for (Method method : managerClass.getDeclaredMethods()) {
                    String name = method.getName();
                    if (name.startsWith(SET)) {
                        // "setEnergyEditable" becomes activator "Energy", whatever its parameter
                        // count; because the "set" test comes first, it is never taken for a plain
                        // setter.
                        if (name.endsWith(EDITABLE)) {
                            activators.put(name.substring(3, name.length() - 8), method);
                        }
                        else {
                            // Only single-parameter number or String setters are kept, so
                            // "setEnergy(double)" maps to "Energy"; among overloads that pass, the
                            // last one found replaces the earlier ones.
                            if ((method.getParameterTypes().length == 1)
                                    && (ObjectUtils.isNumberClass(method.getParameterTypes()[0])
                                            || String.class.equals(method.getParameterTypes()[0]))) {
                                setters.put(name.substring(3), method);
                            }
                        }
                    }
                    else if (name.startsWith(CUSTOM_GET)) {
                        if (method.getParameterTypes().length == 0) {
                            // "customGet" is 9 characters long, so "customGetEnergy" yields
                            // "Energy", which is registered as both a getter and a visible
                            // property.
                            String property = name.substring(9);
                            getters.put(property, method);
                            visibleProperties.add(property);
                        }
                    }
                    else if (name.startsWith(IS) && name.endsWith(EDITABLE)) {
                        // "isEnergyEditable" drops "is" and "Editable" to give "Energy".
                        activated.put(name.substring(2, name.length() - 8), method);
                    }
                }
            }
        }
    }
}
