// Stand-in for the outside library org.cdma (Common Data Model Access): attribute of a NeXus node.
package org.cdma.engine.nexus;

import java.lang.reflect.Array;

import org.cdma.interfaces.IAttribute;

/**
 * An attribute holding a boxed scalar, a string or a java array.
 */
public class NexusAttribute implements IAttribute {

    private final String name;
    private final Object value;

    public NexusAttribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getStringValue() {
        Object single = single();
        return single == null ? null : String.valueOf(single);
    }

    @Override
    public Number getNumericValue() {
        Object single = single();
        Number result;
        if (single instanceof Number) {
            result = (Number) single;
        } else if (single instanceof Boolean) {
            result = ((Boolean) single).booleanValue() ? 1 : 0;
        } else {
            double d = ArrayTools.toDouble(single);
            result = Double.isNaN(d) ? null : Double.valueOf(d);
        }
        return result;
    }

    private Object single() {
        Object result = value;
        while (result != null && result.getClass().isArray()) {
            result = Array.getLength(result) > 0 ? Array.get(result, 0) : null;
        }
        return result;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + getStringValue();
    }
}
