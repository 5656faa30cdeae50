// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): sector defined by parameters.
package fr.ixsario.comete.definition.widget.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A region of an image defined by named numeric parameters, among which the centre (x0, z0). Its
 * text form is the macro argument "type=Name x0=... z0=... ..."; with a beam centre given, the
 * centre is written relative to it ("relative=true x0=dx z0=dz").
 */
public abstract class MathematicSector {

    public static final String TYPE = "type";
    public static final String RELATIVE = "relative";
    public static final String X0 = "x0";
    public static final String Z0 = "z0";

    protected final Map<String, Double> parameters;
    protected volatile boolean constructing;

    public MathematicSector() {
        parameters = new LinkedHashMap<String, Double>();
        parameters.put(X0, Double.valueOf(0));
        parameters.put(Z0, Double.valueOf(0));
        constructing = false;
    }

    /**
     * @return The names of this sector's parameters, in text order
     */
    public String[] getParameterNames() {
        return parameters.keySet().toArray(new String[parameters.size()]);
    }

    public double getParameter(String name) {
        Double value = parameters.get(name);
        return value == null ? Double.NaN : value.doubleValue();
    }

    public void setParameter(String name, double value) throws MathematicSectorException {
        if (!parameters.containsKey(name)) {
            throw new MathematicSectorException("Unknown sector parameter: " + name);
        }
        parameters.put(name, Double.valueOf(value));
    }

    /**
     * Sets a parameter from its text.
     * 
     * @param name The parameter name
     * @param value The value text
     * @param offset Values added to the read value, by parameter index (x0 then z0), may be empty
     * @throws MathematicSectorException If the name is unknown or the text is no number
     */
    public void setParameterWithString(String name, String value, double[] offset) throws MathematicSectorException {
        double number;
        try {
            number = Double.parseDouble(value.trim());
        } catch (Exception e) {
            throw new MathematicSectorException("Bad value for sector parameter " + name + ": " + value, e);
        }
        int index = X0.equals(name) ? 0 : (Z0.equals(name) ? 1 : -1);
        if ((offset != null) && (index > -1) && (index < offset.length)) {
            number += offset[index];
        }
        setParameter(name, number);
    }

    public boolean isConstructing() {
        return constructing;
    }

    public void setConstructing(boolean constructing) {
        this.constructing = constructing;
    }

    /**
     * @return Whether the point (x, z), in pixels, is in this sector
     */
    public abstract boolean contains(double x, double z);

    /**
     * @return The name written in the text form
     */
    public String getTypeName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * @param center The beam centre (x, z), or <code>null</code>
     * @return The text form, with the centre relative to the given one when there is one
     */
    public String toString(double[] center) {
        boolean relative = (center != null) && (center.length > 1);
        StringBuilder builder = new StringBuilder(TYPE).append('=').append(getTypeName());
        if (relative) {
            builder.append(' ').append(RELATIVE).append("=true");
        }
        for (Map.Entry<String, Double> entry : parameters.entrySet()) {
            double value = entry.getValue().doubleValue();
            if (relative && X0.equals(entry.getKey())) {
                value -= center[0];
            } else if (relative && Z0.equals(entry.getKey())) {
                value -= center[1];
            }
            builder.append(' ').append(entry.getKey()).append('=').append(String.format(Locale.US, "%s", value));
        }
        return builder.toString();
    }

    /**
     * Builds a sector from its text form.
     * 
     * @param text The text form
     * @param center The beam centre, used when the text is relative; may be <code>null</code>
     * @param classes The sector classes that may be built
     * @return The sector
     * @throws MathematicSectorException If the text cannot be read
     */
    public static MathematicSector parse(String text, double[] center, Iterable<Class<? extends MathematicSector>> classes)
            throws MathematicSectorException {
        if (text == null) {
            throw new MathematicSectorException("No sector text");
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String part : text.trim().split("\\s+")) {
            int index = part.indexOf('=');
            if (index > 0) {
                values.put(part.substring(0, index), part.substring(index + 1));
            }
        }
        String type = values.remove(TYPE);
        boolean relative = Boolean.parseBoolean(values.remove(RELATIVE));
        MathematicSector sector = null;
        if (classes != null) {
            for (Class<? extends MathematicSector> clazz : classes) {
                if (clazz.getSimpleName().equals(type)) {
                    try {
                        sector = clazz.newInstance();
                    } catch (Exception e) {
                        throw new MathematicSectorException("Cannot build sector " + type, e);
                    }
                    break;
                }
            }
        }
        if (sector == null) {
            throw new MathematicSectorException("Unknown sector type: " + type);
        }
        double[] offset = relative && (center != null) ? center : new double[0];
        for (Map.Entry<String, String> entry : values.entrySet()) {
            sector.setParameterWithString(entry.getKey(), entry.getValue(), offset);
        }
        return sector;
    }
}
